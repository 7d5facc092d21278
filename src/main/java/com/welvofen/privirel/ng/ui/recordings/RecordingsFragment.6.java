package com.welvofen.privirel.ng.ui.recordings;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.ng.model.DuplicateManager;
import com.welvofen.privirel.ng.model.ExpiringRecordingsManager;
import com.welvofen.privirel.ng.model.FlatRecordingsManager;
import com.welvofen.privirel.ng.model.QuotaProvider;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.model.RecordingsOfTypeManager;
import com.welvofen.privirel.ng.model.RecycleBinManager;
import com.welvofen.privirel.ng.model.SearchRecordingsManager;
import com.welvofen.privirel.ng.model.WildcardManager;
import com.welvofen.privirel.ng.model.WlanStatusManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.LoadingAdapter;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ng.ui.timer.TimerAdapterListener;
import com.welvofen.privirel.ng.ui.timer.TimerItem;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;
import privirel.ui.ScrollPosition;

public class RecordingsFragment extends Fragment implements AbsListView.MultiChoiceModeListener, OnBackPressedListener, PinDialog.PinDialogListener, View.OnClickListener, FolderSelectedListener, AdapterView.OnItemClickListener, RecordingsSortPopup.SortPopupListener, TextWatcher, SearchFragment.SearchQueryListener, DetailsPane.RecordingListener, FolderNameDialogListener, WildcardsSortPopup.SortPopupListener, ChromecastListener.SessionStatus
{
    private static final String TAG;
    private RecordingsAdapter adapter;
    private View header;
    private ListView list;
    private boolean skipParents;
    private boolean usesFolderFragment;
    private Long focusRecordingProgramId = null;
    private boolean showHeader = true;
    private SparseArray selectedRecordingIds = new SparseArray();
    private int headerY = 0;
    private Handler handler = new Handler();

    private static class FolderStackItem
    {
        private final Folder folder;
        private final ScrollPosition scrollPos;

        public FolderStackItem(Folder folder)
        {
            this.folder = folder;
            scrollPos = new ScrollPosition();
        }
    }

    private static final class RecordingItem extends BaseRecordingItem
    {
        private boolean expanded = false;
        private String singleLineTitle = null;
        private String singleLineDescription = null;

        public static List createItems(List list)
        {
            List items = new ArrayList();
            Iterator i = list.iterator();
            while(i.hasNext())
            {
                Recording item = (Recording) i.next();
                items.add(new RecordingItem(item));
            }
            return items;
        }

        public RecordingItem(Recording recording)
        {
            super(recording);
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
            this.expanded = ! expanded;
        }
    }

    private static final class WildcardItem extends BaseRecordingItem
    {
        public static List createItems(List list)
        {
            List items = new ArrayList();
            Iterator i = list.iterator();
            while(i.hasNext())
            {
                WildcardRule item = (WildcardRule) i.next();
                items.add(new WildcardItem(item));
            }
            return items;
        }

        private WildcardRule rule;

        public WildcardItem(WildcardRule rule)
        {
            super(null);
            this.rule = rule;
        }

        @Override
        public String getName()
        {
            return rule.getWildcard();
        }

        public WildcardRule getRule()
        {
            return rule;
        }
    }

    private class RecordingsAdapter extends LoadingAdapter implements Runnable, RecordingsManager.FolderListener, TimerAdapterListener, WlanStatusManager.WlanStatusListener, QuotaProvider.QuotaListener
    {
        private final boolean showFolders;

        private TimerItem expandedTimer = null;
        private RecordingItem expandedRecording = null;
        private Folder requestedSelection = null;
        private boolean closed = false;

        private FilterOperation filterOperation = null;

        private Handler handler = new Handler();

        private List subFolders;
        private List timers;
        private List wildcards;
        private List recordings;
        private List filteredSubFolders;

        private RecordingDataListener recordingDataListener;
        private WildcardDataListener wildcardDataListener;

        private boolean showQuota = true;
        private boolean allSelected = false;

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

        private Stack folderStack;

        private boolean loading = false;

