/*
 * Shows the folder hierarchy in a single-choice ListView backed by a FoldersAdapter and reports
 * the chosen folder to a FolderSelectedListener. Folder data comes from the application's
 * RecordingsManager: onResume asks it to update the hierarchy, and its onFolderChanged callback
 * refreshes the adapter. A row click either opens a PinDialog for PIN-protected folders or goes
 * straight to folderSelected, which records the selection and, for type 0 folders, loads their
 * children. A pending restore folder and scroll offset come from saved state or setSelectFolder;
 * they are applied once rows exist. EventBus folder events received between onStart and onStop are
 * written into RecordingsManager and then into the adapter.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.Folder;
import privirel.ng.data.Quota;
import privirel.ng.restapi.RestAPI;

public class FoldersFragment extends Fragment implements PinDialog.PinDialogListener,
        AdapterView.OnItemClickListener, RecordingsManager.FolderListener {

    private static final String TAG = FoldersFragment.class.getSimpleName();

    private FoldersAdapter adapter;
    /**
     * Row of the PIN-protected folder waiting for its PIN check; onPinActionComplete selects this
     * row once the PIN is accepted.
     */
    private int clickedPosition;
    private FolderSelectedListener listener;
    private ListView foldersList;
    private ProgressBar loadingProgress;
    /**
     * -1 means no selection. onSaveInstanceState resets it to -1, so getCurrentFolder returns null
     * until a folder is selected again.
     */
    private int lastSelectedPosition = -1;
    /**
     * Id that onFolderChanged looks up to see whether the selected folder still exists. It starts
     * at 0L, the same id this class uses for the root folder.
     */
    private long lastSelectedFolderId = 0L;

    private FolderDataObserver observer;

    /**
     * Folder to reselect once rows exist; null means nothing is pending. restoreFolder() clears it
     * after a successful restore, and onResume sets it to the root folder when it is null.
     */
    private Folder restoreFolder = null;
    private int restoreScrollTop = 0;
    private int restoreScrollFirstPos = 0;

    /**
     * Stays true until the user taps a row. While it is true, the observer scrolls the list when
     * data changes. It is saved and restored under "hideQuotaKey".
     */
    private boolean hideQuotaBar = true;

    private class FolderDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();

            Quota quota = PrivirelApplication.getInstance().getQuotaProvider().getCachedQuota();
            // Example: with 60 percent used and no tap yet, the list is scrolled. At 90 percent,
            // or after any tap, it is left where it is.
            if (quota != null && hideQuotaBar && quota.getPercentageUsed() <= 85) {
                // Posted so that setSelection runs after the list has laid out the changed data.
                // Selecting row 1 scrolls row 0 out of view.
                foldersList.post(new Runnable() {
                    @Override
                    public void run() {
                        foldersList.setSelection(1);
                    }
                });
            }
        }
    }

    private void folderSelected(int position, Folder folder, boolean navigateToChildFolder) {
        // The listener hears about the folder before the row is checked and the selection is
        // stored, so it sees the previous lastSelectedPosition state.
        if (listener != null) {
            listener.onFolderSelected(folder);
        }

        foldersList.setItemChecked(position, true);
        lastSelectedPosition = position;
        lastSelectedFolderId = folder.getId();

        int folderType = folder.getFolderType();
        // only folders of type 0 load their sub-folders
        if (navigateToChildFolder && folderType == 0) {
            // Passing the adapter makes it receive the loaded child folders. Restores pass false
            // for navigateToChildFolder so they do not trigger this load.
            PrivirelApplication.getInstance().getRecordingsManager().getFolder(folder.getId(), true, adapter);
        }
    }

    private void notifyFolderAdded(Folder parent, Folder newFolder) {
        RecordingsManager recordingsManager = PrivirelApplication.getInstance().getRecordingsManager();

        // The sub-folder is added to the manager's cache first. The adapter is then refreshed with
        // the parent read back from the manager, not with the event's parent object.
        PrivirelApplication.getInstance().getRecordingsManager().addSubFolder(parent.getId(), newFolder);

        adapter.onFolderChanged(recordingsManager.getFolder(parent.getId()));
    }

    private void notifyFolderRemoved(Folder parent, Folder newFolder) {
        // we need to remove the newFolder
        if (this.isCurrentFolder(newFolder)) {
            // The current folder is moved to the parent before removal so that the selection does
            // not point at a deleted row. A null parent is ignored by setCurrentFolder.
            this.setCurrentFolder(parent, true);
        }
        PrivirelApplication.getInstance().getRecordingsManager().removeFolder(
                newFolder.getId(),
                (parent != null) ? parent.getId() : 0);

        adapter.onFolderChanged(parent);
    }

    private void notifyFolderRenamed(Folder parent, Folder newFolder) {
        PrivirelApplication.getInstance().getRecordingsManager().renameFolder(parent, newFolder);
        adapter.onFolderChanged(newFolder);
    }

    /**
     * Reselects the saved folder without loading its sub-folders, then restores the saved scroll
     * offset; an unknown position falls back to the root folder's row, and a missing folder there to
     * a root folder with id 0. Without that row the restore waits for the next folder data.
     */
    private void restoreFolder(Folder folder) {
        // The lookup uses both id and folder type. An id that exists with a different type does
        // not match.
        int position = adapter.getFolderPositionById(folder.getId(), folder.getFolderType());
        if (position < 0 || position >= adapter.getCount()) {
            Folder root = new Folder(0L);
            position = adapter.getFolderPositionById(root.getId(), root.getFolderType());
            Utility.Log.v(TAG, "restoreFolder: position out of bounds -> set position to %d", position);
            if (position < 0 || position >= adapter.getCount()) {
                return;
            }
        }
        Utility.Log.v(TAG, "restoreFolder: valid position: %d", position);

        Folder f = adapter.getFolder(position);
        // If the adapter has no folder at this row, a new Folder(0L) is used so that
        // folderSelected always gets a non-null folder.
        if (f == null) {
            f = new Folder(0L);
        }
        folderSelected(position, f, false);
        // Scrolling runs after selection so that the saved first visible row and pixel offset win
        // over any scrolling the selection caused.
        foldersList.setSelectionFromTop(restoreScrollFirstPos, restoreScrollTop);
        // Clearing here stops later onFolderChanged calls from reapplying the same restore.
        restoreFolder = null;
    }

    public Folder getCurrentFolder() {
        // The stored position can be stale after the adapter is reset or shrinks, so it is
        // bounds-checked before it is used.
        if (lastSelectedPosition < 0 || lastSelectedPosition >= adapter.getCount()) {
            return null;
        } else {
            return adapter.getFolder(lastSelectedPosition);
        }
    }

    public boolean isCurrentFolder(Folder newFolder) {
        Folder currentFolder = getCurrentFolder();
        return currentFolder != null && Utility.equals(currentFolder.getId(), newFolder.getId());
    }

    /**
     * This and the next two handlers ignore their arguments and rebuild the adapter's whole folder
     * list.
     */
    public void notifyAllRecordingsRemoved(Folder parent) {
        adapter.resetFolders();
    }

    public void notifyFolderProtectionChanged(Folder folder) {
        adapter.resetFolders();
    }

    public void notifyRecordingMoved(Folder oldParent, Folder newParent) {
        adapter.resetFolders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ng_folders_fragment, container, false);

        loadingProgress = (ProgressBar)root.findViewById(R.id.ng_folders_progress);

        foldersList = (ListView)root.findViewById(R.id.ng_folders_list);
        foldersList.setOnItemClickListener(this);
        foldersList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapter = new FoldersAdapter(getActivity());
        foldersList.setAdapter(adapter);

        // check for saved instance state
        if (restoreFolder == null && savedInstanceState != null) {
            restoreFolder = RecordingsFragment.getSelectFolder(savedInstanceState, getActivity().getIntent(), true);
            // These keys must match the ones written in onSaveInstanceState. Those keys are only
            // written when a folder was selected, so otherwise the defaults 0, 0 and true apply.
            restoreScrollTop = savedInstanceState.getInt("selectedTop", 0);
            restoreScrollFirstPos = savedInstanceState.getInt("firstVisible", 0);
            hideQuotaBar = savedInstanceState.getBoolean("hideQuotaKey", true);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is closed together with the view, and onCreateView creates a new one.
        adapter.close();
    }

    @Override
    public void onFolderChanged(Folder folder) {
        Utility.Log.v(TAG, "onFolderChanged");

        // The first folder data swaps the progress bar for the list that onResume may have hidden.
        foldersList.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);

        adapter.onFolderChanged(folder);

        // A restore that onResume could not apply, because there were no rows yet, is applied
        // here.
        if (restoreFolder != null) {
            restoreFolder(restoreFolder);
        }

        // Runs on every update. When nothing has been selected yet, id 0 is looked up.
        Folder currentFolder = PrivirelApplication.getInstance().getRecordingsManager().getFolder(lastSelectedFolderId);
        if (currentFolder == null) {
            // the current folder no longer exists, go to main folder
            onFolderRemoved(null);
        }
    }

    /**
     * The removed id is ignored. The root folder is always selected, and its sub-folders are
     * loaded.
     */
    public void onFolderRemoved(Long removedFolderId) {
        Folder newFolder = new Folder(0L);
        this.setCurrentFolder(newFolder, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Utility.Log.v(TAG, "onItemClick: pos=%d", position);

        // After the first tap, data changes no longer scroll the list.
        hideQuotaBar = false;

        Folder folder = adapter.getFolder(position);
        if (folder == null) return;

        if (folder.isPinProtected()) {
            clickedPosition = position;

            // In single-choice mode the ListView has already checked the tapped row. Re-checking
            // the previous row keeps the old selection until the PIN is accepted, and it also
            // stays if the dialog is cancelled.
            foldersList.setItemChecked(lastSelectedPosition, true);

            // This fragment is the dialog's listener, so a correct PIN comes back through
            // onPinActionComplete.
            PinDialog dialog = new PinDialog(getActivity(), RestAPI.PinAction.Check, folder, this);
            dialog.show();
        } else {
            folderSelected(position, folder, true);
        }
    }

    @Override
    public void onPinActionComplete(Folder folder) {
        // PIN correct, open protected folder
        folderSelected(clickedPosition, folder, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With nothing pending, resume restores the root folder by default.
        if (restoreFolder == null) {
            restoreFolder = new Folder(0L);
        }

        RecordingsManager recordingsManager = PrivirelApplication.getInstance().getRecordingsManager();
        // An immediate restore needs both cached folders and rows already in the adapter.
        // Otherwise the restore waits for onFolderChanged.
        if (recordingsManager.hasCachedFolders() && adapter.getCount() > 0) {
            // quick restore for rotation
            foldersList.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
            restoreFolder(restoreFolder);
        } else {
            // show progress bar
            foldersList.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        // The update always runs, even after a quick restore. Its onFolderChanged callback
        // refreshes the rows.
        recordingsManager.updateFolderHierarchy(this);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Folder currentFolder = getCurrentFolder();

        // The selection and scroll state are also kept in fields, so the same instance can restore
        // them when its view is rebuilt without a Bundle.
        restoreFolder = currentFolder;
        if (foldersList != null && foldersList.getChildCount() > 0) {
            restoreScrollFirstPos = foldersList.getFirstVisiblePosition();
            // The top of the first visible child is negative when that row is partly scrolled off.
            // setSelectionFromTop later takes the same value.
            restoreScrollTop = foldersList.getChildAt(0).getTop();
        } else {
            restoreScrollFirstPos = 0;
            restoreScrollTop = 0;
        }

        if (currentFolder != null) {
            Utility.Log.v(TAG, "onSaveInstanceState: folderId=%d type=%d", currentFolder.getId(), currentFolder.getFolderType());
            outState.putInt("folderType", currentFolder.getFolderType());
            outState.putLong("folderId", currentFolder.getId());
            outState.putInt("firstVisible", restoreScrollFirstPos);
            outState.putInt("selectedTop", restoreScrollTop);
            outState.putBoolean("hideQuotaKey", hideQuotaBar);
        }

        lastSelectedPosition = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here pairs with unregistering in onStop, so folder events are handled only
        // while the fragment is started.
        EventBus.getDefault().register(this);

        // A new observer is created on each start. onStop unregisters that same instance.
        observer = new FolderDataObserver();
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        adapter.unregisterDataSetObserver(observer);
    }

    @Subscribe
    public void onFolderListUpdatedEvent(FolderListUpdatedEvent event) {
        FolderListUpdatedEvent.UpdateType type = event.type;
        // Update types other than Added, Removed and Renamed are ignored.
        if (type == FolderListUpdatedEvent.UpdateType.Added) {
            notifyFolderAdded(event.parent, event.newChild);
        } else if (type == FolderListUpdatedEvent.UpdateType.Removed) {
            notifyFolderRemoved(event.parent, event.newChild);
        } else if (type == FolderListUpdatedEvent.UpdateType.Renamed) {
            notifyFolderRenamed(event.parent, event.newChild);
        }
    }

    public void setCurrentFolder(Folder folder, boolean animate) {
        if (folder != null) {
            // The row is looked up by id and type in the current adapter contents. A null folder
            // does nothing.
            final int position = adapter.getFolderPositionById(folder.getId(), folder.getFolderType());
            folderSelected(position, folder, true);
        }
    }

    public void setListener(FolderSelectedListener listener) {
        // Only the first non-null listener, set when none was set before, gets an immediate
        // callback with the current folder. Replacing a listener does not fire one.
        boolean triggerInitialSelect = this.listener == null;

        this.listener = listener;

        if (triggerInitialSelect && listener != null) {
            Folder folder = getCurrentFolder();
            if (folder != null) {
                listener.onFolderSelected(folder);
            }
        }
    }

    public void setSelectFolder(Folder selectFolder) {
        Utility.Log.v(TAG, "setSelectFolder: %s - %s", selectFolder.getId(), selectFolder.getName(getContext()));
        // The folder becomes the pending restore. It is applied at the next onResume or folder
        // update, and it overrides saved state in onCreateView.
        this.restoreFolder = selectFolder;
    }
}
