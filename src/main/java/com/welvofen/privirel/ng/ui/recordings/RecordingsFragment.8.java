package com.welvofen.privirel.ng.ui.recordings;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.ng.model.AbstractPagedDataManager;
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
import com.welvofen.privirel.ng.ui.LoadingAdapter;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ng.ui.timer.TimerAdapterListener;
import com.welvofen.privirel.ui.PrivirelApplication;
import io.reactivex.rxjava3.functions.Action;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import privirel.model.Utility;
import privirel.ng.data.Folder;
import privirel.ng.data.Quota;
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
		ChromecastListener.SessionStatus {
	
	private static final String TAG = RecordingsFragment.class.getSimpleName();

	// whether the recordings and folders are both in the same fragment / list or in their own
	private boolean usesFolderFragment;
	
	private ListView list;
    private RecordingsAdapter adapter;
	private String filterString = "";
	private FoldersFragment foldersFragment;
	private TextView noSearchContentView;

	private class RecordingsAdapter extends LoadingAdapter implements Runnable, RecordingsManager.FolderListener,
			TimerAdapterListener, WlanStatusManager.WlanStatusListener, QuotaProvider.QuotaListener {

		private class FilterOperation implements Runnable {
			private boolean operationFinished;
			private boolean erasing;
			private boolean forceUpdate;
			
			public FilterOperation(boolean erasing, boolean forceUpdate) {
				super();
				this.erasing = erasing;
				this.forceUpdate = forceUpdate;
			}
			
			@Override
			public void run() {
				
				// Marked finished before any work so the runnable reports done even if a later
				// step throws; choices are cleared because filtered rows shift positions and old
				// checked indexes would point at other items.
				operationFinished = true;
				list.clearChoices();
				
				if (TextUtils.isEmpty(filterString) && !hasParentFolder()) {
					// show quota bar when in the root folder. (Note: the bar has other requirements
					// too to be shown).
					if (getCurrentFolder() != null &&
							getCurrentFolder().getFolderType() == 0 &&
							!usesFolderFragment)
						showQuota = true;
				}
				else
					showQuota = false;
					
				// recordings list shows subfolders
				if (!usesFolderFragment) {
					// if filter string given, filter the folders as well, by default show all
					if (!TextUtils.isEmpty(filterString)) {
						Utility.Log.v(TAG, "FilterOperation: filter folders: %s", filterString);
						filterSubFolders();
					}
					else {
						Utility.Log.v(TAG, "FilterOperation: display all folders");
						refreshSubFolders();
					}
				}
				
				// Local filtering is only possible once the manager holds every item; erasing
				// characters or a forced update may need items the previous narrower filter never
				// fetched, so those cases always go to the remote branch.
				if (isCurrentWildcardFolder() && wildcardMngr.hasLoadedAllData() &&
                        !erasing && !forceUpdate) {
					Utility.Log.v(TAG, "FilterOperation: do local wildcard filtering");
					adapter.filterRecordings(filterString, wildcards);
				}
				else if (!isCurrentTimersFolder() && adapter.hasLoadedAllRecordings() &&
                        !erasing && !forceUpdate) {
					Utility.Log.v(TAG, "FilterOperation: do local rec filtering");
					adapter.filterRecordings(filterString, recordings);
				}
				else if (isCurrentTimersFolder() && timersMngr.hasLoadedAllData() &&
                        !erasing && !forceUpdate) {
					Utility.Log.v(TAG, "FilterOperation: do local timer filtering");
					adapter.filterRecordings(filterString, timers);
				}
				else if (!loading) {
					// need to get lots of new stuff with the newly given filters
                    allSelected = false;
					Utility.Log.v(TAG, "FilterOperation: do remote filtering");
					
					if (isCurrentTimersFolder()) {
						timers.clear();
						timersMngr.clear();
					}
					else if (isCurrentNewestFolder()) {
						recordings.clear();
						allRecsMngr.clear();
					}
					else if (isCurrentWildcardFolder()) {
						wildcards.clear();
						wildcardMngr.clear();
					}
					else if (isCurrentExpiringFolder()) {
						recordings.clear();
						expiringMngr.clear();
					}
					else if (isCurrentRecycleBinFolder()) {
						recordings.clear();
						recycleBinMngr.clear();
					}
					else if (isCurrentMoviesFolder()) {
						recordings.clear();
						moviesMngr.clear();
					}
					else if (isCurrentSeriesFolder()) {
						recordings.clear();
						seriesMngr.clear();
					}
					else if (isCurrentDuplicatesFolder()) {
						recordings.clear();
						duplicateMngr.clear();
					}
					else {
						Folder folder = getCurrentFolder();
						if (folder != null) {
							// also clear the cached version, as we are reloading it
							AbstractPagedDataManager mng = adapter.recsMngr.getCachedFolder(folder);
							if (mng != null)
								mng.clear();
						}
						
						recordings.clear();
					}
					
					adapter.loadMoreData();
				}
				else {
					Utility.Log.v(TAG, "FilterOperation: already loading");
				}
				
				notifyDataSetChanged();
			}
		}

		private class RecordingDataListener implements AbstractPagedDataManager.DataChangedListener<Folder> {

			@Override
			public void onDataAdded(Folder folder, List list) {
				// Callbacks can arrive after the fragment closed; resume() resets closed and
				// re-points the managers' listeners, so ignoring them here avoids touching views
				// of a detached fragment.
				if (closed)
					return;

				Utility.Log.v(TAG, "RecordingDataListener: onDataAdded");
				// Managers report for their own folder; data for a folder that is no longer
				// current is dropped so a slow response cannot overwrite what the user now sees.
				if (isCurrentFolder(folder)) {
					setLoading(false);
					if (folder.isTimersFolder())
						setTimers();
					else
						addRecordings(list);

					// duplicates are always shown in selection mode
					if (folder.isDuplicatesFolder())
						startSelectionMode();

					notifyDataSetChanged();
				}
			}

			@Override
			public void onDataUpdated(Folder folder) {
				if (closed)
					return;

				Utility.Log.v(TAG, "RecordingDataListener: onDataUpdated");
				if (isCurrentFolder(folder)) {
					setLoading(false);
					if (folder.isTimersFolder())
						setTimers();
					else if (folder.isNewestFolder())
						updateRecordings(allRecsMngr.getCachedData(), true);
					else if (folder.isSearchFolder())
						updateRecordings(searchMngr.getCachedData(), true);
					else if (folder.isExpiringFolder())
						updateRecordings(expiringMngr.getCachedData(), true);
					else if (folder.isRecycleBin())
						updateRecordings(recycleBinMngr.getCachedData(), true);
					else if (folder.isMoviesFolder())
						updateRecordings(moviesMngr.getCachedData(), true);
					else if (folder.isSeriesFolder())
						updateRecordings(seriesMngr.getCachedData(), true);
					else if (folder.isDuplicatesFolder()) {
						updateRecordings(duplicateMngr.getCachedData(), true);
						startSelectionMode();
					}
					else
						updateRecordings(recsMngr.getRecordings(folder), true);

					updateModifyMenuItem();
					notifyDataSetChanged();
				}
			}

			@Override
			public void onNoMoreData(Folder folder) {
				if (closed)
					return;

				Utility.Log.v(TAG, "RecordingDataListener: onNoMoreData");
				if (isCurrentFolder(folder)) {
					setLoading(false);
					notifyDataSetChanged();
					// The empty-results view is shown only when paging has ended with nothing
					// found, not on an intermediate empty page.
					if (isCurrentSearchFolder() && recordings.size() == 0)
						noSearchContentView.setVisibility(View.VISIBLE);
				}
			}
		}

		private class WildcardDataListener implements AbstractPagedDataManager.DataChangedListener<Folder> {

			private void updateMatchCount(Folder folder) {
				if (isCurrentFolder(folder)) {
					setLoading(false);
					setWildcards();
					Utility.Log.v(TAG, "updateMatchCount: size: %d", wildcards.size());
					updateModifyMenuItem();
					notifyDataSetChanged();
				}
			}

			@Override
			public void onDataAdded(Folder folder, List list) {
				if (closed)
					return;

				Utility.Log.v(TAG, "WildcardDataListener: onDataAdded");
				updateMatchCount(folder);
			}

			@Override
			public void onDataUpdated(Folder folder) {
				if (closed)
					return;

				Utility.Log.v(TAG, "WildcardDataListener: onDataUpdated");
				updateMatchCount(folder);
			}

			@Override
			public void onNoMoreData(Folder folder) {
				if (closed)
					return;

				Utility.Log.v(TAG, "WildcardDataListener: onNoMoreData");
				if (isCurrentFolder(folder)) {
					setLoading(false);
					notifyDataSetChanged();
				}
			}
		}
		
		private RecordingsManager recsMngr;
		private FlatRecordingsManager allRecsMngr;  // shows newest recs. folder contents don't matter
		private WildcardManager wildcardMngr;
		private FlatRecordingsManager timersMngr;
		private SearchRecordingsManager searchMngr;
		private ExpiringRecordingsManager expiringMngr;
		private RecycleBinManager recycleBinMngr;
		private RecordingsOfTypeManager moviesMngr;  // all movies
        private RecordingsOfTypeManager seriesMngr;  // all series
		private DuplicateManager duplicateMngr;   // duplicates helper
		private List recordings;
        private List wildcards;
        private List timers;
		private Stack folderStack;
	    private boolean showQuota = true;
	    private boolean allSelected = false;
	    private boolean loading = false;
	    private RecordingItem expandedRecording = null;   // recording that's expanded in the recs list (if any)
	    private boolean closed = false;
		
		private RecordingDataListener recordingDataListener;
		private WildcardDataListener wildcardDataListener;
	    
		private boolean hideQuotaBar = true;
		
		public void resume() {
			closed = false;
            // update AbstractPagedDataManager listeners so they point to this Fragment again
            timersMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(-1));
            allRecsMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(-2));
			wildcardMngr.setListener(wildcardDataListener, Folder.createPredefinedFolder(-4));
			searchMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(-3));
            expiringMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(-5));
            recycleBinMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(-7));
			moviesMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(-8));
            seriesMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(-9));
			duplicateMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(-10));
		}
		
		public void run() {
			adapter.notifyDataSetChanged();
		}

        public void setFolder(Folder folder) {
            setFolder(folder,true);
        }

		public boolean shouldListHideQuotaBar() {
			return hideQuotaBar;
		}

		public void storeScrollPositionForCurrentFolder(ListView list) {
			if (!folderStack.isEmpty())
				((FolderStackItem) folderStack.peek()).scrollPos.read(list);
		}

        public void toggleItemExpanded(RecordingItem rec) {

            // collapse any previously expanded item
            if (rec != this.expandedRecording && this.expandedRecording != null &&
                    this.expandedRecording.isExpanded()) {
                this.expandedRecording.toggleExpanded();
                this.expandedRecording = null;
            }

            // now toggle the wanted one
            if (rec != null) {
                rec.toggleExpanded();
                if (rec.isExpanded())
                    this.expandedRecording = rec;
            }

            notifyDataSetChanged();
        }

        /**
         * Matches by program id and changes only the first matching item per id. Null arguments
         * are ignored.
         */
        public void updateRecordingFolders(long[] recordingIds, long newFolder) {

            if (recordingIds == null || recordings == null)
                return;

            // Nested loop costs ids × recordings; e.g. moving 10 of 500 listed recordings can take
            // up to 5000 comparisons.
            for (long id: recordingIds) {
                for (RecordingItem item: (List<RecordingItem>) recordings) {
                    Recording currRecording = item.getRecording();
                    if (currRecording != null && currRecording.getProgramId() == id) {
                        // recs manager does not care about duplicate folders recordings are moved to,
                        // so no need to notify it about folder id change.. just change it here
                        currRecording.setFolderId(newFolder);
                        break;
                    }
                }
            }
        }

        @Override
        public void wlanStatusChanged(boolean status) {
            notifyDataSetChanged();
        }
	}

	private static class FolderStackItem {
		private final Folder folder;
		private final ScrollPosition scrollPos;

		public FolderStackItem(Folder folder) {
			super();
			this.folder = folder;
			this.scrollPos = new ScrollPosition();
		}
	}

	private class RecordingListDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();

			// Care is needed to show quota in right place at right time.
			// This method does quota scroll hide thing when it makes sense.
			if (adapter.isQuotaVisibleForCurrentFolder()) {
                Quota quota = PrivirelApplication.getInstance().getQuotaProvider().
                        getCachedQuota();
                // The bar is scrolled away only below 85 % usage, e.g. at 90 % it stays in view as
                // a warning. The post runs after the list has laid out the new data, otherwise
                // setSelection would act on stale rows.
                if (quota != null && adapter.shouldListHideQuotaBar() &&
                        quota.getPercentageUsed() <= 85) {
					list.post(new Runnable() {
						@Override
						public void run() {
                            // check again because folder may have changed, which could
                            // prevent hiding the bar
							if (adapter.isQuotaVisibleForCurrentFolder())
								list.setSelection(1);
						}
					});
				}
			}
		}
	}

	private class MoveRecordingOnEvent implements Action {
        private final long[] recordingIds;
		private final Folder from;
		private final Folder to;

        public MoveRecordingOnEvent(long[] recordingIds, Folder from, Folder to) {
            super();
            this.recordingIds = recordingIds;
			this.from = from;
			this.to = to;
		}
		
		private void update(long id) {
			// A null destination means the recordings were deleted rather than moved.
			if (to == null) {
				// deletion
				adapter.recsMngr.removeRecording(from, id);
			}
			else {
				// moving
				adapter.recsMngr.moveRecording(id, from, to);
			}

			// In NEWEST, SEARCH and EXPIRING folders a moved recording stays listed;
			// deleted recordings are removed from every folder.
			if ((to == null) ||
					(!adapter.isCurrentNewestFolder() &&
							!adapter.isCurrentSearchFolder() &&
							!adapter.isCurrentExpiringFolder())) {
				adapter.removeRecording(id);
			}

            adapter.notifyDataSetChanged();

			if (usesFolderFragment)
				foldersFragment.notifyRecordingMoved(from, to);
		}
		
		public void run() {
			
			// The action may run after the fragment was detached; without this check adapter and
			// list access would act on a fragment with no views.
			if (!isAdded()) {
				return;
			}

            // Null ids still end selection mode and refresh quota and folders below.
            if (this.recordingIds != null) {
                for (long id: this.recordingIds) {
                    update(id);
                }
            }

            // Selection ends after every move or delete since the selected items may no longer be
            // listed.
            adapter.allSelected = false;
            endSelectionMode();
			
			// Moving or deleting can change used space, so the quota is re-requested.
			PrivirelApplication.getInstance().getQuotaProvider().updateQuota();
			
			// recordings list shows subfolders
			if (!usesFolderFragment && !adapter.isCurrentSearchFolder())
				PrivirelApplication.getInstance().getRecordingsManager().updateFolderHierarchy(adapter);
			else if (!usesFolderFragment ||
					(!adapter.isCurrentNewestFolder() && !adapter.isCurrentExpiringFolder())) {
				
				// Search results keep moved recordings listed, so their folder ids are patched
				// locally instead of reloading the search.
				if (adapter.isCurrentSearchFolder() && this.recordingIds != null && to != null) {
					// if moved a rec in search results folder, the rec's folder id changes
                    adapter.updateRecordingFolders(this.recordingIds, to.getId());
				}
				else if (usesFolderFragment) {
					// the current folder might not have the correct number of recordings so
					// get the latest, updated version of it from the RecordingsManager
					Folder current = adapter.getCurrentFolder();
					if (current != null) {
						// A folder that no longer exists in the manager leaves the current folder
						// unchanged.
						Folder refreshed = adapter.recsMngr.getFolder(current.getId());
						if (refreshed != null) {
							adapter.setFolder(refreshed);
						}
					}
				}
			}
			else
				PrivirelApplication.getInstance().getRecordingsManager().updateFolderHierarchy(foldersFragment);

			// duplicate folder contents always need refreshing
			if (adapter.isCurrentDuplicatesFolder())
				adapter.handleDuplicatesFolderSelected();
		}
	}

    private static final class RecordingItem extends BaseRecordingItem {
        private boolean expanded = false;
        private String singleLineTitle = null;
        private String singleLineDescription = null;

        public RecordingItem(Recording recording) {
            super(recording);
        }

        /**
         * Wraps each recording without copying; the list must contain only Recording objects or
         * the cast fails at runtime.
         */
        public static List createItems(List recordings) {
            List items = new ArrayList();

            for (Recording rec: ((List<Recording>) recordings))
                items.add(new RecordingItem(rec));

            return items;
        }

        @Override
        public String getName() {
            // Assumes the wrapped recording is not null.
            return getRecording().getName();
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void toggleExpanded() {
            expanded = !expanded;
        }
    }
}