        public void close()
        {
            closed = true;

            // A listener is detached only if it is still this adapter's, so that a manager already
            // reused by another adapter keeps its listener.
            if(timersMngr.getListener() == recordingDataListener) timersMngr.setListener(null, null);
            if(allRecsMngr.getListener() == recordingDataListener) allRecsMngr.setListener(null, null);
            if(wildcardMngr.getListener() == wildcardDataListener) wildcardMngr.setListener(null, null);

            if(searchMngr.getListener() == recordingDataListener) searchMngr.setListener(null, null);
            if(expiringMngr.getListener() == recordingDataListener) expiringMngr.setListener(null, null);
            if(recycleBinMngr.getListener() == recordingDataListener) recycleBinMngr.setListener(null, null);
            if(moviesMngr.getListener() == recordingDataListener) moviesMngr.setListener(null, null);
            if(seriesMngr.getListener() == recordingDataListener) seriesMngr.setListener(null, null);
            if(duplicateMngr.getListener() == recordingDataListener) duplicateMngr.setListener(null, null);

            PrivirelApplication.getInstance().getQuotaProvider().removeListener(this);

            if(null != timers) timers.clear();
            if(null != wildcards) wildcards.clear();
            // Unlike timers and wildcards, these lists are assumed to be non-null here.
            recordings.clear();
            subFolders.clear();
            filteredSubFolders.clear();
            folderStack.clear();
            // A pending filter run is cancelled so it cannot touch the cleared lists after
            // closing.
            handler.removeCallbacks(filterOperation);
            recsMngr.releaseCachedFolderListeners(recordingDataListener);

            notifyDataSetChanged();
        }

        /**
         * Removes the given TimerItem from the timer list
         * @param programId the program id of the removed item
         * @return true if an item was removed
         */
        private boolean removeTimerItem(long programId)
        {
            // The timer list is null until timers are loaded and again after setFolder, so removal
            // can be asked for before any data exists.
            if(null == timers)
            {
                Utility.Log.e(TAG, "removeTimerItem: timers null, tried to remove id: %d", programId);
                return false;
            }
            boolean removed = false;
            for(int i = 0; i < timers.size(); i++)
            {
                TimerItem item = (TimerItem) timers.get(i);
                if(item.getRecording().getProgramId() == programId)
                {
                    timers.remove(i);
                    removed = true;
                    // Only the first matching entry is removed; later duplicates with the same id
                    // stay.
                    break;
                }
            }
            return removed;
        }

        /**
         * Removes the given WildcardItem from the wildcard list
         * @param ruleId the rule id of the removed item
         * @return true if an item was removed
         */
        private boolean removeWildcardItem(long ruleId)
        {
            boolean removed = false;
            // Unlike removeTimerItem, there is no null check; the wildcard list must already be
            // loaded.
            for(int i = 0; i < wildcards.size(); i++)
            {
                WildcardItem item = (WildcardItem) wildcards.get(i);
                if(item.getRule().getId() == ruleId)
                {
                    wildcards.remove(i);
                    removed = true;
                    break;
                }
            }
            return removed;
        }

        /**
         * Starts a delayed operation to filter recordings and folders in the list
         * @param delayMillis the delay before filtering starts
         * @param eraseOldSelection whether the old selection is erased
         * @param forceUpdate whether the filtering is forced
         */
        private void scheduleFiltering(long delayMillis, boolean eraseOldSelection, boolean forceUpdate)
        {
            Utility.Log.v(TAG, "scheduleFiltering: delay: %dms, erasing: %b, force update: %b", delayMillis, eraseOldSelection, forceUpdate);
            // Only a pending operation that was itself forced passes its force flag on; an
            // unforced pending one is simply replaced. This keeps a forced refresh from being lost
            // when a newer, unforced request cancels it before it runs.
            if(filterOperation != null && !forceUpdate && ! filterOperation.operationFinished && (filterOperation.forceUpdate))
            {
                Utility.Log.v(TAG, "scheduleFiltering: previous filterOperation didn't finish, enabling forceUpdate");
                forceUpdate = true;
            }
            // Cancelling before posting leaves at most one pending filter run, so rapid calls such
            // as typing collapse into the last one after its delay.
            handler.removeCallbacks(filterOperation);
            filterOperation = new FilterOperation(eraseOldSelection, forceUpdate);
            handler.postDelayed(filterOperation, delayMillis);
        }

