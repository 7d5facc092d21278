package com.welvofen.privirel.ng.ui.recordings;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.ChromecastListener$SessionStatus;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.TextCutApproximator;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ng.ui.timer.WildcardPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.Quota;
import privirel.ng.data.RecycleBinResponse;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;
import privirel.ui.ScrollPosition;

public class RecordingsFragment extends Fragment
		implements AbsListView.MultiChoiceModeListener, OnBackPressedListener, PinDialog.PinDialogListener, View.OnClickListener,
		FolderSelectedListener, AdapterView.OnItemClickListener, RecordingsSortPopup.SortPopupListener,
		TextWatcher, SearchFragment.SearchQueryListener, DetailsPane.RecordingListener, FolderNameDialogListener,
		WildcardsSortPopup.SortPopupListener, ChromecastListener$SessionStatus
{
	private static final String TAG = "RecordingsFragment";

	private RecordingsAdapter adapter;

	private View rootView;
	private ListView list;
	private ActionMode activeChoiceMode;
	private IconButton clearFilter;
	private EditText recsFilter;
	private TextView folderName;
	private View renameButton;
	private int animDuration;
	private int direction;
	private int prev;
	private boolean skipParents;
	private boolean folderSetAtOnCreateView = false;
	private Long focusRecordingProgramId = null;
	private TextCutApproximator descCutApproximator = new TextCutApproximator();
	private boolean usesFolderFragment;
	private TextView noSearchContentView;
	private boolean showHeader = true;
	private int prevVisibleItem;
	private RecordingListDataObserver listDataObserver;
	private String filterString = "";
	private int textSize = 0;
	private SparseArray selectedRecordingIds = new SparseArray();
	private long actionModeChangeTime;
	private FoldersFragment foldersFragment;
	private View header;
	private int headerY = 0;
	private int headerHeight = 0;
	private Handler handler = new Handler();
	private CompositeDisposable disposables = new CompositeDisposable();
	private MenuItem deleteSelectedItems;
	private MenuItem protectFolderItem;
	private MenuItem unprotectFolderItem;
	private MenuItem selectAllItem;
	private MenuItem selectNoneItem;
	private MenuItem playSelectedItems;
	private MenuItem modifyRecordingsItem;
	private MenuItem moveSelectedItems;
	private MenuItem removeFolderItem;
	private MenuItem newFolderItem;
	private MenuItem sortItem;
	private MenuItem addWildcardItem;

	private static class FolderStackItem {
		private final Folder folder;
		private final ScrollPosition scrollPos;

		public FolderStackItem(Folder folder) {
			this.folder = folder;
			this.scrollPos = new ScrollPosition();
		}
	}

	private class RecordingListDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			Quota cachedQuota = PrivirelApplication.getInstance().getQuotaProvider().getCachedQuota();
			if (adapter.isQuotaVisibleForCurrentFolder()
				&& cachedQuota != null
				&& adapter.shouldListHideQuotaBar()
				&& cachedQuota.getPercentageUsed() <= 85)
			{
				// Posted so that the selection is applied after the list has laid out the new
				// data. Position 1 scrolls past the quota row at position 0, hiding the bar while
				// usage is at most 85 percent.
				list.post(new Runnable() {
					public void run() {
						// Checked again because the folder may have changed before the posted
						// runnable runs.
						if (adapter.isQuotaVisibleForCurrentFolder()) {
							list.setSelection(1);
						}
					}
				});
			}
		}
	}

	private void clearListChoices() {
		list.clearChoices();
		selectedRecordingIds.clear();
	}

	private void clearRecycleBin() {
		final RestAPI api = PrivirelApplication.getInstance().getRestAPI();
		final List selectedIds = getSelectedIds();
		final List unselectedIds = getUnselectedIds();
		ConfirmationDialog.ConfirmationDialogListener<Void> diagListener = new ConfirmationDialog.ConfirmationDialogListener<Void>() {
			@Override
			public void onUserConfirmed(Void data) {
				// The dialog can outlive the fragment; once it is detached, neither adapter state
				// nor callbacks should be touched.
				if(!isAdded())
					return;
				determineSelectedIds(unselectedIds, selectedIds)
						.flatMap(pair -> Single.zip(
								Single.just(pair),
								api.deleteRecordingsFromRecycleBin(pair.second),
								(p, d) -> Pair.create(p.second, d)))
						.subscribe(pair -> {
							Utility.Log.d(TAG, "removed " + pair.second);
							removedRecycleBinRecordings(pair.first);
						}, throwable -> {
							Utility.Log.e(TAG, "error removing", throwable);
						});
			}

			@Override
			public void onUserCanceled() {

			}
		};
		// The confirmation dialog appears only when the whole bin would be emptied. Deleting a
		// partial selection runs at once, without asking.
		if (selectedIds == null || (adapter.allSelected && Utility.isEmpty(unselectedIds))) {
			new ConfirmationDialog.Builder(getContext())
					.setTitle(R.string.bin_empty_confirm_title)
					.setText(R.string.bin_empty_confirm_text)
					.setOkButtonText(R.string.bin_empty_confirm_button)
					.setOkButtonBg(R.drawable.action_delete_background)
					.setListener(diagListener)
					.build().show();
		} else {
			diagListener.onUserConfirmed(null);
		}
	}

	private void deleteFolderContents(final Folder folder) {
		Utility.Log.v(TAG, "deleteFolderContents: folder=%s", folder);

		ConfirmationDialog.ConfirmationDialogListener<ActionMode> diagListener = new ConfirmationDialog.ConfirmationDialogListener<ActionMode>() {
			@Override
			public void onUserConfirmed(ActionMode actionMode) {
				PrivirelApplication.getInstance().getRestAPI().deleteFolder(folder.getId(), true)
						.delay(0, TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(() -> {
							adapter.recsMngr.removeAllRecordings(folder);
							if(usesFolderFragment)
								foldersFragment.notifyAllRecordingsRemoved(folder);

							PrivirelApplication.getInstance().getQuotaProvider().updateQuota();
							adapter.setFolder(folder);
						}, throwable -> {});
				// The action mode is finished straight away, not when the delete completes, so the
				// UI leaves selection mode even if the request fails.
				actionMode.finish();
			}

			@Override
			public void onUserCanceled() {

			}
		};

		String s = null;
		int n = folder.getRecordingCountIncludingOngoing();
		if (n > 1) {
			s = getString(R.string.recs_delete_confirm_message_plural, n);
		} else if (n == 1) {
			// With one recording in the folder, its name is taken from the current list selection,
			// so at least one row must be checked here. With zero recordings no dialog is shown
			// and nothing is deleted.
			s = getString(R.string.recs_delete_confirm_message_single, ((Recording) getSelectedRecordings().get(0)).getContentName());
		}
		if (s != null) {
			new ConfirmationDialog.Builder(getActivity())
					.setTitle(R.string.confirm_delete_recordings_title)
					.setText(s)
					.setOkButtonText(R.string.recs_delete_ok_button)
					.setOkButtonBg(R.drawable.action_delete_background)
					.setListener(diagListener)
					.setData(activeChoiceMode)
					.build().show();
		}
	}

	private void deleteRecordings(final List recordings, final Folder folder) {
		if (Utility.isEmpty(recordings)) {
			return;
		}

		ConfirmationDialog.ConfirmationDialogListener<ActionMode> diagListener = new ConfirmationDialog.ConfirmationDialogListener<ActionMode>() {
			@Override
			public void onUserConfirmed(ActionMode actionMode) {
				long[] ids = DataTools.getIds(recordings);
				AppUtility.deleteRecordings(ids, new MoveRecordingOnEvent(ids, folder, null), null, "recordings-view");
				actionMode.finish();
			}

			@Override
			public void onUserCanceled() {

			}
		};
		String text;
		if (recordings.size() > 1) {
			text = getString(R.string.recs_delete_confirm_message_plural, recordings.size());
		} else {
			// Reached only with exactly one recording, because empty lists return early above.
			text = getString(R.string.recs_delete_confirm_message_single, ((Recording) recordings.get(0)).getContentName());
		}
		new ConfirmationDialog.Builder(getActivity())
				.setTitle(R.string.confirm_delete_recordings_title)
				.setText(text)
				.setOkButtonText(R.string.recs_delete_ok_button)
				.setOkButtonBg(R.drawable.action_delete_background)
				.setListener(diagListener)
				.setData(activeChoiceMode)
				.build().show();
	}

	/**
	 * Emits a pair whose first value stays false on both branches shown here. A null id list means
	 * the whole bin is selected and it is emptied.
	 */
	private Single<Pair<Boolean, List>> determineSelectedIds(List unselectedIds, List selectedIds) {
		// Deferred so that adapter.allSelected and the bin's load state are read at subscribe
		// time, after the user confirms, rather than when the dialog opens.
		return Single.defer(() ->
			(adapter.allSelected && !Utility.isEmpty(unselectedIds) && !adapter.recycleBinMngr.hasLoadedAllData())

					? adapter.recycleBinMngr.getTotal()
					.flatMap(total -> _lambda$determineSelectedIds$13((Integer) total))
					.flattenAsObservable(response -> ((RecycleBinResponse) response).getRecordings())
					.map(recording -> ((Recording) recording).getProgramId())
					.filter(id -> _lambda$determineSelectedIds$14(unselectedIds, (Long) id))
					.toList()
					.map(ids -> (Pair<Boolean, List>) _lambda$determineSelectedIds$15(ids))

					: Single.just(
					Pair.create(false,
							(adapter.allSelected && Utility.isEmpty(unselectedIds))
									? null : selectedIds)));
	}

	/**
	 * Returns the recordings of list1 whose program id appears nowhere in list2, keeping list1's
	 * order. This is an O(n·m) comparison.
	 */
	private static List difference(List list1, List list2) {
		List complement = new ArrayList();
		list:
		for (Object o1 : list1) {
			Recording r1 = (Recording)o1;
			long programId = r1.getProgramId();
			for (Object o2 : list2) {
				Recording r2 = (Recording)o2;
				if (r2.getProgramId() == programId) {
					continue list;
				}
			}
			complement.add(r1);
		}
		return complement;
	}

	private void endSelectionMode() {
		if (activeChoiceMode != null) {
			// Choices are cleared before finishing the mode so that callbacks from finish see an
			// empty selection.
			clearListChoices();
			adapter.allSelected = false;
			activeChoiceMode.finish();
		}
	}

	private void folderSelected(Folder folder, boolean enablePinProtection) {
		Utility.Log.v(TAG, "folderSelected: called: %s", folder.getName(getContext()));

		// Re-selecting the current folder does nothing, which also avoids asking for its PIN
		// again.
		if(adapter.isCurrentFolder(folder)) {
			return;
		} else if(enablePinProtection && folder.isPinProtected()) {
			(new PinDialog(getActivity(), RestAPI.PinAction.Check, folder, this)).show();
		} else {
			// The filter is reset only when leaving a real folder, so the first folder set keeps
			// any filter it was given.
			if(recsFilter != null && adapter.getCurrentFolder() != null)
				resetFilter();

			// The current folder's scroll position is saved before switching, so going back can
			// restore it. The new folder always starts at the top.
			adapter.storeScrollPositionForCurrentFolder(list);
			adapter.setFolder(folder);
			list.setSelectionFromTop(0, 0);
		}
	}

	private Folder getCurrentFolder() {
		return adapter != null ? adapter.getCurrentFolder() : null;
	}

	private String getDeleteFolderConfirmationText(Folder folder) {
		int totalRecordingCount = folder.getTotalRecordingCount();
		String confirmationText;
		switch (totalRecordingCount) {
			case 0: confirmationText = getString(R.string.confirm_delete_folder_text, folder.getName(getContext())); break;
			case 1: confirmationText = getString(R.string.confirm_delete_folder_and_single_recording_text, folder.getName(getContext())); break;
			default: confirmationText = getString(R.string.recs_delete_folder_confirm_message, folder.getName(getContext()), totalRecordingCount); break;
		}
		return confirmationText;
	}

	private static Folder getFolder(FolderStackItem item) {
		return item != null ? item.folder : null;
	}

	private Folder getParentFolder() {
		if (usesFolderFragment) {
			Folder currentFolder = adapter.getCurrentFolder();
			// Without the folder fragment the adapter tracks parents itself. With it, the parent
			// is looked up from the recordings manager by id.
			return currentFolder != null ? adapter.recsMngr.getParentFolder(currentFolder.getId()) : null;
		} else {
			return adapter.getParentFolder();
		}
	}

	/**
	 * Resolution order is: a predefined folder type from args, then folderId from args (0 if
	 * absent), then the intent's folder_id extra, then folder 0. Any non-null args always wins
	 * over the intent.
	 */
	public static Folder getSelectFolder(Bundle args, Intent activityStartIntent, boolean removeExtra) {
		Folder folder = null;
		if (args != null) {
			int actualFolderType = args.getInt("folderType", 0);
			if (actualFolderType != 0) {
				folder = Folder.createPredefinedFolder(actualFolderType);
			} else {
				long long1 = args.getLong("folderId", 0L);
				folder = new Folder(long1);
			}
		}
		if (folder == null && activityStartIntent != null && activityStartIntent.hasExtra("folder_id")) {
			folder = new Folder(activityStartIntent.getLongExtra("folder_id", 0L));
		}
		// The extra is removed even when args supplied the folder, so a later call cannot reapply
		// a stale intent folder.
		if (removeExtra && activityStartIntent != null) {
			activityStartIntent.removeExtra("folder_id");
		}
		if (folder == null) {
			folder = new Folder(0L);
		}
		return folder;
	}

	private List getSelectedIds() {
		// Returns null outside selection mode, and callers treat null as "everything". blockingGet
		// does not block here because the source is an in-memory list.
		return activeChoiceMode != null ? Observable.fromIterable(getSelectedRecordings()).map(recording -> ((Recording) recording).getProgramId()).toList().blockingGet() : null;
	}

	private List getSelectedOrUnselectedRecordings(boolean selected) {
		SparseBooleanArray chosen = list.getCheckedItemPositions();

		// Checked positions count every list row, so recording rows start after the sub-folder
		// rows plus one row each for a visible quota bar and a header. Example: 3 sub-folders,
		// quota shown and header shown put the first recording at position 5.
		int folderCount = adapter.filteredSubFolders.size() + (adapter.isQuotaVisibleForCurrentFolder() ? 1 : 0) +
				((showHeader && !adapter.isCurrentExpiringFolder()) || adapter.isCurrentRecycleBinFolder() || adapter.isCurrentDuplicatesFolder() ? 1 : 0);

		List result;
		int curr = folderCount;
		int end = folderCount + adapter.getRecordingsCount();
		result = selected ? new ArrayList<>(list.getCheckedItemCount()) : new ArrayList<>(adapter.getRecordingsCount());
		while (curr < end) {
			// SparseBooleanArray.get returns false for positions never touched, so unchecked rows
			// match when selected is false.
			if (selected == chosen.get(curr)) {
				result.add(adapter.getRecordingByPosition(curr));
			}
			curr++;
		}
		return result;
	}

	private List getSelectedRecordings() {
		return getSelectedOrUnselectedRecordings(true);
	}

	private List getUnselectedIds() {
		return activeChoiceMode != null ? Observable.fromIterable(getUnselectedRecordings()).map(recording -> ((Recording) recording).getProgramId()).toList().blockingGet() : null;
	}

	private List getUnselectedRecordings() {
		return getSelectedOrUnselectedRecordings(false);
	}

	private void handleAddWildcard() {
		WildcardRule wildcard = new WildcardRule();
		wildcard.setWildcard("");
		// A new rule starts active, with an empty pattern and folder id 0.
		wildcard.setFolderId(0L);
		wildcard.setActive(true);
		WildcardPopup popup = WildcardPopup.newInstance(wildcard, true, "recordings-view");
		popup.showDialog(getChildFragmentManager());
	}

	private void handleCreateFolder() {
		FolderNameDialog.newCreateFolderDialog(getCurrentFolder(), null, null).showDialog(getChildFragmentManager());
	}

	private void handleFolderProtectionChange(final boolean protect) {
		final Folder uiFolder = getCurrentFolder();

		PinDialog.PinDialogListener pinDialogListener = new PinDialog.PinDialogListener() {
			@Override
			public void onPinActionComplete(final Folder folder) {
				// Protection status is updated locally after the PIN dialog succeeds. The rest of
				// the listener then re-reads the folder so that the adapter shows the updated
				// copy.
				adapter.recsMngr.changeFolderProtectionStatus(folder.getId(), protect, protect);

				if (usesFolderFragment) {
					foldersFragment.notifyFolderProtectionChanged(folder);
				}
				adapter.notifyDataSetChanged();

				if (adapter.isCurrentFolder(folder)) {
					Folder currFolder = getCurrentFolder();
					Folder updatedFolder = adapter.recsMngr.getFolder(currFolder.getId());
					adapter.setFolder(updatedFolder, true);
				}
			}
		};
		RestAPI.PinAction action = protect ? RestAPI.PinAction.Set : RestAPI.PinAction.Remove;
		(new PinDialog(getActivity(), action, uiFolder, pinDialogListener)).show();
	}

	private void handleMoveSelectedRecordings() {
		// Nothing happens until the adapter and its sub-folder list exist.
		if(adapter != null && adapter.subFolders != null) {
			FolderNameDialog dialog = FolderNameDialog.newMoveFolderDialog(getCurrentFolder(), null);
			dialog.showDialog(getChildFragmentManager());
		}
	}
}
