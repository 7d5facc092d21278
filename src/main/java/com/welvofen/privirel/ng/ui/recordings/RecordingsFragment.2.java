package com.welvofen.privirel.ng.ui.recordings;
import android.content.Context;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.SortByManager;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import privirel.model.Mutable;
import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

public class RecordingsFragment extends Fragment
        implements ListView.MultiChoiceModeListener,
        OnBackPressedListener,
        PinDialog.PinDialogListener,
        View.OnClickListener,
        FolderSelectedListener,
        AdapterView.OnItemClickListener,
        RecordingsSortPopup.SortPopupListener,
        TextWatcher,
        SearchFragment.SearchQueryListener,
        DetailsPane.RecordingListener,
        FolderNameDialogListener,
        WildcardsSortPopup.SortPopupListener,
        ChromecastListener.SessionStatus {

    private static final String TAG;

    private ListView list;
    private RecordingsAdapter adapter;
    private EditText recsFilter;
    private String filterString = "";
    private SparseArray<Recording> selectedRecordingIds = new SparseArray<>();

    private ActionMode activeChoiceMode;

    private MenuItem selectAllItem;
    private MenuItem selectNoneItem;
    private MenuItem playSelectedItems;
    private MenuItem deleteSelectedItems;
    private MenuItem moveSelectedItems;

    private static final class RecordingItem extends BaseRecordingItem {
        private boolean expanded = false;

        public RecordingItem(Recording recording) {
            super(recording);
        }

        /**
         * Wraps each recording in a new item, with the expanded flag false, and keeps the input
         * order.
         */
        public static List createItems(List<Recording> recordings) {
            List result = new ArrayList<RecordingItem>();
            for (Recording rec : recordings)
                result.add(new RecordingItem(rec));
            return result;
        }

        @Override
        public String getName() {
            return getRecording().getName();
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void toggleExpanded() {
            expanded = !expanded;
        }

        private String singleLineTitle = null;
        private String singleLineDescription = null;
    }

    /**
     * Selection mode lasts exactly as long as an action mode is stored.
     */
    private boolean isSelectionModeActive() {
        return activeChoiceMode != null;
    }

    private void handleRemoveSelectedItems() {
        final Folder currentFolder = getCurrentFolder();
        Utility.Log.v(TAG, "handleRemoveSelectedItems: allSelected=%b checkedItems=%d recordings=%d", adapter.allSelected, list.getCheckedItemCount(), adapter.getRecordingsCount());

        // Everything in a plain folder without sub-folders is selected and no filter is active: empty the whole folder.
        if (!adapter.isCurrentNewestFolder()
                && !adapter.isCurrentSearchFolder()
                && !adapter.isCurrentExpiringFolder()
                && list.getCheckedItemCount() == adapter.getRecordingsCount()
                && (adapter.allSelected || adapter.hasLoadedAllRecordings())
                && currentFolder.getSubFolderCount() == 0
                && (filterString == null || filterString.length() == 0)) {
            deleteFolderContents(currentFolder);
        } else {
            // Not all recordings are loaded yet: fetch them first, then delete all but the unselected ones.
            if (adapter.allSelected && !adapter.hasLoadedAllRecordings() && !adapter.isCurrentNewestFolder()) {
                // Unselected rows are captured now, before the asynchronous fetch, so later
                // changes to the checked state cannot alter what gets excluded.
                final List unselected = getUnselectedRecordings();
                Consumer<Recording[]> lambdaOnSuccessConsumerAllRes = recordings -> {
                    final List allRecordings = Arrays.asList(recordings);
                    Utility.Log.v(TAG, "handleRemoveSelectedItems.onResponse: got remaining recordings -> delete 'em");
                    // Deletes every recording the server returns except those the user unchecked.
                    // This covers rows that were never paged into the list.
                    final List recordingsToDelete = difference(allRecordings, unselected);
                    if (adapter.isCurrentSearchFolder()) {
                        // In the search view, pin codes are checked against all fetched
                        // recordings, not only the ones being deleted.
                        RecordingUtil.checkPinCodesForRecordings(getActivity(), allRecordings, new PinDialog.PinDialogListener() {
                            @Override
                            public void onPinActionComplete(Folder folder) {
                                deleteRecordings(recordingsToDelete, currentFolder);
                            }
                        });
                    } else {
                        deleteRecordings(recordingsToDelete, currentFolder);
                    }
                };

                if (adapter.isCurrentSearchFolder()) {
                    // Search results are fetched with offset 0 and at most 1000 items. Selected
                    // matches beyond that count are not deleted.
                    PrivirelApplication.getInstance().getRecordingSearchProvider().search(filterString, 0, 1000, lambdaOnSuccessConsumerAllRes, null);
                } else {
                    final RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();
                    final Folder folder = getCurrentFolder();

                    final SortByManager srtByManager;
                    srtByManager = PrivirelApplication.getInstance().getRecordingsManager().getSortByManager();

                    restAPI.getRecordings(
                            folder.getId(), // folder
                            filterString,  // filter
                            0,   // page offset
                            folder.getRecordingCountIncludingOngoing(), // max amount
                            (RestAPI.RecordingsSortBy) srtByManager.getSortBy(), // sort by
                            srtByManager.getSortOrder(), // sort order
                            false) // needs metadata?
                            .map(res -> res.toArray(new Recording[res.size()]))
                            .subscribe((recordings, error) -> {
                                // A failed request leaves recordings null and nothing is deleted.
                                // The error is dropped without notice.
                                if (recordings != null) {
                                    lambdaOnSuccessConsumerAllRes.accept(recordings);
                                }
                            });
                }
            } else {
                final List selectedRecordings = getSelectedRecordings();
                // Views that mix recordings from several folders ask for pin codes before
                // deleting. A plain folder deletes directly.
                if (adapter.isCurrentSearchFolder() || adapter.isCurrentNewestFolder() || adapter.isCurrentExpiringFolder()) {
                    RecordingUtil.checkPinCodesForRecordings(getActivity(), selectedRecordings, new PinDialog.PinDialogListener() {
                        @Override
                        public void onPinActionComplete(Folder folder) {
                            deleteRecordings(selectedRecordings, currentFolder);
                        }
                    });
                } else {
                    deleteRecordings(selectedRecordings, currentFolder);
                }
            }
        }
    }

    private void handleMoveSelectedRecordings(final Folder fromFolder, final Folder toFolder,
                                              final List recordings, final List unselected) {
        final RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();

        // With allSelected set, the recordings passed in may cover only the loaded pages. Unless
        // everything is already loaded, the full set is fetched first.
        if (adapter.allSelected) {
            // All data is loaded if the manager of the current view has fetched everything
            boolean isAllDataLoaded =
                    (adapter.isCurrentNewestFolder() && adapter.allRecsMngr.hasLoadedAllData()) ||
                            (adapter.recsMngr.hasLoadedAllRecordings(fromFolder)) ||
                            (adapter.isCurrentSearchFolder() && adapter.searchMngr.hasLoadedAllData());
            if (isAllDataLoaded) {
                final long[] ids = DataTools.getIds(recordings);

                if (adapter.isCurrentSearchFolder() || adapter.isCurrentNewestFolder() || adapter.isCurrentExpiringFolder()) {
                    RecordingUtil.checkPinCodesForRecordings(getActivity(), recordings, new PinDialog.PinDialogListener() {
                        @Override
                        public void onPinActionComplete(Folder folder) {
                            restAPI.moveRecordings(ids, toFolder.getId())
                                    .subscribe(new MoveRecordingOnEvent(ids, fromFolder, toFolder), error -> { });

                        }
                    });
                } else {
                    restAPI.moveRecordings(ids, toFolder.getId())
                            .subscribe(new MoveRecordingOnEvent(ids, fromFolder, toFolder), error -> {});
                }
            } else {
                // Fetch all recordings first, then move all but the unselected ones.
                Consumer<Recording[]> lambdaOnSuccessConsumerAllRes = recordingS -> {
                    final List allRecordings = Arrays.asList(recordingS);
                    // The move targets the fetched recordings minus the ones the caller reported
                    // as unselected.
                    final List recordingsToMove = difference(allRecordings, unselected);
                    // The event receives the ids of all fetched recordings while the request
                    // carries only the selected ones. The two arrays differ whenever some rows
                    // were unchecked.
                    final long[] allProgramIds = DataTools.getIds(recordingS);
                    final long[] selectedPrgramIds = DataTools.getIds(recordingsToMove);
                    if (adapter.isCurrentSearchFolder() || adapter.isCurrentNewestFolder() || adapter.isCurrentExpiringFolder()) {
                        RecordingUtil.checkPinCodesForRecordings(getActivity(), recordingsToMove, new PinDialog.PinDialogListener() {
                            @Override
                            public void onPinActionComplete(Folder folder) {
                                // The move request is sent only after the pin dialog reports
                                // completion.
                                restAPI.moveRecordings(selectedPrgramIds, toFolder.getId())
                                        .subscribe(new MoveRecordingOnEvent(allProgramIds, fromFolder, toFolder),error -> { });
                            }
                        });

                    } else {
                        restAPI.moveRecordings(selectedPrgramIds, toFolder.getId())
                                .subscribe(new MoveRecordingOnEvent(allProgramIds, fromFolder, toFolder), error->{});
                    }
                };

                // The newest view is not a real folder, so it is fetched by state (finished only),
                // newest start time first, with no folder id.
                if (adapter.isCurrentNewestFolder()) {
                    restAPI.getRecordings(new GetRecordingsParameters()
                            .filter(filterString)
                            .state(Recording.RecordingState.finished)
                            .pageOffset(0)
                            .pageSize(Integer.MAX_VALUE)
                            .sortBy(RestAPI.RecordingsSortBy.StartTime)
                            .sortOrder(RestAPI.SortOrder.Descending)
                            .includeMetadata(true)
                    ).map(recordingSet -> recordingSet.toArray(new Recording[recordingSet.size()]))
                            .subscribe(lambdaOnSuccessConsumerAllRes, error -> { });
                } else if (adapter.isCurrentSearchFolder()) {
                    // As with deletion, search results are capped at 1000, so matches beyond that
                    // are not moved.
                    PrivirelApplication.getInstance().getRecordingSearchProvider().search(filterString, 0, 1000, lambdaOnSuccessConsumerAllRes, null);
                } else {
                    SortByManager srtByManager;
                    srtByManager = adapter.recsMngr.getSortByManager();
                    restAPI.getRecordings(fromFolder.getId(),
                            filterString,
                            0, // Page start
                            Integer.MAX_VALUE,
                            (RestAPI.RecordingsSortBy) srtByManager.getSortBy(),
                            srtByManager.getSortOrder(), false) // do not need metadata
                            .map(rec -> rec.toArray(new Recording[rec.size()]))
                            .subscribe(lambdaOnSuccessConsumerAllRes, error -> { });
                }
            }
        } else {
            // Only the non-pin branch assigns this. The pin branch computes its own ids inside the
            // callback.
            final long[] ids;

            if (adapter.isCurrentSearchFolder() || adapter.isCurrentNewestFolder() || adapter.isCurrentExpiringFolder()) {
                RecordingUtil.checkPinCodesForRecordings(getActivity(), recordings, new PinDialog.PinDialogListener() {
                    @Override
                    public void onPinActionComplete(Folder folder) {
                        final long[] ids = DataTools.getIds(recordings);
                        restAPI.moveRecordings(ids, toFolder.getId())
                                .subscribe(new MoveRecordingOnEvent(ids, fromFolder, toFolder), error -> { });
                    }
                });
            } else {
                ids = DataTools.getIds(recordings);
                restAPI.moveRecordings(ids, toFolder.getId())
                        .subscribe(new MoveRecordingOnEvent(ids, fromFolder, toFolder), error -> { });
            }
        }
    }

    private void moveToRecycleBin() {
        final List selectedRecordings = getSelectedRecordings();
        // Deletes only the rows that are selected now, ignoring allSelected, and then redraws the
        // list.
        deleteRecordings(selectedRecordings, adapter.getCurrentFolder());
        adapter.notifyDataSetChanged();
    }

    private void onFolderNameDefinedForCreate(FolderNameDialog.FolderOperation op, String name, Folder folder) {
        // Holds the parent folder so the success callback posts the event with the folder the
        // child was added under.
        final Mutable<Folder> currentFolderRef = new Mutable<>();

        Utility.Log.v(TAG, "handleCreateFolder.onFolderNameDefined: op=%s name=%s folder=%s", op, name, folder);
        currentFolderRef.set(folder);
        PrivirelApplication.getInstance().getRestAPI()
            .addFolder(name, folder.getId(), null)
            .delay(0, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
            child_folder -> {
                Utility.Log.v(TAG, "onResponse: folder added: %s", child_folder.getId());
                EventBus.getDefault().post(new FolderListUpdatedEvent(currentFolderRef.get(), child_folder, FolderListUpdatedEvent.UpdateType.Added));
            }, error -> { });

    }

    private void onFolderNameDefinedForRename(FolderNameDialog.FolderOperation op, String name, Folder folder) {
        Utility.Log.v(TAG, "handleRenameFolder.onFolderNameDefined: op=%s name=%s folder=%s", op, name, folder);
        // Captured before the request so the Renamed event names the parent that was current when
        // the rename started.
        final Folder currentFolder = getParentFolder();
        final Mutable<String> name_ref = new Mutable<>();

        name_ref.set(name);
        PrivirelApplication.getInstance().getRestAPI().renameFolder(folder.getId(), name)
                .subscribe(() -> {
                    // The local folder name changes only after the server confirms. On error the
                    // old name stays.
                    folder.setName(name_ref.get());
                    EventBus.getDefault().post(new FolderListUpdatedEvent(currentFolder, folder, FolderListUpdatedEvent.UpdateType.Renamed));
                    updateFolderName(folder);
                }, error->{});
    }

    private void handleRemoveFolder() {
        final Folder currentFolder = getParentFolder();
        final Folder toBeDeletedFolder = getCurrentFolder();

        // Folder id 0 is never offered for deletion. The same guard is used for renaming.
        if (toBeDeletedFolder != null && toBeDeletedFolder.getId() != 0) {
            final ConfirmationDialog.ConfirmationDialogListener<Folder> listener = new ConfirmationDialog.ConfirmationDialogListener<Folder>() {
                @Override
                public void onUserConfirmed(final Folder folder) {

                    // On confirmation the folder handed to the listener is the one passed through
                    // setData.
                    PrivirelApplication.getInstance().getRestAPI().deleteFolder(folder.getId(), false)
                            .delay(0, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe( () -> {
                                            Utility.Log.v(TAG, "onResponse: folder %s removed", folder.getId());
                                            EventBus.getDefault().post(new FolderListUpdatedEvent(currentFolder, folder, FolderListUpdatedEvent.UpdateType.Removed));
                                            // Quota is refreshed because deleting a folder frees
                                            // recording space.
                                            PrivirelApplication.getInstance().getQuotaProvider().updateQuota();
                                         }, error -> { });
                }

                public void onUserCanceled() {
                }
            };
            String text = getDeleteFolderConfirmationText(toBeDeletedFolder);
            ConfirmationDialog.Builder builder = new ConfirmationDialog.Builder(getActivity());
            ConfirmationDialog dialog = builder
                    .setTitle(R.string.confirm_delete_folder_title)
                    .setText(text)
                    .setOkButtonText(R.string.confirm_delete_folder_button_text)
                    .setOkButtonBg(R.drawable.action_delete_background)
                    .setListener(listener)
                    .setData(toBeDeletedFolder)
                    .build();
            dialog.show();
        }
    }

    private void handleRenameFolder() {
        final Folder currentFolder = getCurrentFolder();

        if (currentFolder != null && currentFolder.getId() != 0) {
            FolderNameDialog dialog = FolderNameDialog.newRenameFolderDialog(currentFolder);
            dialog.showDialog(getChildFragmentManager());
        }
    }

    private void handleSelectAll() {
        // Checks the rows the adapter exposes now. allSelected marks that rows loaded later count
        // as selected too.
        setItemsChecked(0, adapter.getCount(), true);
        adapter.allSelected = true;
        for (Object entry : adapter.recordings) {
            RecordingItem item = (RecordingItem) entry;
            // The program id is narrowed to int to serve as the SparseArray key. Ids above the int
            // range would wrap and could collide.
            int recordingId = (int) item.getRecording().getProgramId();
            // Rows already in the selection keep their entry and are not added twice.
            if (selectedRecordingIds.get(recordingId) == null) {
                selectedRecordingIds.append(recordingId, item.getRecording());
            }
        }
        selectAllItem.setVisible(false);
        selectNoneItem.setVisible(true);
    }

    private void handleSelectNone() {
        // Clearing choices also hides the play, delete and move actions, since nothing is selected
        // any more.
        clearListChoices();
        adapter.allSelected = false;
        adapter.notifyDataSetChanged();
        selectAllItem.setVisible(true);
        selectNoneItem.setVisible(false);
        playSelectedItems.setVisible(false);
        deleteSelectedItems.setVisible(false);
        moveSelectedItems.setVisible(false);
    }

    private void handlePlaySelected() {
        final List selectedRecordings = getSelectedRecordings();
        // Playback starts only when at least one recording is selected.
        if (!Utility.isEmpty(selectedRecordings))
            playbackRecordings(selectedRecordings);
    }

    private void handleSortButton() {
        DialogFragment sort_dialog;
        // Wildcard folders offer their own sort options, so they use a separate popup.
        if (adapter.isCurrentWildcardFolder()) {
            sort_dialog = new WildcardsSortPopup();
        } else {
            sort_dialog = new RecordingsSortPopup();
        }
        // The popup reports its choice back through the target fragment, so this fragment must
        // implement the matching SortPopupListener.
        sort_dialog.setTargetFragment(this, 0);
        sort_dialog.show(getFragmentManager(), "sort_dialog");
    }

    private void hideFilterKeyboard() {
        // The keyboard is hidden only when the filter field has focus. Otherwise the call is
        // skipped.
        if (recsFilter != null && recsFilter.hasFocus()) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(recsFilter.getWindowToken(), 0);
        }
    }
}