        private  void setFolder(Folder requestedFolder, Folder olderFolder, boolean forceReload)
        {
            Utility.Log.v(TAG, "setFolder: folder=%s type=%d", requestedFolder.getId(), requestedFolder.getFolderType());
            // Once a folder of type 0 is requested, skipParents stays false for the rest of this
            // fragment's life.
            skipParents = skipParents && requestedFolder.getFolderType() != 0;
            // ensure the lists are cleared
            recordings.clear();
            timers = null;
            expandedTimer = null;
            expandedRecording = null;
            subFolders.clear();
            filteredSubFolders.clear();
            allSelected = false;
            setLoading(false);
            headerY = 0;
            header.setY(headerY);

            // Only the root folder (id 0) in folder mode shows the quota. Special folders turn it
            // off again further down.
            showQuota = requestedFolder.getId() == 0 && showFolders;

            if(olderFolder != null && ! requestedFolder.equals(olderFolder))
            {
                focusRecordingProgramId = null;
                // The checkability changes only when moving to a different folder. Folder types -1
                // and -4 are not checkable.
                setCheckability(requestedFolder.getFolderType() != -1 && requestedFolder.getFolderType() != -4);
            }

            // A folder that the manager does not know can mean either that the hierarchy is not
            // loaded yet or that the folder was deleted. In the first case the request is stored
            // for later; in the second the root is shown instead.
            if(recsMngr.getFolder(requestedFolder.getId()) == null && ! Utility.equals(requestedFolder.getId(), Long.valueOf(0)))
            {
                if( ! recsMngr.hasCachedFolders())
                {
                    Utility.Log.v(TAG, "setFolder: wait until RecordingsManager has folders");
                    requestedSelection = requestedFolder;
                }
                else
                {
                    Utility.Log.v(TAG, "setFolder: folder no longer exists -> show root");
                    // The return is needed because the recursive call has already done the whole
                    // update for the root.
                    setFolder(new Folder(0));
                    return;
                }
            }

            if(showFolders)
            {
                if(! isCurrentFolder(requestedFolder))
                {
                    // add the item's parent:
                    if(folderStack.isEmpty() && ! DataTools.isRootFolder(requestedFolder))
                    {
                        if(requestedFolder.getFolderType() != 0)
                        {
                            // special folder, add root to stack, it is also the last parent we back to
                            folderStack.push(new FolderStackItem(new Folder(0)));
                        }
                        else
                        {
                            // If the path is not known, the root hierarchy is reloaded and the
                            // request is kept in requestedSelection. The call returns early so the
                            // folder is not pushed before its parents.
                            if( ! updateFolderStackToSelection(requestedFolder))
                            {
                                // try to update the recsMngr hierarchy
                                recsMngr.getFolder(0, true, this);
                                requestedSelection = requestedFolder;
                                setLoading(true);
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                    // remember to return to the new folder
                    folderStack.push(new FolderStackItem(requestedFolder));
                }

                // special folders never show the quota
                boolean specialFolder = true;
                if(requestedFolder.isTimersFolder())
                {
                    handleTimersFolderSelected();
                }
                else if(requestedFolder.isNewestFolder())
                {
                    handleNewestFolderSelected();
                }
                else if(requestedFolder.isWildcardFolder())
                {
                    handleWildcardFolderSelected();
                }
                else if(requestedFolder.isExpiringFolder())
                {
                    handleExpiringFolderSelected();
                }
                else if(requestedFolder.isRecycleBin())
                {
                    handleRecycleBinFolderSelected();
                }
                else if(requestedFolder.isMoviesFolder())
                {
                    handleMoviesFolderSelected();
                }
                else if(requestedFolder.isSeriesFolder())
                {
                    handleSeriesFolderSelected();
                }
                else if(requestedFolder.isDuplicatesFolder())
                {
                    handleDuplicatesFolderSelected();
                }
                else // show folder contents
                {
                    specialFolder = false;
                    Folder loadedFolder = recsMngr.getFolder(requestedFolder.getId(), forceReload, this);
                    boolean cached = loadedFolder != null;
                    if(cached)
                    {
                        // A cached folder counts as loaded only when its subfolder list is present
                        // or it has no subfolders at all. Otherwise it waits for the listener to
                        // deliver the loaded folder.
                        if(loadedFolder.getSubFolderCount() == 0 || loadedFolder.getSubFolders() != null)
                        {
                            Utility.Log.v(TAG, "setFolder: got cached folder: %s - %s", loadedFolder.getId(), loadedFolder.getName(getContext()));
                            onFolderChanged(loadedFolder);
                            // The loaded instance replaces the requested one so that the menu and
                            // name updates below use the full data.
                            requestedFolder = loadedFolder;
                        }
                        else
                        {
                            cached = false;
                        }
                    }

                    if ( ! cached)
                    {   
                        Utility.Log.v(TAG, "setFolder: wait for subfolders to load");
                        setLoading(true);
                    }
                }
                if(specialFolder)
                {
                    showQuota = false;
                }

                // show up navigation unless at the root folder
                ((BaseActivity) getActivity()).displayHomeAsUp( ! (Utility.equals(requestedFolder.getId(), Long.valueOf(0))
                                                                   && requestedFolder.getFolderType() == 0));
            }
            else
            {
                // Without folders there is no navigation history: the stack only ever holds the
                // current folder.
                folderStack.clear();
                folderStack.push(new FolderStackItem(requestedFolder));
                if(requestedFolder.isTimersFolder())
                {
                    handleTimersFolderSelected();
                }
                else if(requestedFolder.isNewestFolder())
                {
                    handleNewestFolderSelected();
                }
                else if(requestedFolder.isWildcardFolder())
                {
                    handleWildcardFolderSelected();
                }
                else if(requestedFolder.isExpiringFolder())
                {
                    handleExpiringFolderSelected();
                }
                else if(requestedFolder.isRecycleBin())
                {
                    handleRecycleBinFolderSelected();
                }
                else if(requestedFolder.isMoviesFolder())
                {
                    handleMoviesFolderSelected();
                }
                else if(requestedFolder.isSeriesFolder())
                {
                    handleSeriesFolderSelected();
                }
                else if(requestedFolder.isDuplicatesFolder())
                {
                    handleDuplicatesFolderSelected();
                }
                else
                {
                    recsMngr.notifyFolderSelected(requestedFolder);
                    handleInitializeRecordings(requestedFolder);
                }
            }
            updateMenuItems(requestedFolder);
            updateFolderName(requestedFolder);
            header.setVisibility(isCurrentRecycleBinFolder() || isCurrentExpiringFolder() || isCurrentDuplicatesFolder() || ! showHeader ? View.GONE : View.VISIBLE);
            // refresh selection and selected items
            refreshFilteredSelection();
            notifyDataSetChanged();
        }

        private void setFolder(Folder folder, boolean forceReload)
        {
            setFolder(folder, null, forceReload);
        }

        private void setLoading(boolean loading)
        {
            this.loading = loading;
        }

        private boolean isCurrentFolder(Folder folder)
        {
            Folder current = getCurrentFolder();
            // Id and type must both match, since special folders can share an id with a normal
            // folder.
            return current != null && Utility.equals(current.getId(), folder.getId()) && folder.getFolderType() == current.getFolderType();
        }

        private boolean isCurrentTimersFolder()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isTimersFolder();
        }

        private boolean isCurrentNewestFolder()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isNewestFolder();
        }

        private boolean isCurrentRecycleBinFolder()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isRecycleBin();
        }

