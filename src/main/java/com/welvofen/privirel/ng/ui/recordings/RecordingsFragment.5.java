package com.welvofen.privirel.ng.ui.recordings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.ChromecastListener$SessionStatus;
import com.welvofen.privirel.ng.model.AbstractPagedDataManager;
import com.welvofen.privirel.ng.model.DuplicateManager;
import com.welvofen.privirel.ng.model.ExpiringRecordingsManager;
import com.welvofen.privirel.ng.model.FlatRecordingsManager;
import com.welvofen.privirel.ng.model.QuotaProvider;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.model.RecordingsOfTypeManager;
import com.welvofen.privirel.ng.model.RecycleBinManager;
import com.welvofen.privirel.ng.model.SearchRecordingsManager;
import com.welvofen.privirel.ng.model.TodayChecker;
import com.welvofen.privirel.ng.model.WildcardManager;
import com.welvofen.privirel.ng.model.WlanStatusManager;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.ui.LoadingAdapter;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ng.ui.timer.TimerAdapterListener;
import com.welvofen.privirel.ng.ui.timer.TimerItem;
import com.welvofen.privirel.ui.PrivirelApplication;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import privirel.model.Utility;
import privirel.ng.data.Folder;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;
import privirel.ui.ScrollPosition;

public class RecordingsFragment extends Fragment implements AbsListView.MultiChoiceModeListener,
        OnBackPressedListener, PinDialog.PinDialogListener, View.OnClickListener, FolderSelectedListener,
        AdapterView.OnItemClickListener, RecordingsSortPopup.SortPopupListener,
        TextWatcher, SearchFragment.SearchQueryListener, DetailsPane.RecordingListener, FolderNameDialogListener,
        WildcardsSortPopup.SortPopupListener, ChromecastListener$SessionStatus {
    private final static String TAG;

    private boolean showHeader = true;
    private ListView list;
    private RecordingsAdapter adapter;
    private ActionMode activeChoiceMode;
    private TextView noSearchContentView;
    private View rootView;
    private String filterString = "";

    private SparseArray selectedRecordingIds = new SparseArray();
    private int headerHeight = 0;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * One entry per opened folder level, carrying that level's scroll position so it can be
     * restored when going back.
     */
    private static class FolderStackItem {
        private final Folder folder;
        private final ScrollPosition scrollPos;

        public FolderStackItem(Folder folder) {
            this.folder = folder;
            this.scrollPos = new ScrollPosition();
        }
    }

    private static final class RecordingItem extends BaseRecordingItem {
        private boolean expanded = false;
        private String singleLineTitle = null;
        private String singleLineDescription = null;

        public RecordingItem(Recording recording) {
            super(recording);
        }

        public static List createItems(List<Recording> recordings) {
            List items = new ArrayList();
            for (Recording recording : recordings) {
                items.add(new RecordingItem(recording));
            }
            return items;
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
    }

    private static final class WildcardItem extends BaseRecordingItem {
        private WildcardRule rule;

        public WildcardItem(WildcardRule rule) {
            // A wildcard row has no recording. The base class is given null.
            super(null);
            this.rule = rule;
        }

        public static List createItems(List<WildcardRule> rules) {
            List items = new ArrayList();
            for (WildcardRule rule : rules) {
                items.add(new WildcardItem(rule));
            }
            return items;
        }

        @Override
        public String getName() {
            return rule.getWildcard();
        }

        public WildcardRule getRule() {
            return rule;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Unregistering here pairs with the registration in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        final FragmentActivity activity = getActivity();
        // On a configuration change, only the manager cache of the folder being shown is cleared,
        // so it is loaded again for the recreated view. In every case the visible list is emptied
        // and the subscriptions are disposed.
        if (activity.isChangingConfigurations()) {
            if (adapter.isCurrentTimersFolder()) {
                adapter.timers.clear();
                adapter.timersMngr.clear();
            } else if (adapter.isCurrentNewestFolder()) {
                adapter.recordings.clear();
                adapter.allRecsMngr.clear();
            } else if (adapter.isCurrentSearchFolder()) {
                adapter.recordings.clear();
                adapter.searchMngr.clear();
            } else if (adapter.isCurrentWildcardFolder()) {
                adapter.wildcards.clear();
                adapter.wildcardMngr.clear();
            } else if (adapter.isCurrentExpiringFolder()) {
                adapter.recordings.clear();
                adapter.expiringMngr.clear();
            } else if (adapter.isCurrentRecycleBinFolder()) {
                adapter.recordings.clear();
                adapter.recycleBinMngr.clear();
            } else if (adapter.isCurrentMoviesFolder()) {
                adapter.recordings.clear();
                adapter.moviesMngr.clear();
            } else if (adapter.isCurrentSeriesFolder()) {
                adapter.recordings.clear();
                adapter.seriesMngr.clear();
            } else if (adapter.isCurrentDuplicatesFolder()) {
                adapter.recordings.clear();
                adapter.duplicateMngr.clear();
            } else {
                // For ordinary folders the cache is per folder and may not exist. A null manager
                // is skipped.
                Folder folder = getCurrentFolder();
                if (folder != null) {
                    AbstractPagedDataManager mngr = adapter.recsMngr.getCachedFolder(folder);
                    if (mngr != null) {
                        mngr.clear();
                    }
                }
                adapter.recordings.clear();
            }
        }
        adapter.recordings.clear();
        adapter.notifyDataSetChanged();
        disposables.dispose();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Subscribe
    public void onTimerChangedEvent(TimerChangedEvent event) {
        // Events can arrive while no adapter exists yet. They are dropped.
        if (adapter == null) {
            return;
        }

        adapter.onTimerAction(event.action, event.programId, event.rule);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        // Checked positions were saved against the old layout. The shift is the difference between
        // the new and old first recording position. For example, an old first position of 2, a new
        // one of 3 and a checked row at 4 re-check row 5.
        final int previousFirstRecordingPosition = savedInstanceState.getInt("firstRecordingPosition", 0);

        SparseBooleanArray checked = list.getCheckedItemPositions();
        if (checked == null) {
            return;
        }
        // Cloned because clearChoices in the runnable would otherwise empty the array being
        // iterated.
        final SparseBooleanArray checkedClone = checked.clone();

        Runnable clearChoicesRunnable = new Runnable() {
            @Override
            public void run() {
                list.clearChoices();

                final int additionalOffset = adapter.getFirstRecordingPosition() - previousFirstRecordingPosition;

                for (int i = 0; i < checkedClone.size(); i++) {
                    int position = checkedClone.keyAt(i);

                    position += additionalOffset;
                    list.setItemChecked(position, checkedClone.valueAt(i));
                }
            }
        };

        // Re-apply the checked positions, shifted by the change of the first recording position
        if (checkedClone.size() > 0) {
            // Posted so it runs after the ListView has restored its own state and the adapter
            // reports the new first recording position.
            rootView.post(clearChoicesRunnable);
        }
    }

    @Override
    public void readyToCast(boolean ready) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void recordingRemoved(Long recordingId) {
        // Removes the recording from the per-folder cache, from the flat newest cache when that
        // folder is shown, and from the visible list.
        if (adapter == null || recordingId == null) {
            return;
        }

        Folder currentFolder = adapter.getCurrentFolder();
        if (currentFolder != null && adapter.recsMngr != null) {
            adapter.recsMngr.removeRecording(currentFolder, recordingId);
        }

        if (currentFolder != null && currentFolder.isNewestFolder() && adapter.allRecsMngr != null) {
            adapter.allRecsMngr.removeRecording(recordingId);
        }

        adapter.removeRecording(recordingId);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void searchQueryChanged(String query) {
        if (adapter == null) {
            return;
        }
        // Null, empty and unchanged queries leave the current results in place.
        if (query == null) {
            return;
        }
        if (query.isEmpty()) {
            return;
        }

        if (this.filterString != null && this.filterString.equals(query)) {
            // skip searching the phrase we're already showing
            return;
        }

        // Make the "nothing found" text invisible on the new query
        noSearchContentView.setVisibility(View.GONE);

        this.filterString = query;
        // The old results and cache are cleared before the new query is requested, so rows of the
        // previous search are not mixed in.
        adapter.recordings.clear();
        adapter.searchMngr.clear();
        adapter.searchMngr.update(query);
        adapter.notifyDataSetChanged();
    }

    private class RecordingsAdapter extends LoadingAdapter
            implements Runnable, RecordingsManager.FolderListener, TimerAdapterListener,
            WlanStatusManager.WlanStatusListener, QuotaProvider.QuotaListener {
        private boolean showQuota = true;
        private boolean allSelected = false;
        private boolean loading = false;
        private TimerItem expandedTimer = null;
        private RecordingItem expandedRecording = null;
        private Context context;
        private Stack folderStack;
        private List recordings;
        private List subFolders, filteredSubFolders;
        private List wildcards;
        private List timers;
        private LayoutInflater inflater;
        private RecordingsManager recsMngr;
        private FlatRecordingsManager allRecsMngr;
        private FlatRecordingsManager timersMngr;
        private WildcardManager wildcardMngr;
        private SearchRecordingsManager searchMngr;
        private ExpiringRecordingsManager expiringMngr;
        private RecycleBinManager recycleBinMngr;
        private RecordingsOfTypeManager moviesMngr;
        private RecordingsOfTypeManager seriesMngr;
        private DuplicateManager duplicateMngr;
        private RecordingDataListener recordingDataListener;
        private WildcardDataListener wildcardDataListener;
        private TodayChecker todayChecker = new TodayChecker();
        private Folder requestedSelection = null;
        private final boolean showFolders;
        private boolean closed = false;
        private boolean hideQuotaBar = true;
        private FilterOperation filterOperation = null;
        private Handler handler = new Handler();

        public RecordingsAdapter(Context context, boolean showFolders) {
            this.showFolders = showFolders;
            this.context = context;
            PrivirelApplication app = PrivirelApplication.getInstance();

            this.recsMngr = app.getRecordingsManager();
            this.allRecsMngr = app.getAllRecsManager();
            this.wildcardMngr = app.getWildcardManager();
            this.timersMngr = app.getTimersManager();
            this.searchMngr = app.getRecordingsSearchManager();
            this.expiringMngr = app.getExpiringRecordingsManager();
            this.recycleBinMngr = app.getRecycleBinManager();
            this.moviesMngr = app.getMovieTypeRecordingsManager();
            this.seriesMngr = app.getSeriesTypeRecordingsManager();
            this.duplicateMngr = app.getDuplicateManager();
            this.folderStack = new Stack();
            this.recordings = new ArrayList();
            this.subFolders = new ArrayList();
            this.filteredSubFolders = new ArrayList();
            this.inflater = LayoutInflater.from(context);
            // Asks for the next page once the remaining rows fall to half a page. For example, a
            // page size of 50 gives a threshold of 25.
            setLoadMoreThreshold(recsMngr.getRecordingsPageSize() / 2);
            this.recordingDataListener = new RecordingDataListener();
            this.wildcardDataListener = new WildcardDataListener();

            resume();

            // Quota is never shown when folders are hidden.
            if (showFolders == false) {
                showQuota = false;
            }
            PrivirelApplication.getInstance().getQuotaProvider().addListener(this);
        }

        private Folder getParentFolder() {
            // The parent is the entry second from the top of the stack. There is none while the
            // stack holds fewer than two folders.
            return hasParentFolder()? getFolder((FolderStackItem)folderStack.get(folderStack.size() - 2)): null;
        }

        private View getQuotaView(View current, ViewGroup parent) {
            View item = current;
            if (item == null) {
                item = inflater.inflate(R.layout.quota_bar, parent, false);
                item.setTag(new QuotaItemHolder(item));
            }
            final QuotaItemHolder holder = (QuotaItemHolder)item.getTag();
            // The quota bar is only shown at the root folder level. Deeper levels hide the row but
            // keep it in the count.
            if (folderStack != null && folderStack.size() > 1) {
                item.setVisibility(View.GONE);
            } else {
                item.setVisibility(View.VISIBLE);
                holder.update(PrivirelApplication.getInstance().getQuotaProvider().getCachedQuota(), getResources());
            }
            return item;
        }

        private View getHeaderView(View current) {
            View item = current;
            if (item == null) {
                item = new View(context);
                // An empty spacer whose height comes from headerHeight at the time the view is
                // created. Recycled views keep their old height.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
                item.setLayoutParams(params);
            }
            return item;
        }

        private View getDuplicateRecordingDescriptionView(View current, ViewGroup parent) {
            int count = recordings.size();
            int selectedCount = getSelectedRecordings().size();
            View item = current;
            if (item == null) {
                item = inflater.inflate(R.layout.remove_duplicates_header, parent, false);
                item.setTag(new DuplicateHeaderHolder(item));
            }
            ((DuplicateHeaderHolder)item.getTag()).update(count, selectedCount);
            return item;
        }

        private View getRecycleBinDescriptionView(View current, ViewGroup parent) {
            int count = recordings.size();
            // -1 when no selection mode is active
            int selectedCount = activeChoiceMode != null? list.getCheckedItemCount(): -1;
            View item = current;
            if (item == null) {
                item = inflater.inflate(R.layout.recycle_bin_header, parent, false);
                item.setTag(new RecycleBinHeaderHolder(item));
            }
            ((RecycleBinHeaderHolder)item.getTag()).update(count, selectedCount);
            return item;
        }

        private View getFolderView(int position, View current, ViewGroup parent) {
            View item = current;
            if (item == null) {
                item = inflater.inflate(R.layout.ng_recs_folder_item, parent, false);
                item.setTag(new FolderItemHolder(item));
            }
            int index = getIndexInFolders(position);
            ((FolderItemHolder)item.getTag()).
                update((Folder)filteredSubFolders.get(index));
            return item;
        }

        /**
         * Same offsets as getIndexInRecordings, without the folders themselves. With quota and
         * header shown, position 2 is folder index 0.
         */
        private int getIndexInFolders(int position) {
            return position - (showQuota? 1: 0) -
                (showHeader && ! isCurrentRecycleBinFolder() && !isCurrentExpiringFolder() && !isCurrentDuplicatesFolder()? 1: 0);
        }

        /**
         * Maps a list position to an index in recordings by subtracting the rows above it: the
         * filtered folders, the quota row, the spacer header and the description row. The header
         * is not counted in the recycle bin, expiring or duplicates views, and only the recycle
         * bin and duplicates views have a description row. For example, with quota shown, header
         * shown and 2 folders, position 5 maps to 5 - 2 - 1 - 1 = 1.
         */
        private int getIndexInRecordings(int position) {
            return position - filteredSubFolders.size() - (showQuota? 1: 0) -
                    (showHeader && !isCurrentRecycleBinFolder() && !isCurrentExpiringFolder() && !isCurrentDuplicatesFolder()? 1: 0) -
                    (isCurrentRecycleBinFolder() || isCurrentDuplicatesFolder()? 1: 0);
        }

        private View getProgressView(View current, ViewGroup parentView) {
            View item = current;
            if (item == null) {
                item = inflater.inflate(R.layout.ng_recs_progress_item, parentView, false);
            }
            return item;
        }

        private View getRecordingItemView(String caller, int position, View current, ViewGroup parent, int layout, boolean showDetails) {
            View item = current;
            if (item == null) {
                Utility.Log.v(TAG, caller + ": create new");
                item = inflater.inflate(layout, parent, false);
                item.setTag(new RecordingItemHolder(item, parent.getContext()));
            }
            RecordingItemHolder holder = (RecordingItemHolder)item.getTag();
            int index = getIndexInRecordings(position);
            RecordingItem recordingItem = (RecordingItem)recordings.get(index);
            holder.update(position, recordingItem, showDetails);
            holder.setChecked(list.isItemChecked(position));
            holder.playButton.setVisibility(View.VISIBLE);
            return item;
        }

        private View getRecordingView(int position, View current, ViewGroup parent) {
            return getRecordingItemView("getRecordingView", position, current, parent, R.layout.ng_recs_item, false);
        }

        private View getDuplicateRecordingView(int position, View current, ViewGroup parent) {
            return getRecordingItemView("getDuplicateRecordingView", position, current, parent, R.layout.ng_recs_item, true);
        }

        private View getExpiringRecordingView(int position, View current, ViewGroup parent) {
            return getRecordingItemView("getExpiringRecordingView", position, current, parent, R.layout.ng_recs_item, true);
        }

        private View getRecycledRecordingView(int position, View current, ViewGroup parent) {
            View item = getRecordingItemView("getRecycledRecordingView", position, current, parent, R.layout.ng_recs_item, true);
            RecordingItemHolder holder = (RecordingItemHolder)item.getTag();
            holder.playButton.setVisibility(View.GONE);
            return item;
        }

        private View getWildcardView(int position, View current, ViewGroup parent) {
            View item = current;
            if (item == null) {
                Utility.Log.v(TAG, "getWildcardView: create new");
                item = inflater.inflate(R.layout.wildcard_item, parent, false);
                item.setTag(new WildcardItemHolder(item, context, getFragmentManager(), getChildFragmentManager()));
            }

            // Wildcard rows sit below the optional quota row and exactly one more row, so with
            // quota shown position 2 is wildcard index 0.
            int index = position - (showQuota ? 1 : 0) - 1;
            WildcardItemHolder h = (WildcardItemHolder)item.getTag();
            WildcardItem wi = (WildcardItem)wildcards.get(index);
            h.update(wi.getRule());
            return item;
        }

        private View getSearchView(int position, View current, ViewGroup parent) {
            return getRecordingItemView("getSearchView", position, current, parent, R.layout.ng_recs_search_item, false);
        }

        /**
         * Filters the given list in place, dropping items whose name does not contain
         * filterString, ignoring case. A null filter or an empty source changes nothing, including
         * the list's checked state. When everything is selected, the items that remain are added
         * to selectedRecordingIds.
         */
        private synchronized void filterRecordings(String filterString, final List<BaseRecordingItem> source) {
            if (filterString == null || source.isEmpty()) {
                // Nothing to filter
                return;
            }

            if (allSelected) {
                clearListChoices();
            } else {
                list.clearChoices();
            }

            // Walks backwards so that removing an item never shifts an index that has not been
            // visited yet.
            for (int i = source.size() - 1; i >= 0; i--) {
                BaseRecordingItem item = source.get(i);

                if (!item.getName().toLowerCase().contains(filterString.toLowerCase())) {
                    // Doesn't contain the filter string - remove it from the list
                    source.remove(item);
                } else if (allSelected) {
                    // It contains the string, so mark it as selected, if allSelected is true
                    selectedRecordingIds.put((int)item.getRecording().getProgramId(), item.getRecording());
                }
            }
            notifyDataSetChanged();

            // post the "refresh selection" to the end of the queue
            list.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFilteredSelection();
                }
            }, 1);
        }

        private void addRecordings(List<Recording> recordings) {
            // Taken before adding, so it is the list position of the first new row, used to check
            // the new rows when everything is selected.
            final int firstPosition = getCount();

            // When a fresh load starts with everything selected, the old choices are dropped first
            // so stale positions are not kept checked.
            if (this.recordings.size() == 0 && allSelected) {
                clearListChoices();
            }

            int oldSize = this.recordings.size();

            // Add the new recordings
            for (Recording recording : recordings) {
                this.recordings.add(new RecordingItem(recording));

                if (allSelected) {
                    // Add the recording to the selected recordings when everything is selected
                    selectedRecordingIds.put((int)recording.getProgramId(), recording);
                }
            }

            // Rebuilt from the full list before filtering, because filterSubFolders leaves the
            // copy as it is when there is no filter.
            filteredSubFolders = new ArrayList(subFolders);
            filterSubFolders();

            if (!allSelected) {
                refreshFilteredSelection();
            }

            if (allSelected) {
                int newSize = this.recordings.size() - oldSize;
                setItemsChecked(firstPosition, newSize, true);
            }

            updateModifyMenuItem();
        }

        private void handleDuplicatesFolderSelected() {
            recordings = RecordingItem.createItems(duplicateMngr.getCachedData());
            // Selection mode starts on the next frame, only when cached duplicates exist, so the
            // list has rows to check.
            if (!recordings.isEmpty()) {
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        startSelectionMode();
                    }
                });
            }
            duplicateMngr.update(filterString);
        }

        private void handleExpiringFolderSelected() {
            recordings = RecordingItem.createItems(expiringMngr.getCachedData());
            expiringMngr.update(filterString);
        }

        private void handleInitializeRecordings(Folder folder) {
            // A folder without recordings, ongoing ones included, never requests data and just
            // stops the loading indicator.
            if (folder.getRecordingCountIncludingOngoing() <= 0) {
                setLoading(false);
                return;
            }

            // Cached recordings are shown at once, then the manager fetches fresh data through
            // recordingDataListener.
            updateRecordings(recsMngr.getRecordings(folder), true);
            recsMngr.updateRecordings(folder, recordingDataListener, filterString);
        }

        private void handleMoviesFolderSelected() {
            recordings = RecordingItem.createItems(moviesMngr.getCachedData());
            moviesMngr.update(filterString);
        }

        private void handleNewestFolderSelected() {
            recordings = RecordingItem.createItems(allRecsMngr.getCachedData());
            allRecsMngr.update(filterString);
        }

        private void handleRecycleBinFolderSelected() {
            recordings = RecordingItem.createItems(recycleBinMngr.getCachedData());
            recycleBinMngr.update(filterString);
        }

        private void handleSeriesFolderSelected() {
            recordings = RecordingItem.createItems(seriesMngr.getCachedData());

            seriesMngr.update(filterString);
        }

        private void handleTimersFolderSelected() {
            setTimers();

            timersMngr.update(filterString);
        }

        private void handleWildcardFolderSelected() {
            setWildcards();
            wildcardMngr.update(filterString);
        }

        private boolean isCurrentDuplicatesFolder() {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isDuplicatesFolder();
        }

        private Folder getCurrentFolder() {
            // Returns null when no folder is on the stack. The isCurrent checks are then false.
            return folderStack.isEmpty()? null: getFolder((FolderStackItem)folderStack.peek());
        }

        private void filterSubFolders() {
            Utility.Log.v(TAG, "filterSubFolders: called");
            // A null or empty filter keeps every subfolder already in filteredSubFolders.
            if (filterString != null && filterString.length() > 0) {
                filteredSubFolders.clear();
                for (int i = 0; i < subFolders.size(); i++) {
                    Folder subfolder = (Folder) subFolders.get(i);
                    if (subfolder.getName(getContext()).toLowerCase().contains(filterString.toLowerCase())) {
                        Utility.Log.v(TAG, "filterSubFolders: matching: %s", subfolder.getName(getContext()));
                        filteredSubFolders.add(subfolder);
                    } else {
                        Utility.Log.v(TAG, "filterSubFolders: not matching: %s", subfolder.getName(getContext()));
                    }
                }
            }
        }
    }
}
