package com.welvofen.privirel.ng.ui.recordings;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.ChromecastListener$SessionStatus;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.BackPressDelegate;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.CustomTextView;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.TextCutApproximator;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.Playlist;
import com.welvofen.privirel.player.RecordingPlayability;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.HttpException;
import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

/**
 * Recordings list screen. It handles multi-select action mode, folder switching, the text filter,
 * the sort popups, playback of selected recordings and restore from the recycle bin, and it acts
 * as the listener for each of these.
 */
public class RecordingsFragment extends Fragment implements AbsListView.MultiChoiceModeListener, OnBackPressedListener, PinDialog.PinDialogListener,
        View.OnClickListener, FolderSelectedListener, AdapterView.OnItemClickListener, RecordingsSortPopup.SortPopupListener,
        TextWatcher, SearchFragment.SearchQueryListener, DetailsPane.RecordingListener, FolderNameDialogListener, WildcardsSortPopup.SortPopupListener, ChromecastListener$SessionStatus {

    private static final String TAG;

    private EditText recsFilter;
    private TextView folderName;
    private ListView list;
    private View rootView;
    private MenuItem protectFolderItem;
    private MenuItem unprotectFolderItem;
    private MenuItem removeFolderItem;
    private MenuItem modifyRecordingsItem;
    private MenuItem selectAllItem;
    private MenuItem selectNoneItem;
    private MenuItem newFolderItem;
    private IconButton clearFilter;
    private MenuItem sortItem;
    private int textSize = 0;
    private MenuItem playSelectedItems;
    private MenuItem deleteSelectedItems;
    private MenuItem moveSelectedItems;
    private MenuItem addWildcardItem;
    private View renameButton;
    private String filterString = "";

    private RecordingsAdapter adapter;
    private ActionMode activeChoiceMode;

    private class RecordingDateComparator implements Comparator<Recording> {
        @Override
        public int compare(Recording r1, Recording r2) {
            // Orders by start time, earliest first, and returns 0 for equal times.
            if (r1.getStartTime().before(r2.getStartTime())) {
                return -1;
            } else if (r1.getStartTime().after(r2.getStartTime())) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Plays only the playable recordings, in start-time order, after confirmation. The dialog text
     * changes when some selected recordings were left out. If none are playable, an error is shown
     * and no dialog opens.
     */
    private void playbackRecordings(List<Recording> recordings) {

        // Sorted on a copy so the caller's list keeps its order.
        ArrayList<Recording> selectedRecordings = new ArrayList<Recording>(recordings);
        final ArrayList<Recording> finalSelectedRecordings = new ArrayList<Recording>();

        // Play in order of start time
        Collections.sort(selectedRecordings, new RecordingDateComparator());

        int numRecordings = selectedRecordings.size();
        boolean isCastConnected = CastConnectionManager.getInstance().isCastConnected();

        for (Recording recording : selectedRecordings) {
            RecordingPlayability playable = PlayerHelper.isRecordingPlayable(recording, isCastConnected);
            if (RecordingPlayability.Playable.equals(playable)) {
                finalSelectedRecordings.add(recording);
            }
        }

        if (finalSelectedRecordings.size() > 0) {

            int contentTextId = (finalSelectedRecordings.size() < numRecordings) ? R.string.confirm_play_selected_recordings_unplayable_content :
                    R.string.confirm_play_selected_recordings;

            new ConfirmationDialog.Builder(getActivity())
                    .setTitle(R.string.recs_play_selected)
                    .setText(contentTextId)
                    .setOkButtonText(R.string.recs_play_confirm_ok)
                    .setListener(new ConfirmationDialog.ConfirmationDialogListener<Void>() {
                        @Override
                        public void onUserConfirmed(Void value) {
                            // The dialog can outlive the fragment, so nothing runs once it has
                            // been detached.
                            if (!RecordingsFragment.this.isAdded()) {
                                return;
                            }
                            PlayerHelper.openRecordingPlayer(new Playlist(finalSelectedRecordings), RecordingsFragment.this.adapter.isCurrentFolderUnlocked(),
                                    RecordingsFragment.this.getActivity(), new Container(null, null, null, "recordings-view"));
                            RecordingsFragment.this.endSelectionMode();
                        }

                        @Override
                        public void onUserCanceled() {

                        }
                    })
                    .build()
                    .show();
        } else {
            ErrorPopup.showErrorPopup(getActivity(), R.string.recs_playlist_unplayables_title, R.string.recs_playlist_unplayables_text);
        }
    }

    /**
     * Drops restored ids from both the recycle bin cache and the adapter, then ends the action
     * mode. A null list means every cached recycle bin recording, read synchronously from the
     * cache.
     */
    private void removedRecycleBinRecordings(List<Long> recordings) {
        if (recordings == null) {
            // remove from recycle bin all items
            recordings = Observable.fromIterable(adapter.recycleBinMngr.getCachedData()).map(Recording::getProgramId).toList().blockingGet();
        }
        for (Long progId : recordings) {
            adapter.recycleBinMngr.removeRecording(progId);
            adapter.removeRecording(progId);
        }
        adapter.notifyDataSetChanged();
        if (activeChoiceMode != null) activeChoiceMode.finish();
    }

    private void resetFilter() {
        // The listener is detached while the text is cleared, so this setText does not reach
        // afterTextChanged and schedule filtering.
        recsFilter.removeTextChangedListener(this);
        hideFilterKeyboard();
        filterString = null;
        recsFilter.setText(null);
        recsFilter.addTextChangedListener(this);
    }

    /**
     * The selected and unselected ids are taken when this is called, not when the restore is
     * confirmed. When nothing is individually selected, or all are selected with no exclusions,
     * the required quota is fetched first and handed to the confirmation step. Otherwise the
     * restore starts at once.
     */
    private void restoreRecycleBin() {
        final RestAPI api = PrivirelApplication.getInstance().getRestAPI();
        final List<Long> selectedIds = getSelectedIds();
        final List<Long> unselectedIds = getUnselectedIds();
        final ConfirmationDialog.ConfirmationDialogListener<Void> listener = new ConfirmationDialog.ConfirmationDialogListener<Void>() {
            @Override
            public void onUserConfirmed(Void value) {
                if (!isAdded()) {
                    return;
                }

                determineSelectedIds(unselectedIds, selectedIds)
                        .flatMap((ids) -> {
                            // restore and pair the ids with the result
                            Pair idsPair = (Pair) ids;
                            // Keeps the resolved id list alongside the API result so the success
                            // handler knows which ids to remove locally.
                            return Single.zip(Single.just(idsPair), api.restoreRecordingsFromRecycleBin((List) idsPair.second), (s, q) ->
                                    Pair.create((List) s.second, q));
                        })
                        .subscribe((result) -> {
                            Pair restored = (Pair) result;
                            Utility.Log.d(TAG, "restored " + restored.second);
                            removedRecycleBinRecordings((List<Long>) restored.first);
                            PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();
                        }, e -> {
                            Utility.Log.e(TAG, "error restoring", (Throwable) e);
                            if (e instanceof HttpException) {
                                HttpException http_ex = (HttpException)e;
                                // HTTP 507 (Insufficient Storage) means the restore would exceed
                                // the quota, and only that status gets a user-facing popup; other
                                // errors are only logged.
                                if (http_ex.code() == 507) {
                                    (new ErrorPopup(getContext(), R.string.bin_restore_quota_full_title, R.string.bin_restore_quota_full_text, 0, null)).show();
                                }
                            }
                        });
            }

            @Override
            public void onUserCanceled() {
            }
        };

        if (selectedIds == null || (adapter.allSelected && Utility.isEmpty(unselectedIds))) // select all
            adapter.recycleBinMngr.getRequiredQuota().subscribe((required) -> _lambda$restoreRecycleBin$12(listener, (Integer) required));
        else
            listener.onUserConfirmed(null);
    }

    private void selectDuplicateItems() {
        if (list.getCheckedItemCount() <= 0) {
            // Starts at 1 because position 0 is skipped; the adapter rows are read with
            // getRecordingByPosition from there. If anything is already checked, the whole
            // selection is cleared instead.
            for (int i = 1; i < adapter.getCount(); i++) {
                Recording rec = adapter.getRecordingByPosition(i);
                if (rec.isDuplicate())
                    list.setItemChecked(i, true);
            }
        } else { // unselect all if any is already selected
            clearListChoices();
        }
        adapter.notifyDataSetChanged();
    }

    private void setActionItemColors() {
        int iconsColor = ContextCompat.getColor(getContext(), R.color.appbar_foreground);
        selectAllItem.getIcon().setTint(iconsColor);
        selectAllItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        selectNoneItem.getIcon().setTint(iconsColor);
        selectNoneItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        moveSelectedItems.getIcon().setTint(iconsColor);
        moveSelectedItems.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        deleteSelectedItems.getIcon().setTint(iconsColor);
        deleteSelectedItems.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        playSelectedItems.getIcon().setTint(iconsColor);
        playSelectedItems.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    private void setCheckability(boolean enable) {
        list.setChoiceMode(enable ? ListView.CHOICE_MODE_MULTIPLE_MODAL : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Checks or unchecks itemsCount positions starting at firstItem. For example, firstItem 3 with
     * itemsCount 4 touches positions 3, 4, 5 and 6. A count of zero or less leaves every position
     * untouched.
     */
    private void setItemsChecked(int firstItem, int itemsCount, boolean checked) {
        // firstItem becomes the exclusive end of the range here, so the loop below starts back at
        // the original first position.
        firstItem += itemsCount;
        for (int i = firstItem - itemsCount; i < firstItem; ++i) {
            list.setItemChecked(i, checked);
        }
    }

    private void setMenuItemColors() {
        int iconsColor = ContextCompat.getColor(getContext(), R.color.appbar_foreground);
        protectFolderItem.getIcon().setTint(iconsColor);
        protectFolderItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        unprotectFolderItem.getIcon().setTint(iconsColor);
        unprotectFolderItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        newFolderItem.getIcon().setTint(iconsColor);
        newFolderItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        removeFolderItem.getIcon().setTint(iconsColor);
        removeFolderItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        modifyRecordingsItem.getIcon().setTint(iconsColor);
        modifyRecordingsItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        sortItem.getIcon().setTint(iconsColor);
        sortItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);

        addWildcardItem.getIcon().setTint(iconsColor);
        addWildcardItem.getIcon().setTintMode(android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    private void setOnBackPressListener(boolean willSet) {
        if (getActivity() instanceof BackPressDelegate) {
            ((BackPressDelegate) getActivity()).setOnBackPressedListener(willSet ? this : null);
        }
    }

    private void setSelectItemVisibility() {
        if (selectAllItem == null || selectNoneItem == null || adapter == null) {
            return;
        }
        if (adapter.isCurrentSearchFolder()) {
            selectAllItem.setVisible(false);
            selectNoneItem.setVisible(false);
        } else if (adapter.isCurrentNewestFolder() || adapter.isCurrentExpiringFolder() || adapter.isCurrentMoviesFolder() || adapter.isCurrentSeriesFolder() || adapter.isCurrentDuplicatesFolder()) {
            // Hidden in these folders
            selectAllItem.setVisible(false);
            selectNoneItem.setVisible(false);
        } else {
            // A regular folder, should always show either select none or select all items.
            if (list.getCheckedItemCount() == adapter.getRecordingsCount()) {
                selectAllItem.setVisible(false);
                selectNoneItem.setVisible(true);
            } else {
                selectAllItem.setVisible(true);
                selectNoneItem.setVisible(false);
            }
        }
    }

    private void showTutorialForNewFolder() {
        Utility.Log.v(TAG, "showTutorialForNewFolder()");
        Activity activity = getActivity();

        Toolbar toolBar = activity.findViewById(R.id.toolbar);
        View newFolderView = toolBar.findViewById(R.id.recs_new_folder);

        if (newFolderView != null) {
            Utility.Log.v(TAG, "showTutorialForNewFolder() found menu item from ActionBar");
            TutorialManager.showTutorial(activity, newFolderView, TutorialManager.TutorialId.RecordingsCreateNewFolder, R.string.tutorial_recordings_create_new_folder, "recordings-view");
        } else {
            // If there are too many items in the action bar, new folder action will be
            // accessible under the overflow menu
            if (toolBar.getChildCount() >= 4) {
                ViewGroup overflowMenu = (ViewGroup) toolBar.getChildAt(3);
                if (overflowMenu.getChildCount() > 0) {
                    Utility.Log.v(TAG, "showTutorialForNewFolder() found menu item from overflow menu");
                    TutorialManager.showTutorial(activity, overflowMenu.getChildAt(overflowMenu.getChildCount() - 1), TutorialManager.TutorialId.RecordingsCreateNewFolder, R.string.tutorial_recordings_create_new_folder, "recordings-view");
                }
            }
        }
    }


    /*
     * Sets approximated text to TextView. The approximated line of text is
     * used for any next attempts. Directly sets text if texts width is under
     * 1 pixel.
     *
     * @param textView The TextView.
     * @param itemText The item text.
     * @param approxCache The approximated text that fits to TextView.
     * @param enforceAddingDots Sets the full text without approximation.
     * @param titleApproximator Optional crude approximator, told when text gets truncated.
     *
     * @return approximatedText
     */
    public static String singleLineSetText(CustomTextView textView,
                                           String itemText,
                                           String approxCache,
                                           boolean enforceAddingDots, TextCutApproximator titleApproximator) {
        String approximatedText = approxCache;

        // A null text clears both the plain and the single-line text. A view that has no width yet
        // cannot be measured, so it gets the full text, as it does when the caller forces that.
        if (itemText == null) {
            textView.setText(null);
            textView.setSingleLineText(null);

        } else if (enforceAddingDots || textView.getWidth() <= 0) {
            // Fall back to the full text
            textView.setSingleLineText(null);
            textView.setText(itemText);

        } else {
            // A cached approximation is reused without measuring again. The caller keeps the
            // returned value as the cache for the next call.
            if (approxCache != null) {
                // Reuse the earlier approximation for this text
                textView.setSingleLineText(approxCache);
                approximatedText = approxCache;
            } else {
                // First do crude approximation to a roughly correct size
                if (titleApproximator != null) {
                    itemText = titleApproximator.approximate(itemText);
                }
                approximatedText = textView.breakToSingleLineText(itemText);
                textView.setSingleLineText(approximatedText);
                if (titleApproximator != null) {
                    // The approximator is told only when breaking actually shortened the text it
                    // was given.
                    if (approximatedText.length() < itemText.length()) {
                        titleApproximator.onTextTruncated(approximatedText);
                    }
                }
            }
        }

        return approximatedText;
    }

    private void startSelectionMode() {
        if (isSelectionModeActive()) {
            // dont mess with items, if user has selected checkables
            return;
        }

        // Checks the first finished recording, or the first recording position if none is
        // finished. clearListChoices then runs right away, so the check only serves to start the
        // list's modal choice mode. Returning early when selection is already active keeps what
        // the user has chosen.
        int select = adapter.getFirstRecordingPosition();
        int count = adapter.getCount();
        for (int i = select; i < count; i++) {
            Recording rec = adapter.getRecordingByPosition(i);
            if (rec.getState() == Recording.RecordingState.finished) {
                // this will get selected
                select = i;
                break;
            }
        }
        list.setItemChecked(select, true);
        clearListChoices();
        setSelectItemVisibility();
        // Play, delete and move are hidden until something is actually selected.
        playSelectedItems.setVisible(false);
        deleteSelectedItems.setVisible(false);
        moveSelectedItems.setVisible(false);
        adapter.notifyDataSetChanged();
    }

    private void updateFolderName(Folder folder) {
        // Negative folder types are special folders, each shown with a fixed name and no rename
        // option. Type 0 is a regular folder, renamable unless it is the root. An unknown negative
        // type leaves the previous name in place.
        int specialId = (folder != null) ? folder.getFolderType() : 0;

        if (folder == null) {
            renameButton.setVisibility(View.GONE);
        } else if (specialId != 0) {
            renameButton.setVisibility(View.GONE);
            switch (specialId) {
                case -1:
                    folderName.setText(R.string.recs_timers_name);
                    break;
                case -2:
                    folderName.setText(R.string.newest_folder_name);
                    break;
                case -4:
                    folderName.setText(R.string.recs_root_name);
                    break;
                case -5:
                    folderName.setText(R.string.recs_expiring_name);
                    break;
                case -7:
                    folderName.setText(R.string.recs_recycle_bin_name);
                    break;
                case -8:
                    folderName.setText(R.string.movies_folder_name);
                    break;
                case -9:
                    folderName.setText(R.string.series_folder_name);
                    break;
                case -10:
                    folderName.setText(R.string.recs_remove_duplicates_name);
                    break;
                default:
                    break;
            }
        } else {
            if (DataTools.isRootFolder(folder)) {
                renameButton.setVisibility(View.GONE);
            } else {
                renameButton.setVisibility(View.VISIBLE);
            }
            folderName.setText(folder.getName(getContext()));
        }
    }

    private void updateMenuItems(Folder folder) {
        // Menu items are created together, so one null check stands for all of them until the menu
        // exists.
        if (protectFolderItem == null) {
            return;
        }
        if (folder != null && folder.getFolderType() != 0) {
            protectFolderItem.setVisible(false);
            unprotectFolderItem.setVisible(false);
            removeFolderItem.setVisible(false);
            newFolderItem.setVisible(false);
            int ft = folder.getFolderType();
            // Sorting is offered only in special folders -2 and -4, and wildcards only in -4.
            sortItem.setVisible(ft == -2 || ft == -4);
            addWildcardItem.setVisible(ft == -4);
        } else if (folder != null && !DataTools.isRootFolder(folder)) {
            protectFolderItem.setVisible(!folder.isPinProtected());
            unprotectFolderItem.setVisible(folder.isPinProtected());
            newFolderItem.setVisible(true);
            removeFolderItem.setVisible(true);
            sortItem.setVisible(true);
            addWildcardItem.setVisible(false);
        } else {
            // Root folder or no folder
            protectFolderItem.setVisible(false);
            unprotectFolderItem.setVisible(false);
            removeFolderItem.setVisible(false);
            newFolderItem.setVisible(true);
            sortItem.setVisible(true);
            addWildcardItem.setVisible(false);
            // Show tutorial popup for creating a new folder
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isVisible() && newFolderItem.isVisible()) {
                        showTutorialForNewFolder();
                    }
                }
            };
            rootView.postDelayed(runnable, 200);
        }
        updateModifyMenuItem();
    }

    private void updateModifyMenuItem() {
        if (adapter != null && adapter.recordings != null && modifyRecordingsItem != null) {
            // Modify is hidden during selection mode and in folders with no recordings.
            modifyRecordingsItem.setVisible(!isSelectionModeActive() && adapter.getRecordingsCount() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        Utility.Log.v(TAG, "afterTextChanged: called, s: %s", s.toString());

        boolean isCheckExistence = false;
        // True when the text got shorter or kept its length
        boolean isLeftOutCheckCandidate = (s.length() <= textSize);
        // A new filter that repeats the previous filter's last character as its own last character
        // asks the adapter to check existence. The length test keeps charAt in range on a shorter
        // string.
        if (!TextUtils.isEmpty(filterString) && s.toString().length() >= filterString.length()) {
            char leftOutCharCheckCandidate = filterString.charAt(filterString.length() - 1);
            if (s.toString().charAt(s.length() - 1) == leftOutCharCheckCandidate) {
                isCheckExistence = true;
            }
        }
        // Minimum length of filtered string is two characters
        if (s.toString().length() == 2) {
            isCheckExistence = true;
        }
        Drawable x = (s.length() == 0) ? getResources().getDrawable(R.drawable.ic_clear_search_api_disabled_holo_light) :
                getResources().getDrawable(R.drawable.ic_clear_search_api_holo_light);
        if (clearFilter != null)
            clearFilter.setEnabled(s.length() > 0);
        if (x != null) {
            x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
            recsFilter.setCompoundDrawables(null, null, x, null);
        }
        filterString = s.toString();
        // Delay in milliseconds before the adapter filters. A length of 1 keeps -1, so no
        // filtering is scheduled and the previous results stay on screen. Lengths 2 to 4 wait 500
        // ms, 5 or more wait 200 ms, and an empty field clears the filter at once.
        long targetTime = -1; // default = no filter
        if (s.length() >= 2 && s.length() < 5)
            targetTime = 500; // "short" delay
        else if (s.length() >= 5)
            targetTime = 200; // "medium" delay
        else if (s.length() == 0) {
            targetTime = 0; // immediate filter clearance
            // An empty filter is stored as null, not "", which matches what resetFilter leaves
            // behind.
            filterString = null;
        }

        if (targetTime != -1)
            adapter.scheduleFiltering(targetTime, isLeftOutCheckCandidate, isCheckExistence);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Records the length before the edit so afterTextChanged can tell whether the text shrank.
        textSize = s.length();
    }

    @Override
    public void castDisconnected() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void cleanMenuAndSelectionMode() {
        if (protectFolderItem != null) {
            protectFolderItem.setVisible(false);
            unprotectFolderItem.setVisible(false);
            newFolderItem.setVisible(false);
            removeFolderItem.setVisible(false);
            sortItem.setVisible(false);
            addWildcardItem.setVisible(false);
        }
        endSelectionMode();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Utility.Log.v(TAG, "onActionItemClicked: %s", item);
        // Without an activity no dialog or player can be opened, so the click is left unhandled.
        if (getActivity() == null) {
            Utility.Log.e(TAG, "onActionItemClicked: activity is null, do nothing");
            return false;
        }
        switch (item.getItemId()) {
            case R.id.tm_select_all:
                Utility.Log.v(TAG, "onActionItemClicked: select_all");
                handleSelectAll();
                return true;

            case R.id.tm_select_none:
                Utility.Log.v(TAG, "onActionItemClicked: select_none");
                handleSelectNone();
                return true;

            case R.id.tm_remove:
                Utility.Log.v(TAG, "onActionItemClicked: remove");
                handleRemoveSelectedItems();
                return true;

            case R.id.tm_move:
                Utility.Log.v(TAG, "onActionItemClicked: move");
                handleMoveSelectedRecordings();
                return true;

            case R.id.tm_play_selected:
                Utility.Log.v(TAG, "onActionItemClicked: play_selected");
                // Playback of more than 50 checked items is refused with a popup.
                if (list.getCheckedItemCount() > 50) {
                    ErrorPopup.showErrorPopup(getActivity(), R.string.recs_play_selected, R.string.recs_play_limit_text);
                } else {
                    handlePlaySelected();
                }
                return true;
        }
        return false;
    }
}