        private boolean isCurrentMoviesFolder()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isMoviesFolder();
        }

        private boolean isCurrentSeriesFolder()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isSeriesFolder();
        }

        private boolean isCurrentWildcardFolder()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isWildcardFolder();
        }

        private boolean isCurrentExpiringFolder()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isExpiringFolder();
        }

        private boolean isCurrentSearchFolder()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.isSearchFolder();
        }

        private boolean isCurrentFolderUnlocked()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.getFolderType() == 0;
        }


        private void printFolderStack()
        {
            // 2 = verbose log level
            if(Utility.Log.isEnabled(2))
            {
                for(int i = 0; i < folderStack.size(); i++)
                {
                    Folder folder = RecordingsFragment.getFolder((FolderStackItem) folderStack.get(i));
                    Utility.Log.v(TAG, "folderStack@%d: %s - %s", i, folder.getId(), folder.getName(getContext()));
                }
            }
        }

        private void setTimers()
        {
            timers = TimerItem.createItems(timersMngr.getCachedData());
        }

        private void setWildcards()
        {   
            List rules = wildcardMngr.getCachedData();
            Iterator i = rules.iterator();
            while(i.hasNext())
            {
                WildcardRule rule = (WildcardRule) i.next();
                // Each rule's match count is refreshed from the timer manager before the items are
                // built. This changes the cached rule objects in place.
                rule.setMatchCount(TimerManager.getInstance().getWildcardMatches(rule.getId()).size());
            }
            wildcards = WildcardItem.createItems(rules);
        }

        private boolean updateFolderStackToSelection(Folder selection)
        {
            Stack path = recsMngr.getPathToFolder(selection);
            if(path == null)
            {
                Utility.Log.v(TAG, "updateStackToSelection: hierarchy not known");
                return false;
            }
            // The path is popped into the stack, so it is consumed. Its top element ends up at the
            // bottom of the folder stack.
            while( ! path.isEmpty())
            {
                folderStack.push(new FolderStackItem((Folder) path.pop()));
            }
            Utility.Log.v(TAG, "updateStackToSelection: stack size is now %d", folderStack.size());
            return true;
        }

        private void refreshFilteredSelection()
        {
            // refresh the selection
            list.clearChoices();
            if(selectedRecordingIds.size() > 0)
            {
                // Walks backwards because entries not found in the new list are removed from the
                // sparse array during the loop, which would shift later indexes.
                for(int i = selectedRecordingIds.size() - 1; i >= 0; i--)
                {
                    Recording rec = (Recording) selectedRecordingIds.valueAt(i);
                    boolean found = false;
                    for(int o = 0; o < recordings.size(); o++)
                    {
                        RecordingItem item = (RecordingItem) recordings.get(o);
                        if(rec.getProgramId() == item.getRecording().getProgramId())
                        {
                            Utility.Log.v(TAG, "refreshFilteredSelection: selection found from new list: %s, pos: %d", rec.getName(), o);
                            // List position = visible subfolders, plus one header row unless in
                            // the expiring folder, plus the recording index, plus one quota row.
                            // For example, 3 subfolders, header shown and quota shown put
                            // recording 2 at 3 + 1 + 2 + 1 = 7.
                            int offset = adapter.filteredSubFolders.size() + (showHeader && !isCurrentExpiringFolder() ? 1 : 0) + o + (showQuota ? 1 : 0);
                            list.setItemChecked(offset, true);
                            found = true;
                            break;
                        }
                    }
                    if( ! found)
                    {
                        Utility.Log.v(TAG, "refreshFilteredSelection: selection not found: %s", rec.getName());
                        // The sparse array is keyed by the program id cast to int, so the removal
                        // key must use the same cast.
                        selectedRecordingIds.remove((int) rec.getProgramId());
                    }
                }
            }
        }

        private void updateRecordings(List ret, boolean smoothScroll)
        {
            // A null list means loading failed; the current recordings are kept as they are.
            if(ret == null) // error loading data
            {
                Utility.Log.v(TAG, "updateRecordings: null recordings - ignore");
                return;
            }
            else
            {
                Utility.Log.v(TAG, "updateRecordings: num recs: %d", ret.size());
            }

            // A local copy is used so that only the first recording with the focused program id
            // becomes the focus. The field is cleared only once the scroll is actually posted.
            Long tmpFocus = focusRecordingProgramId;
            int oldCount = getCount();
            int oldRecLen = recordings.size();
            int recLen = ret.size();

            recordings.clear();
            int focus = -1;

            RecordingItem focusItem = null;
            for(int i = 0; i < recLen; i++)
            {
                Recording rec = (Recording) ret.get(i);

                RecordingItem item = new RecordingItem(rec);
                recordings.add(item);

                if(null != tmpFocus && rec.getProgramId() == tmpFocus.longValue())
                {
                    focusItem = item;
                    focus = i;

                    tmpFocus = null;
                }
            }

            // In select-all mode only the rows added since the last update are checked: with 10
            // old recordings and 14 new ones, 4 rows starting at the old count become checked.
            if(allSelected)
            {
                int diff = ret.size() - oldRecLen;
                setItemsChecked(oldCount, diff, true);
            }

            if(smoothScroll && focusItem != null)
            {
                focusRecordingProgramId = null;
                final int position;
                if(usesFolderFragment)
                {
                    // With the folder fragment the recording index is used as the list position as
                    // it stands.
                    position = focus;
                }
                else
                {
                    // Without the folder fragment, the rows before the recordings are the
                    // subfolders, the quota row and the header row; the header does not count for
                    // the recycle bin, expiring and duplicates folders.
                    position = focus + filteredSubFolders.size() + (showQuota ? 1 : 0) + (showHeader && ! isCurrentRecycleBinFolder() && ! isCurrentExpiringFolder() && ! isCurrentDuplicatesFolder() ? 1 : 0);
                }
                // The selection is posted so it is applied after the list has laid out the new
                // data.
                list.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        list.setSelection(position);
                    }
                });
            }
        }


        @Override
        public int getCount()
        {
            List data;
            if(isCurrentTimersFolder())
            {
                data = timers;
            }
            else if(isCurrentWildcardFolder())
            {
                data = wildcards;
            }
            else
            {
                data = recordings;
            }
            // The row count adds the visible subfolders, the timer, wildcard or recording rows,
            // one loading row, one quota row and one header row. Because && binds tighter than ||,
            // the header row is always counted in the recycle bin and duplicates folders, even
            // when showHeader is false.
            return (filteredSubFolders.size() + data.size() + (loading ? 1 : 0) + (showQuota ? 1 : 0) + ((showHeader && ! isCurrentExpiringFolder() || isCurrentRecycleBinFolder() || isCurrentDuplicatesFolder()) ? 1 : 0));
        }

        public int getFirstRecordingPosition()
        {
            // This leaves out the loading row, which is counted after the data rows in getCount.
            return filteredSubFolders.size() + (showQuota ? 1 : 0) + ((showHeader && ! isCurrentExpiringFolder()) ? 1 : 0);
        }

        @Override
        public Object getItem(int position)
        {
            // Rows are not exposed as objects; callers work with positions.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

    }
}
