package com.welvofen.privirel.ng.ui.recordings;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.ng.model.AbstractPagedDataManager;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.TextCutApproximator;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.search.SearchActivity;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Folder;
import privirel.ng.data.Quota;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

/**
 * This fragment shows the recordings of a user. If the type of the recordings is
 * specified in the fragment's argument, the fragment shows all recordings of that type.
 * If not, then one with FoldersFragment embedded is created when the layout has room for it.
 */
public class RecordingsFragment extends Fragment implements AbsListView.MultiChoiceModeListener,
        OnBackPressedListener, PinDialog.PinDialogListener, View.OnClickListener, FolderSelectedListener,
        AdapterView.OnItemClickListener, RecordingsSortPopup.SortPopupListener, TextWatcher,
        SearchFragment.SearchQueryListener, DetailsPane.RecordingListener, FolderNameDialogListener,
        WildcardsSortPopup.SortPopupListener, ChromecastListener.SessionStatus {

    private static final String TAG = RecordingsFragment.class.getSimpleName();
    private boolean usesFolderFragment;
    private ActionMode activeChoiceMode;
    private FoldersFragment foldersFragment;
    private RecordingsAdapter adapter;
    private MenuItem selectAllItem;
    private MenuItem selectNoneItem;
    private MenuItem moveSelectedItems;
    private MenuItem deleteSelectedItems;
    private MenuItem playSelectedItems;
    private MenuItem protectFolderItem;
    private MenuItem unprotectFolderItem;
    private MenuItem newFolderItem;
    private MenuItem removeFolderItem;
    private MenuItem modifyRecordingsItem;
    private MenuItem sortItem;
    private MenuItem addWildcardItem;
    private boolean skipParents;
    private View rootView;
    private TextView noSearchContentView;
    private boolean folderSetAtOnCreateView = false;
    private TextView folderName;
    private View renameButton;
    private Long focusRecordingProgramId = null;
    private long actionModeChangeTime;
    private RecordingListDataObserver listDataObserver;
    private ListView list;
    private TextCutApproximator descCutApproximator = new TextCutApproximator();
    private View header;
    private boolean showHeader = true;
    private String filterString = "";
    private EditText recsFilter;
    private IconButton clearFilter;
    private SparseArray selectedRecordingIds = new SparseArray<Recording>();
    private int headerHeight = 0;

    /**
     * Keeps the quota bar, which is the list's first row, scrolled out of view after each data
     * change. It is registered in onResume and unregistered in onPause, so it only fires while the
     * fragment is resumed.
     */
    private class RecordingListDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();

            Quota quota = PrivirelApplication.getInstance().getQuotaProvider().getCachedQuota();
            // All four conditions must hold. With 85 percent or less used, the bar is hidden;
            // above 85 it stays at the top so the user sees it.
            if (adapter.isQuotaVisibleForCurrentFolder() &&
                    quota != null &&
                    adapter.shouldListHideQuotaBar() &&
                    quota.getPercentageUsed() <= 85) {
                // Scroll the quota bar out of view while there is enough space left.
                list.post(new Runnable() {
                    // Posted so the selection is applied after the ListView has laid out the new
                    // data. Setting it synchronously inside onChanged would be overridden by the
                    // pending layout.
                    @Override
                    public void run() {
                        // Checked again because the folder may have changed between posting and
                        // running. Row 1 is only the first recording when the quota row occupies
                        // row 0.
                        if (adapter.isQuotaVisibleForCurrentFolder()) {
                            list.setSelection(1);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressed(boolean leftFragment) {
        // A back press that stays inside this fragment re-enables walking up through parent
        // folders, even if the fragment was opened directly on a subfolder.
        if (!leftFragment) skipParents = false;
        if (this.isSelectionModeActive()) {
            endSelectionMode();
            return true;
        } else if (!usesFolderFragment && !skipParents && adapter.hasParentFolder()) {
            Folder current = getCurrentFolder();
            // The cached pages for this folder were loaded with the filter applied, so they are
            // cleared. Otherwise returning to the folder would show filtered results as if they
            // were complete.
            if (filterString != null && filterString.length() > 0 && current != null) {
                AbstractPagedDataManager pdm =
                        adapter.recsMngr.getCachedFolder(current);
                if (pdm != null)
                    pdm.clear();
                resetFilter();
            }
            // The returned object restores the parent folder's scroll position on the list.
            adapter.moveToPreviousFolder(true).restore(list);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ng_recs_rename_button) {
            handleRenameFolder();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Kept so folder moves can finish the action mode programmatically. It is cleared in
        // onDestroyActionMode.
        activeChoiceMode = mode;

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.recordings_action_menu, menu);

        selectAllItem = menu.findItem(R.id.tm_select_all);
        selectNoneItem = menu.findItem(R.id.tm_select_none);
        // Selection starts with nothing checked, so only "select all" is offered at first.
        selectNoneItem.setVisible(false);
        moveSelectedItems = menu.findItem(R.id.tm_move);
        deleteSelectedItems = menu.findItem(R.id.tm_remove);
        playSelectedItems = menu.findItem(R.id.tm_play_selected);
        setActionItemColors();

        selectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        selectNoneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        moveSelectedItems.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        deleteSelectedItems.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        playSelectedItems.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Records when selection mode was entered or left. It is stamped again on destroy.
        actionModeChangeTime = System.nanoTime();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.recordings_folder_menu, menu);

        protectFolderItem = menu.findItem(R.id.recs_protect_folder);
        unprotectFolderItem = menu.findItem(R.id.recs_unprotect_folder);
        newFolderItem = menu.findItem(R.id.recs_new_folder);
        removeFolderItem = menu.findItem(R.id.recs_remove_folder);
        modifyRecordingsItem = menu.findItem(R.id.recs_modify_recs);
        sortItem = menu.findItem(R.id.menu_sort);
        addWildcardItem = menu.findItem(R.id.recs_add_wildcard);

        setMenuItemColors();

        // The options menu can be created before onCreateView has built the adapter. In that case
        // the menu items are updated later.
        if (adapter != null) {
            updateMenuItems(getCurrentFolder());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        FragmentActivity activity = getActivity();
        rootView = inflater.inflate(R.layout.ng_recs_view, container, false);

        /* Hold a reference to the no recordings text to show when a search has no results. */
        noSearchContentView = (TextView) rootView.findViewById(R.id.no_search_content_text);

        /* Set up the rename button listener, the folder name text element and the list. */
        renameButton = rootView.findViewById(R.id.ng_recs_rename_button);
        renameButton.setOnClickListener(this);
        View folderNameArea = rootView.findViewById(R.id.recs_folder_name_area);
        folderName = (TextView) rootView.findViewById(R.id.ng_recs_folder_name);
        list = (ListView) rootView.findViewById(R.id.ng_recs_list);

        // Set up multi-choice mode and the list listeners.
        setCheckability(true);
        list.setMultiChoiceModeListener(this);
        // The adapter may still be null here, since it is created below. onResume sets the scroll
        // listener again once the adapter exists.
        list.setOnScrollListener(adapter);
        list.setOnItemClickListener(this);

        header = rootView.findViewById(R.id.rec_filter_element);
        // The header is measured up front so its height is known even while it is hidden.
        header.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerHeight = header.getMeasuredHeight();

        Bundle args = getArguments();
        if (args != null) {
            int fType = args.getInt("folderType", -1);
            // Folder type -3 is a fixed, predefined listing. It has no folder name row, no filter
            // header and no folder pane, and the adapter is created with false. Returning early
            // skips the intent and saved-state handling below.
            if (-3 == fType) {
                Folder selectable = Folder.createPredefinedFolder(fType);
                folderNameArea.setVisibility(View.GONE);
                usesFolderFragment = false;
                showHeader = false;
                header.setVisibility(View.GONE);
                adapter = new RecordingsAdapter(activity, false);
                list.setAdapter(adapter);

                Resources res = getResources();
                int padLeft = res.getDimensionPixelSize(R.dimen.ng_recs_pad_left);
                list.setPadding(padLeft, list.getPaddingTop(),
                        list.getPaddingRight(), list.getPaddingBottom());
                adapter.setFolder(selectable);
                // This tells onResume that the folder was just set here, so it doesn't load it a
                // second time.
                folderSetAtOnCreateView = true;

                View foldersView = rootView.findViewById(R.id.ng_recs_folders_fragment);
                if (foldersView != null) {
                    foldersView.setVisibility(View.GONE);
                }

                return rootView;
            }
        }

        // The folder pane only exists in layouts that have room for it. Its presence decides
        // usesFolderFragment, which changes back navigation and where folder selections go.
        View foldersView = rootView.findViewById(R.id.ng_recs_folders_fragment);
        if (foldersView != null) {
            usesFolderFragment = true;
            FragmentManager manager = getChildFragmentManager();
            // After a configuration change the child manager restores the previous FoldersFragment
            // by tag. Looking it up first avoids adding a duplicate.
            foldersFragment = (FoldersFragment) manager.findFragmentByTag("FoldersFragment");
            if (foldersFragment == null) {
                FragmentTransaction trans = manager.beginTransaction();
                foldersFragment = new FoldersFragment();
                trans.replace(R.id.ng_recs_folders_fragment, foldersFragment, "FoldersFragment");
                trans.commit();
            }
        } else {
            usesFolderFragment = false;
        }

        Intent intent = getActivity().getIntent();
        // The second argument is true only when there is no folder pane and no folder id was
        // passed in.
        adapter = new RecordingsAdapter(activity, !usesFolderFragment && !intent.hasExtra("folder_id"));
        list.setAdapter(adapter);

        if (intent != null && intent.hasExtra("program_id")) {
            focusRecordingProgramId = intent.getLongExtra("program_id", 0);
        }

        // This must run before the extras are removed below, because the folder is read from the
        // intent or from icicle.
        Folder selection = RecordingsFragment.getSelectFolder(icicle, intent, true);
        if (intent != null) {
            // The extras are consumed once so that later recreations don't jump back to the same
            // program or folder.
            intent.removeExtra("program_id");
            intent.removeExtra("folder_id");
        }

        if (icicle != null) {
            int top = icicle.getInt("firstVisible");
            int thatTop = icicle.getInt("selectedTop");
            // A saved position is applied only if it fits the adapter's current item count, which
            // may be smaller after recreation.
            if (top >= 0 && top < adapter.getCount()) {
                list.setSelectionFromTop(top, thatTop);
            }
            String incomingFilter = icicle.getString("filterString");
            if (incomingFilter != null)
                filterString = incomingFilter;

            // Defaults to hiding the quota bar when the key is missing.
            adapter.hideQuotaBar = icicle.getBoolean("hideQuotaKey", true);
        }

        header.setVisibility(View.VISIBLE);

        if (!usesFolderFragment) {
            folderSelected(selection, false);
        } else {
            foldersFragment.setSelectFolder(selection);
        }

        // Parent navigation is skipped when starting in a non-zero folder type. After a restore,
        // the saved flag is used instead.
        skipParents = selection.getFolderType() != 0 &&
                (icicle == null || icicle.getBoolean("skip_parents"));
        folderSetAtOnCreateView = true;
        AppUtility.setActionBarTitle(this, R.string.tab_recordings);
        if (!CredentialManager.getInstance(activity).isBasicUser()) {
            // Quota is not requested for basic users.
            PrivirelApplication.getInstance().getQuotaProvider().updateQuota();
        }

        recsFilter = (EditText) header.findViewById(R.id.recs_filter_text);
        recsFilter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if ((null != filterString) && (filterString.length() > 0)) {
                        // A tap that ends on the right-hand compound drawable, index 2 in the
                        // order left, top, right, bottom, clears the filter text. It only applies
                        // while a filter is set.
                        if (motionEvent.getX() >= (recsFilter.getRight() - recsFilter
                                .getCompoundDrawables()[2].getBounds().width())) {
                            recsFilter.setText(null);
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        clearFilter = (IconButton) header.findViewById(R.id.recs_filter_cancel);
        // The clear button is only enabled when the field holds text.
        clearFilter.setEnabled(recsFilter.getText() != null && recsFilter.getText().length() > 0);
        clearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != recsFilter && recsFilter.length() > 0) {
                    hideFilterKeyboard();
                    recsFilter.setText(null);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeChangeTime = System.nanoTime();
        activeChoiceMode = null;
        // Leaving selection mode also collapses any expanded row and resets the select-all state
        // before the checks are cleared.
        adapter.toggleItemExpanded(null);
        adapter.allSelected = false;
        clearListChoices();
        updateModifyMenuItem();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.close();
    }

    @Subscribe
    public void onFolderListUpdatedEvent(FolderListUpdatedEvent event) {
        // When the side pane is present it handles folder list changes, so events are ignored
        // here.
        if (usesFolderFragment) return;
        if (event.type == FolderListUpdatedEvent.UpdateType.Added) {
            adapter.notifyFolderAdded(event.parent, event.newChild);
        } else if (event.type == FolderListUpdatedEvent.UpdateType.Removed) {
            // A true result means the removed folder was the one on screen, so the list moves up
            // to its parent.
            if (adapter.notifyFolderRemoved(event.parent, event.newChild)) {
                adapter.moveToPreviousFolder(false).restore(list);
            }
        } else if (event.type == FolderListUpdatedEvent.UpdateType.Renamed) {
            adapter.notifyFolderRenamed(event.parent, event.newChild);
        }
    }

    @Override
    public void onFolderNameDefined(FolderNameDialog.FolderOperation op, String folderName,
                                    Folder parent) {
        switch (op) {
            case Create: onFolderNameDefinedForCreate(op, folderName, parent); break;
            case Rename: onFolderNameDefinedForRename(op, folderName, parent); break;
            case Move: onFolderNameDefinedForMove(op, folderName, parent); break;
            default: break;
        }
    }

    public void onFolderNameDefinedForMove(FolderNameDialog.FolderOperation op,
                                           String folderName, Folder folder) {
        Utility.Log.v(TAG, "onFolderNameDefinedForMove: op=%s name=%s folder=%s", op, folderName, folder);
        Folder from = getCurrentFolder();
        // Moving into the current folder is a no-op. Selection mode is still ended so the UI
        // leaves it in the same way as after a real move.
        if (Utility.equals(Long.valueOf(from.getId()), Long.valueOf(folder.getId()))) {
            Utility.Log.v(TAG, "onFolderNameDefinedForMove: trying to move to original folder. Skipping.");

            if (activeChoiceMode != null) {
                activeChoiceMode.finish();
            }

            return;
        }

        // Both the selected and the unselected recordings are handed over before finish() clears
        // the list checks.
        handleMoveSelectedRecordings(from, folder, this.getSelectedRecordings(), this.getUnselectedRecordings());

        if (activeChoiceMode != null) {
            activeChoiceMode.finish();
        }

        // The source folder is set as requestedSelection after finish(), so it is in place when
        // the adapter next reloads.
        adapter.requestedSelection = from;
    }

    @Override
    public void onFolderSelected(Folder folder) {
        // The pane may report a selection after this fragment is detached. Acting on it then would
        // touch views that no longer exist.
        if (!isAdded()) return;

        folderSelected(folder, false);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        Utility.Log.v(TAG, "onItemCheckedStateChanged: pos=%d, id=%d, checked=%b", position, id, checked);

        setSelectItemVisibility();
        // The play, delete and move actions are hidden in recycle-bin and duplicate folders.
        // Visibility is only updated while at least one item is checked.
        if (list.getCheckedItemCount() != 0) {
            playSelectedItems.setVisible(!adapter.isCurrentRecycleBinFolder() && !adapter.isCurrentDuplicatesFolder());
            deleteSelectedItems.setVisible(!adapter.isCurrentRecycleBinFolder() &&
                    !adapter.isCurrentDuplicatesFolder());
            moveSelectedItems.setVisible(!adapter.isCurrentRecycleBinFolder() &&
                    !adapter.isCurrentDuplicatesFolder());
        }

        // Only view type 0 rows, the recordings, can be checked. Any other row that gets checked
        // is immediately unchecked.
        if (adapter.getItemViewType(position) == 0) {
            // The holder is only available for rows currently on screen, so checks on off-screen
            // rows leave selectedRecordingIds unchanged.
            if (position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()) {
                View v = list.getChildAt(position - list.getFirstVisiblePosition());
                if (null != v && v.getTag() instanceof RecordingItemHolder) {
                    RecordingItemHolder h = (RecordingItemHolder) v.getTag();
                    if (null != h) {
                        Recording r = h.data.getRecording();
                        // Ongoing recordings cannot be selected. The check is undone without
                        // updating selectedRecordingIds.
                        if (r.getState() == Recording.RecordingState.ongoing) {
                            if (checked)
                                list.setItemChecked(position, false);
                            return;
                        }

                        h.setChecked(checked);
                        // The program id is cast to int to use it as the SparseArray key. Ids
                        // above Integer.MAX_VALUE would wrap, so two different recordings could
                        // share a key.
                        int i = (int) r.getProgramId();
                        // Guarded both ways so that repeated callbacks for the same row neither
                        // duplicate nor remove an entry twice.
                        if (checked && null == selectedRecordingIds.get(i)) {
                            selectedRecordingIds.append(i, h.data.getRecording());
                        } else if (!checked && null != selectedRecordingIds.get(i)) {
                            selectedRecordingIds.remove(i);
                        }
                    }
                }
            }

            adapter.notifyDataSetChanged();
        } else {
            if (checked)
                list.setItemChecked(position, false);
        }
    }

    @Override
    public void onItemClick(AdapterView adView, View view, int position, long id) {
        // Rows hold their own click handler in the view tag. Clicking a row without one does
        // nothing.
        Object t = view.getTag();
        if (t instanceof View.OnClickListener) {
            ((View.OnClickListener) t).onClick(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.recs_new_folder:
                handleCreateFolder();
                break;
            case R.id.recs_protect_folder:
                handleFolderProtectionChange(true);
                break;
            case R.id.recs_unprotect_folder:
                handleFolderProtectionChange(false);
                break;
            case R.id.recs_remove_folder:
                handleRemoveFolder();
                break;
            case R.id.recs_modify_recs:
                startSelectionMode();
                break;
            case R.id.menu_sort:
                handleSortButton();
                break;
            case R.id.recs_add_wildcard:
                handleAddWildcard();
                break;
            default:
                ret = false;
        }

        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every listener attached in onResume is detached here so a paused fragment gets no
        // scroll, back, pane, text, WLAN or cast callbacks.
        list.setOnScrollListener(null);
        setOnBackPressListener(false);
        if (foldersFragment != null) {
            foldersFragment.setListener(null);
        }
        if (recsFilter != null)
            recsFilter.removeTextChangedListener(this);

        PrivirelApplication.getInstance().getWlanStatusManager().removeListener(adapter);
        CastConnectionManager.getInstance().removeSessionListener(this);

        // The up arrow in the action bar is only reset when this fragment is the one the user
        // sees.
        if (this.getUserVisibleHint()) {
            BaseActivity ba = (BaseActivity) getActivity();
            ba.displayHomeAsUp(false);
        }
        adapter.unregisterDataSetObserver(listDataObserver);
    }

    @Override
    public void onPinActionComplete(Folder incoming) {
        folderSelected(incoming, false);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        descCutApproximator.reset();
        setOnBackPressListener(true);
        if (foldersFragment != null) {
            foldersFragment.setListener(this);
        }
        list.setOnScrollListener(adapter);
        adapter.resume();

        Folder current = adapter.getCurrentFolder();
        // The folder is reloaded on every resume except the first one after onCreateView, which
        // has already set it.
        if (!folderSetAtOnCreateView && current != null) {
            adapter.setFolder(current);
        }

        folderSetAtOnCreateView = false;

        PrivirelApplication.getInstance().getWlanStatusManager().addListener(adapter);
        CastConnectionManager.getInstance().addSessionListener(this);

        if (recsFilter != null) {
            // Remove the filter text change listener so that it won't
            // fire when the saved filter string is applied.
            if (null != filterString && filterString.length() > 0) {
                recsFilter.removeTextChangedListener(this);
                Utility.Log.v(TAG, "onResume: set filter string: %s", filterString);
                recsFilter.setText(filterString);
                recsFilter.clearFocus();
            }
            recsFilter.addTextChangedListener(this);
        }

        if ((adapter != null) && adapter.isCurrentSearchFolder()) {
            /* Trigger a search with the current query. */
            SearchActivity searchActivity = (SearchActivity) getActivity();
            filterString = null;
            searchQueryChanged(searchActivity.getSearchQuery());
        } else {
            PrivirelAnalytics.INSTANCE.logScreenView("recordings-view");
            PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Recordings);
        }

        // A new observer is created on each resume to match the unregister in onPause.
        listDataObserver = new RecordingListDataObserver();
        adapter.registerDataSetObserver(listDataObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int firstVisible = 0, thatTop = 0;
        // The scroll position is saved only when rows exist. onCreateView reads 0 for missing
        // keys.
        if (this.list != null && list.getChildCount() > 0 && list.getChildAt(0) != null) {
            firstVisible = this.list.getFirstVisiblePosition();
            thatTop = this.list.getChildAt(0).getTop();
            outState.putInt("firstVisible", firstVisible);
            outState.putInt("selectedTop", thatTop);
        }

        Folder currentFolder = getCurrentFolder();
        if (currentFolder != null) {
            outState.putInt("folderType", currentFolder.getFolderType());
            outState.putLong("folderId", currentFolder.getId());
        }

        if (null != filterString && filterString.length() > 0) {
            outState.putString("filterString", filterString);
        }

        if (adapter != null) {
            // The adapter's current hide state is saved so the restore keeps the quota bar as it
            // was.
            outState.putBoolean("hideQuotaKey", adapter.shouldListHideQuotaBar());
            outState.putInt("firstRecordingPosition", adapter.getFirstRecordingPosition());
        }
        outState.putBoolean("skip_parents", skipParents);
    }

    @Override
    public void onSortChanged(RestAPI.RecordingsSortBy newMode){
        // After the manager-wide sort mode changes, the folder is reloaded so the list uses the
        // new order.
        PrivirelApplication.getInstance().getRecordingsManager().getSortByManager().setSortMode(newMode);
        adapter.setFolder(getCurrentFolder());
    }

    @Override
    public void onSortChanged(RestAPI.WildcardsSortBy newMode) {
        PrivirelApplication.getInstance().getWildcardManager().getSortByManager().setSortMode(newMode);
        adapter.setFolder(getCurrentFolder());
    }
}
