package com.welvofen.privirel.ng.ui.recordings;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.ChromecastListener$SessionStatus;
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
import com.welvofen.privirel.ng.ui.TextCutApproximator;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ng.ui.timer.TimerAdapterListener;
import com.welvofen.privirel.ng.ui.timer.TimerItem;
import com.welvofen.privirel.ng.ui.timer.TimerItemHolder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.Quota;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;
import privirel.ui.ScrollPosition;

public class RecordingsFragment extends Fragment implements AbsListView.MultiChoiceModeListener,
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
                                                            ChromecastListener$SessionStatus {
    private static final String TAG;

    /**
     * Each stack entry keeps its own scroll position, so going back to a folder can restore where
     * the user was.
     */
    private static class FolderStackItem {
        private final Folder folder;
        private final ScrollPosition scrollPos;

        public FolderStackItem(Folder folder)
        {
            this.folder     = folder;
            this.scrollPos  = new ScrollPosition();
        }
    }

    private static final class RecordingItem extends BaseRecordingItem {
        private boolean expanded;

        private String singleLineTitle;
        private String singleLineDescription;

        public RecordingItem(Recording rec)
        {
            super(rec);
            expanded = false;
            singleLineTitle         = null;
            singleLineDescription   = null;
        }

        /**
         * Each element is cast to Recording, so a list holding anything else throws
         * ClassCastException.
         */
        public static List createItems(List recordings)
        {
            List<RecordingItem> items = new ArrayList<>();
            for(Object item: recordings)
                items.add(new RecordingItem((Recording) item));
            return items;
        }

        @Override
        public String getName()
        {
            return getRecording().getName();
        }

        public boolean isExpanded()
        {
            return expanded;
        }

        public void toggleExpanded()
        {
            expanded = !expanded;
        }

    }

    private static final class WildcardItem extends BaseRecordingItem {
        private WildcardRule rule;

        public WildcardItem(WildcardRule rule)
        {
            // No recording is attached. The name and data come from the wildcard rule instead.
            super(null);
            this.rule = rule;
        }

        /**
         * Each element is cast to WildcardRule, so a list holding anything else throws
         * ClassCastException.
         */
        public static List createItems(List rules)
        {
            List<WildcardItem> items = new ArrayList<>();
            for(Object item: rules)
                items.add(new WildcardItem((WildcardRule) item));
            return items;
        }

        @Override
        public String getName() {
            return rule.getWildcard();
        }

        public WildcardRule getRule()
        {
            return rule;
        }
    }

    private TextCutApproximator descCutApproximator = new TextCutApproximator();
    private int direction;
    private boolean showHeader = true;
    private int prev;
    private int prevVisibleItem;
    private int animDuration;
    private View header;
    private int headerY = 0;
    private EditText recsFilter;

    private String filterString = "";

    private ListView list;
    private RecordingsAdapter adapter;

    private class RecordingsAdapter extends LoadingAdapter implements Runnable,
                             RecordingsManager.FolderListener,
                             TimerAdapterListener,
                             WlanStatusManager.WlanStatusListener,
                             QuotaProvider.QuotaListener
    {
        private Context context;
        private boolean showQuota = true;
        private boolean loading = false;

        private TodayChecker todayChecker = new TodayChecker();
        private Folder requestedSelection = null;
        private boolean closed = false;
        private boolean hideQuotaBar = true;
        private final boolean showFolders;

        private RecordingsManager recsMngr;
        private FlatRecordingsManager allRecsMngr;
        private WildcardManager wildcardMngr;
        private FlatRecordingsManager timersMngr;
        private SearchRecordingsManager searchMngr;
        private ExpiringRecordingsManager expiringMngr;
        private RecycleBinManager recycleBinMngr;
        private RecordingsOfTypeManager moviesMngr;
        private RecordingsOfTypeManager seriesMngr;
        private DuplicateManager duplicateMngr;

        private List recordings;
        private List timers;
        private List wildcards;

        private List subFolders;
        private List filteredSubFolders;
        private Stack folderStack;
        private RecordingDataListener recordingDataListener;

        public final Recording getRecordingByPosition(final int pos)
        {
            return ((RecordingItem) recordings.get(getIndexInRecordings(pos))).getRecording();
        }

        public int getRecordingsCount()
        {
            return recordings.size();
        }

        @Override
        public int getViewTypeCount()
        {
            // This must stay above the largest type returned by getItemViewType (8), or the list's
            // view recycling fails for the higher types.
            return 9;
        }

        @Override
        public int getItemViewType(int pos)
        {
            // Branch order decides which row wins. The header takes row 0 except in the recycle
            // bin, expiring and duplicates folders. The quota row follows it at row 1, or takes
            // row 0 when there is no header. The recycle bin and duplicates descriptions can only
            // claim row 0 because the header is left out in those folders.
            if (showHeader && pos == 0 && !isCurrentRecycleBinFolder() && !isCurrentExpiringFolder() && !isCurrentDuplicatesFolder()) {
                return 4; // header
            } else if (showQuota && ((showHeader && pos == 1) || (!showHeader && pos == 0)) && !isCurrentTimersFolder()) {
                return 5; // quota
            } else if (loading && pos == getCount() - 1) {
                return 2; // progress
            } else if (getIndexInFolders(pos) < filteredSubFolders.size()) {
                return 3; // folder
            } else if (isCurrentTimersFolder()) {
                return 1; // timer
            } else if (isCurrentWildcardFolder()) {
                return 6; // wildcard rule
            } else if (pos == 0 && isCurrentRecycleBinFolder()) {
                return 7; // recycle bin description
            } else if (pos == 0 && isCurrentDuplicatesFolder()) {
                return 8; // duplicates description
            } else {
                return 0; // recording
            }
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent)
        {
            final int viewType = getItemViewType(pos);

            switch (viewType) {
                case 3:   v = getFolderView             (pos, v, parent);   break;
                case 1:   v = TimerItemHolder.getTimerView(context,
                                                           v,
                                                           parent,
                                                           (TimerItem) timers.get(pos - 1),
                                                           this,
                                                           descCutApproximator,
                                                           RecordingsFragment.this.getChildFragmentManager());
                                                       break;
                case 6:   v = getWildcardView          (pos, v, parent);   break;
                case 4:   v = getHeaderView           (v);                break;
                case 2:   v = getProgressView           (v, parent);        break;
                case 5:   v = getQuotaView     (v, parent);                 break;
                case 7:   v = getRecycleBinDescriptionView (v, parent);  break;
                case 8:   v = getDuplicateRecordingDescriptionView (v, parent);  break;
                case 0: {
                    if (isCurrentSearchFolder()) v = getSearchView          (pos, v, parent);
                    else if (isCurrentExpiringFolder()) v = getExpiringRecordingView        (pos, v, parent);
                    else if (isCurrentRecycleBinFolder()) v = getRecycledRecordingView        (pos, v, parent);
                    else if (isCurrentDuplicatesFolder()) v = getDuplicateRecordingView        (pos, v, parent);
                    else v = getRecordingView           (pos, v, parent); break;
                }
                default:
                    break;
            }
            return v;
        }

        /**
         * Each special folder reports its own manager's state. Any other folder falls back to the
         * folder-based recordings manager.
         */
        public boolean hasLoadedAllRecordings()
        {
            if (isCurrentSearchFolder()) {
                return searchMngr.hasLoadedAllData();
            } else if (isCurrentExpiringFolder()) {
                return expiringMngr.hasLoadedAllData();
            } else if (isCurrentRecycleBinFolder()) {
                return recycleBinMngr.hasLoadedAllData();
            } else if (isCurrentMoviesFolder()) {
                return moviesMngr.hasLoadedAllData();
            } else if (isCurrentSeriesFolder()) {
                return seriesMngr.hasLoadedAllData();
            } else if (isCurrentDuplicatesFolder()) {
                return duplicateMngr.hasLoadedAllData();
            } else {
                return recsMngr.hasLoadedAllRecordings(getCurrentFolder());
            }
        }

        public final boolean isQuotaVisibleForCurrentFolder()
        {
            return showQuota;
        }

        @Override
        protected void loadMoreData()
        {
            // This local shadows the field. It only records whether this call started a load, and
            // the field is set via setLoading below.
            boolean loading = false;
            // Only one load runs at a time. While the field is set, repeated scroll callbacks do
            // nothing.
            if (!this.loading) {
                if (isCurrentTimersFolder()) {
                    if (timersMngr.loadMore(filterString)) {
                        Utility.Log.v(TAG, "loadMoreData: begun loading more timers");
                        loading = true;
                    }
                } else if (isCurrentNewestFolder()) {
                    if (allRecsMngr.loadMore(filterString)) {
                        loading = true;
                        Utility.Log.v(TAG, "loadMoreData: begun loading more all recs");
                    }
                } else if (isCurrentWildcardFolder()) {
                    if (wildcardMngr.loadMore(filterString)) {
                        loading = true;
                        Utility.Log.v(TAG, "loadMoreData: begun loading wildcards");
                    }
                } else if (isCurrentSearchFolder()) {
                    if (searchMngr.loadMore(filterString)) {
                        loading = true;
                        Utility.Log.v(TAG, "loadMoreData: begun loading more search results");
                    }
                } else if (isCurrentExpiringFolder()) {
                    if (expiringMngr.loadMore(filterString)) {
                        loading = true;
                        Utility.Log.v(TAG, "loadMoreData: begun loading more expiring recordings");
                    }
                } else if (isCurrentRecycleBinFolder()) {
                    if (recycleBinMngr.loadMore(filterString)) {
                        loading = true;
                        Utility.Log.v(TAG, "loadMoreData: begun loading more recycle bin recordings");
                    }
                } else if (isCurrentMoviesFolder()) {
                    if (moviesMngr.loadMore(filterString)) {
                        loading = true;
                        Utility.Log.v(TAG, "loadMoreData: begun loading more movie recordings");
                    }
                } else if (isCurrentSeriesFolder()) {
                    if (seriesMngr.loadMore(filterString)) {
                        loading = true;
                        Utility.Log.v(TAG, "loadMoreData: begun loading more series recordings");
                    }
                } else if (isCurrentDuplicatesFolder()) {
                    if (duplicateMngr.loadMore(filterString)) {
                        loading = true;
                        Utility.Log.v(TAG, "loadMoreData: begun loading more duplicate recordings");
                    }
                } else if (!this.loading && !hasLoadedAllRecordings()) {
                    Utility.Log.v(TAG, "loadMoreData: load more recs");
                    loading = recsMngr.loadMoreRecordings(getCurrentFolder(),
                                                          filterString,
                                                          recordingDataListener);
                }
            }
            if (loading) {
                setLoading(true);
                notifyDataSetChanged();
                // Posts this adapter's run() to the list with a 1 ms delay, so it runs after the
                // current layout pass.
                list.postDelayed(this, 1L);
            }
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            // Refreshes the "today" reference on every data change, so day-relative labels stay
            // current after midnight.
            todayChecker.updateToday();
        }

        public void notifyFolderAdded(Folder parent, Folder folder)
        {
            if (showFolders) {
                // The change is applied only while the parent folder is the one on screen.
                // Otherwise it is picked up when that folder is next loaded.
                if (isCurrentFolder(parent)) {
                    recsMngr.addSubFolder(parent.getId(), folder);
                    RecordingsFragment.this.adapter.setFolder(parent, false);
                }
            }
        }

        public boolean notifyFolderRemoved(Folder folder, Folder parent)
        {
            if (showFolders) {
                if (isCurrentFolder(parent)) {
                    recsMngr.removeFolder(parent.getId(), folder.getId());
                    return true;
                }
            }
            return false;
        }

        public void notifyFolderRenamed(Folder src, Folder target)
        {
            if (showFolders) {
                recsMngr.renameFolder(src, target);
            }
        }

        public boolean hasParentFolder()
        {
            return folderStack.size() > 1;
        }

        /**
         * Precondition: hasParentFolder() is true. Two items are popped, so a stack with fewer
         * than two entries throws EmptyStackException.
         */
        public ScrollPosition moveToPreviousFolder(boolean refresh)
        {
            // Pop the current folder, then the one below it, which setFolder makes current again.
            Folder prevFolder = ((FolderStackItem) folderStack.pop()).folder;
            Utility.Log.v(TAG, "moveToPreviousFolder: move back to %s", folderStack.peek());

            final FolderStackItem folderStackItem = ((FolderStackItem) folderStack.pop());
            final Folder currentFolder = folderStackItem.folder;
            // setFolder pushes the folder back onto the stack. The scroll position saved with the
            // popped item is returned so the caller can restore where the user was.
            setFolder(currentFolder, prevFolder, refresh);
            return folderStackItem.scrollPos;
        }

        public void refreshSubFolders()
        {
            Folder folder = getCurrentFolder();
            // Both lists are rebuilt from scratch with the same entries. Filtering is applied
            // afterwards by the caller.
            subFolders.clear();
            filteredSubFolders.clear();

            // The predefined entries appear only in the root folder, in this fixed order, ahead of
            // the real subfolders. Each is given a negative id.
            if (DataTools.isRootFolder(folder)) {
                final Folder rulesFilter = Folder.createPredefinedFolder(-4);
                rulesFilter.setName(getString(R.string.recs_rules_name));
                subFolders.add(rulesFilter);
                filteredSubFolders.add(rulesFilter);

                final Folder recycleBinFilter = Folder.createPredefinedFolder(-7);
                recycleBinFilter.setName(getString(R.string.recs_recycle_bin_name));
                subFolders.add(recycleBinFilter);
                filteredSubFolders.add(recycleBinFilter);

                final Folder duplicatesFilter = Folder.createPredefinedFolder(-10);
                duplicatesFilter.setName(getString(R.string.recs_remove_duplicates_name));
                subFolders.add(duplicatesFilter);
                filteredSubFolders.add(duplicatesFilter);

                final Folder timersFilter = Folder.createPredefinedFolder(-1);
                timersFilter.setName(getString(R.string.recs_timers_name));
                subFolders.add(timersFilter);
                filteredSubFolders.add(timersFilter);

                final Folder newestFilter = Folder.createPredefinedFolder(-2);
                newestFilter.setName(getString(R.string.newest_folder_name));
                subFolders.add(newestFilter);
                filteredSubFolders.add(newestFilter);

                final Folder expiringFilter = Folder.createPredefinedFolder(-5);
                expiringFilter.setName(getString(R.string.recs_expiring_name));
                subFolders.add(expiringFilter);
                filteredSubFolders.add(expiringFilter);

                final Folder moviesFilter = Folder.createPredefinedFolder(-8);
                moviesFilter.setName(getString(R.string.movies_folder_name));
                subFolders.add(moviesFilter);
                filteredSubFolders.add(moviesFilter);

                final Folder seriesFilter = Folder.createPredefinedFolder(-9);
                seriesFilter.setName(getString(R.string.series_folder_name));
                subFolders.add(seriesFilter);
                filteredSubFolders.add(seriesFilter);
            }
            // A null folder leaves only whatever predefined entries were added above.
            if (folder != null && folder.getSubFolderCount() > 0) {
                subFolders.addAll(Arrays.asList(folder.getSubFolders()));
                filteredSubFolders.addAll(Arrays.asList(folder.getSubFolders()));
            }
        }

        @Override
        public void onFolderChanged(Folder folder)
        {
            // Manager callbacks can still arrive after the adapter is closed. They are dropped so
            // views are not rebuilt for a fragment that is gone.
            if (closed) {
                return;
            }
            Utility.Log.v(TAG, "onFolderChanged: folder: %s", folder.getId());

            // Replace the top of the folder stack with the changed folder.
            if (!isCurrentFolder(folder)) {
                final Folder parentFolder = getCurrentFolder();
                if (parentFolder != null && recsMngr.isSubFolderOf(folder, parentFolder)) {
                    folder = folder.getSubFolder(parentFolder.getId());
                }
                else {
                    folder = null;
                }
                if (folder == null) {
                    if (requestedSelection != null) {
                        final Folder selectedFolder = requestedSelection;
                        requestedSelection = null;
                        setFolder(selectedFolder);
                    }
                    return;
                }
            }
            requestedSelection = null;

            // Replaces the top entry rather than pushing, so stack depth (and hasParentFolder) is
            // unchanged. The stack must not be empty here.
            folderStack.pop();
            folderStack.push(new FolderStackItem(folder));

            refreshSubFolders();

            if (filterString != null && filterString.length() > 0) {
                filterSubFolders();
            }
            handleInitializeRecordings(folder);
            printFolderStack();
            notifyDataSetChanged();
        }

        public final void removeRecording(final long programId)
        {
            // Only the first recording with a matching program id is removed.
            for (int i = 0; i < recordings.size(); ++i) {
                if (((RecordingItem) recordings.get(i)).getRecording().getProgramId() == programId) {
                    recordings.remove(i);
                    break;
                }
            }
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        public void onTimerAction(TimerChangedEvent.Action action, long id, WildcardRule rule)
        {
            if (closed) return;

            boolean updateNeeded = false;
            if (action == TimerChangedEvent.Action.REMOVED && timers != null) {
                updateNeeded = removeTimerItem(id);
                if (rule != null) {
                    // removeWildcardItem is called before the ||, so it always runs even when a
                    // timer was already removed.
                    updateNeeded = removeWildcardItem(rule.getId()) || updateNeeded;
                }
            } else if (action == TimerChangedEvent.Action.WILDCARD_REMOVED) {
                timersMngr.update(filterString);
                if (rule != null) {
                    updateNeeded = removeWildcardItem(rule.getId());
                }
            } else if (action == TimerChangedEvent.Action.WILDCARD_UPDATED) {
                wildcardMngr.update(filterString);
            } else if (action == TimerChangedEvent.Action.WILDCARD_ADDED) {
                // The rule is appended locally and shown at once, before wildcardMngr.update
                // delivers the refreshed list.
                if (wildcards != null && rule != null) {
                    timersMngr.update(filterString);
                    final WildcardItem item = new WildcardItem(rule);
                    wildcards.add(item);
                    notifyDataSetChanged();
                    wildcardMngr.update(filterString);
                }
            }
            if (updateNeeded) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void quotaUpdated(Quota quota)
        {
            notifyDataSetChanged();
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
        {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // This is the top pixel of the first visible child, or -1 when the list has no
            // children.
            final int itemScrolled = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : -1;
            // When the first visible index changes, the child top jumps. The baseline is rebased
            // using the current direction so delta stays a small step.
            if (firstVisibleItem != prevVisibleItem) { // Switched index
                prev = itemScrolled - direction;
            }
            prevVisibleItem = firstVisibleItem;

            int delta = itemScrolled - prev;

            if (delta < 0) {
                // direction is a running trend clamped to -5..5. Negative means content moving up
                // (header hiding), positive means moving down.
                direction = Math.max(direction - 1, -5);
            } else if (delta > 0) {
                direction = Math.min(direction + 1, 5);
            }

            headerY += delta;

            prev = itemScrolled;
            // Keeps the header between fully hidden (-height) and fully shown (0). For example,
            // with height 120 and headerY at -50, a delta of -90 clamps to -120.
            headerY = Math.min(Math.max(-header.getMeasuredHeight(), headerY), 0);
            header.setY(headerY);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            super.onScrollStateChanged(view, scrollState);
            // The quota bar stays visible once the user has scrolled at all.
            hideQuotaBar = false;
            if (recsFilter == null) return;

            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Hide keyboard if scrolled
                hideFilterKeyboard();
                recsFilter.clearFocus();
            }
            // When the list cannot scroll either way, the header is forced fully visible so it
            // cannot stay hidden over short content.
            if (!list.canScrollVertically(1) && !list.canScrollVertically(-1)) {
                headerY = 0;
                header.setY(headerY);
            }
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                // A fling shortens the snap animation that follows at idle. It is reset to 250 ms
                // after that snap.
                animDuration = 100;
            }

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                float currentY = header.getY();
                int currentVisItem = view.getFirstVisiblePosition();
                int headerHeight = -header.getMeasuredHeight();
                // The snap rule, with height 120 (so headerHeight is -120): the header is shown if
                // headerY > -24, if the list is at the top, or if it was last moving down while
                // headerY > -96.
                if(headerY > .2*headerHeight || currentVisItem == 0  ||
                   (direction > 0  && (headerY > .8*headerHeight)))    {
                    ObjectAnimator animY = ObjectAnimator.ofFloat(header, "Y", currentY, 0f);
                    animY.setDuration(animDuration);
                    animY.setInterpolator(new DecelerateInterpolator());
                    animY.start();
                    headerY = 0;
                } else if(direction < 0  || (headerY <= .8*headerHeight)){
                    ObjectAnimator animY = ObjectAnimator.ofFloat(header, "Y", currentY, headerHeight);
                    animY.setDuration(animDuration);
                    animY.setInterpolator(new AccelerateInterpolator());
                    animY.start();
                    headerY = headerHeight;
                }
                animDuration = 250;
                // Scroll tracking is reset after each snap, so the next gesture starts from a
                // neutral direction with a fresh baseline.
                prev = 0;
                prevVisibleItem = -1;
                direction = 0;
            }
        }
    }

}
