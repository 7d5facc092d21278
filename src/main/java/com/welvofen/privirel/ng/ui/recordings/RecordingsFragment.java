/*
 * Runs the recordings screen: a ListView fed by the inner RecordingsAdapter, which mixes a spacer
 * for the floating filter header, a quota bar, subfolder rows, recording, timer or wildcard rows,
 * banner rows for the recycle bin and duplicates views, and a trailing loading row. Folder
 * navigation is a stack of FolderStackItem entries kept by the adapter, and each folder's data
 * comes from app-wide paged managers whose listeners the adapter attaches in resume() and detaches
 * in close(). A multi-choice action mode collects checked rows, and its menu actions turn them
 * into REST calls to delete, move, play, restore or purge recordings; the MoveRecordingOnEvent
 * callback then updates the managers and the list. Text typed in the filter field is debounced
 * into a FilterOperation that filters the loaded rows in place or clears the managers and reloads
 * from the server. Folder create, rename and remove results travel as EventBus events, which the
 * fragment receives only between onStart and onStop.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.cast.ChromecastListener.SessionStatus;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AbstractPagedDataManager;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.DuplicateManager;
import com.welvofen.privirel.ng.model.ExpiringRecordingsManager;
import com.welvofen.privirel.ng.model.FlatRecordingsManager;
import com.welvofen.privirel.ng.model.QuotaProvider;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.model.RecordingsOfTypeManager;
import com.welvofen.privirel.ng.model.RecycleBinManager;
import com.welvofen.privirel.ng.model.SearchRecordingsManager;
import com.welvofen.privirel.ng.model.SortByManager;
import com.welvofen.privirel.ng.model.TodayChecker;
import com.welvofen.privirel.ng.model.WildcardManager;
import com.welvofen.privirel.ng.model.WlanStatusManager;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.BackPressDelegate;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.CustomTextView;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.LoadingAdapter;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.TextCutApproximator;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ng.ui.search.SearchActivity;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.ng.ui.timer.TimerAdapterListener;
import com.welvofen.privirel.ng.ui.timer.TimerItem;
import com.welvofen.privirel.ng.ui.timer.TimerItemHolder;
import com.welvofen.privirel.ng.ui.timer.WildcardPopup;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.Playlist;
import com.welvofen.privirel.player.RecordingPlayability;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import privirel.model.CredentialManager;
import privirel.model.Mutable;
import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.Quota;
import privirel.ng.data.RecycleBinResponse;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;
import privirel.ui.ScrollPosition;
import retrofit2.HttpException;

/**
 * Fragment that displays main recording user interface screen.
 * That is, folder selection, newest folder, search view and scheduled recordings view.
 *
 * This fragment shows the recordings of a user. If the type of the recordings is
 * specified in the fragment's argument, the fragment shows all recordings of that type.
 * If not, then one with FoldersFragment embedded is created when the layout has room for it.
 *
 * Recordings list screen. It handles multi-select action mode, folder switching, the text filter,
 * the sort popups, playback of selected recordings and restore from the recycle bin, and it acts
 * as the listener for each of these.
 */
public class RecordingsFragment extends Fragment
		implements AbsListView.MultiChoiceModeListener, OnBackPressedListener, PinDialog.PinDialogListener, View.OnClickListener,
		FolderSelectedListener, AdapterView.OnItemClickListener, RecordingsSortPopup.SortPopupListener,
		TextWatcher, SearchFragment.SearchQueryListener, DetailsPane.RecordingListener, FolderNameDialogListener,
		WildcardsSortPopup.SortPopupListener, ChromecastListener.SessionStatus
{
	private static final String TAG = "RecordingsFragment";

	/**
	 * Created in onCreateView and read by nearly every handler, many without a null check, so
	 * those handlers rely on the view having been created first.
	 */
	private RecordingsAdapter adapter;

	private View rootView;
	/**
	 * The list that shows the adapter's rows; its checked positions are the only record of the
	 * visible selection, and selectedRecordingIds mirrors them by program id.
	 */
	private ListView list;
	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null exactly
	 * while multi-select is active; isSelectionModeActive, getSelectedIds and the recycle bin
	 * banner all use that to tell selection mode apart.
	 */
	private ActionMode activeChoiceMode;
	private IconButton clearFilter;
	/**
	 * Stays null in the search layout, because onCreateView returns early before looking it up
	 * there; that is why the code around the filter field checks it for null.
	 */
	private EditText recsFilter;
	private TextView folderName;
	private View renameButton;
	/**
	 * Length in milliseconds of the header snap animation: onScrollStateChanged sets 100 on a
	 * fling and 250 after each idle, so it is 0 until the first idle state.
	 */
	private int animDuration;
	/**
	 * Running scroll trend used by onScroll and the idle snap, clamped to the range -5..5;
	 * negative after upward content movement, positive after downward, reset to 0 when scrolling
	 * stops.
	 */
	private int direction;
	/**
	 * Top of the first visible child at the previous scroll callback, used to work out how many
	 * pixels the content moved since then.
	 */
	private int prev;
	/**
	 * When true, back presses do not walk up the folder stack. onCreateView sets it for a special
	 * folder, setFolder clears it as soon as a plain folder (type 0) is shown, and onBackPressed
	 * clears it when the user has not left the fragment.
	 */
	private boolean skipParents;
	/**
	 * Lets the first onResume skip a second setFolder right after onCreateView has already chosen
	 * the folder; each onResume resets it to false.
	 */
	private boolean folderSetAtOnCreateView = false;
	/**
	 * Program id of a recording to scroll to once it shows up in loaded data. It comes from the
	 * start intent or the last tapped row, and updateRecordings or a folder switch clears it.
	 */
	private Long focusRecordingProgramId = null;
	/**
	 * Shared by every description row so that a cut length learned on one row speeds up the next;
	 * onResume resets it.
	 */
	private TextCutApproximator descCutApproximator = new TextCutApproximator();
	// whether the recordings and folders are both in the same fragment / list or in their own
	private boolean usesFolderFragment;
	/**
	 * Shown by RecordingDataListener.onNoMoreData when a search ends with no rows and hidden again
	 * when a new query starts.
	 */
	private TextView noSearchContentView;
	/**
	 * False only in the search layout, where the filter header is hidden; several row-position
	 * formulas add one spacer row while it is true.
	 */
	private boolean showHeader = true;
	/**
	 * First visible position seen by the previous onScroll call; onScrollStateChanged sets it to
	 * -1 when scrolling stops, so the next scroll treats the first child as new.
	 */
	private int prevVisibleItem;
	/**
	 * A new observer is registered in each onResume and unregistered in onPause, so it listens
	 * only while the fragment is resumed.
	 */
	private RecordingListDataObserver listDataObserver;
	/**
	 * Current filter text. It starts empty and becomes null when cleared, so readers test for both
	 * null and empty.
	 */
	private String filterString = "";
	/**
	 * Length of the filter text just before an edit, stored by beforeTextChanged so
	 * afterTextChanged can tell whether the text grew.
	 */
	private int textSize = 0;
	/**
	 * Selected recordings keyed by program id narrowed to int, with the Recording as value. It
	 * outlives filtering, so refreshFilteredSelection can check rows again when they reappear
	 * after the filter changes.
	 */
	private SparseArray selectedRecordingIds = new SparseArray();
	/**
	 * System.nanoTime of the last action mode start or end; checkSwitcher animates a row's
	 * checkbox switch only within 100 ms of it.
	 */
	private long actionModeChangeTime;
	private FoldersFragment foldersFragment;
	/**
	 * Filter bar that floats over the list; onScroll moves it with setY between fully shown at 0
	 * and fully hidden at minus its measured height.
	 */
	private View header;
	/**
	 * Current vertical offset of the floating header: 0 is fully shown and negative values slide
	 * it up.
	 */
	private int headerY = 0;
	/**
	 * Measured once in onCreateView and used as the height of the blank spacer row that keeps the
	 * first list row below the floating header.
	 */
	private int headerHeight = 0;
	private Handler handler = new Handler();
	/**
	 * Holds the duplicate count subscriptions made by DuplicateHeaderHolder.update; onStop clears
	 * them.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Action mode items; they are looked up in onCreateActionMode and stay null until the first
	 * action mode starts.
	 */
	private MenuItem deleteSelectedItems;
	/**
	 * Options menu items; they are looked up in onCreateOptionsMenu, and updateMenuItems returns
	 * early while they are still null.
	 */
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

    /**
     * One entry of the adapter's navigation stack: a folder plus the scroll position to restore on
     * returning to it. storeScrollPositionForCurrentFolder fills the position before another
     * folder is opened, and moveToPreviousFolder hands it back so the caller can restore it.
     */
    private static class FolderStackItem {
        private final Folder folder;
        private final ScrollPosition scrollPos;

        public FolderStackItem(Folder folder) {
            this.folder = folder;
            this.scrollPos = new ScrollPosition();
        }
    }

    /**
     * After every adapter change, scrolls the quota bar out of view when it is shown, the list is
     * still flagged to hide it and quota use is 85 percent or less. For example, at 60 percent the
     * list is moved to position 1, so the bar sits above the visible area; at 90 percent it stays
     * in view.
     */
    private class RecordingListDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();

            Quota quota = PrivirelApplication.getInstance().getQuotaProvider().getCachedQuota();
            if (adapter.isQuotaVisibleForCurrentFolder() &&
                    quota != null &&
                    adapter.shouldListHideQuotaBar() &&
                    quota.getPercentageUsed() <= 85) {
                // Scroll the quota bar out of view while there is enough space left.
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the posted task runs, because the folder may have
                        // changed between the post and the run, and position 1 is the quota bar
                        // only while it is shown.
                        if (adapter.isQuotaVisibleForCurrentFolder()) {
                            list.setSelection(1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Adapter row for one recording that carries per-row UI state: whether the row is expanded and
     * the cached single-line cuts of its title and description, which singleLineSetText fills once
     * and then reuses.
     */
    private static final class RecordingItem extends BaseRecordingItem {
        private boolean expanded = false;
        private String singleLineTitle = null;
        private String singleLineDescription = null;

        public RecordingItem(Recording recording) {
            super(recording);
        }

        /**
         * Wraps each element in a new collapsed item; every element must be a Recording, because
         * the cast fails otherwise.
         */
        public static List createItems(List recordings) {
            List items = new ArrayList();

            for (Recording rec: ((List<Recording>) recordings))
                items.add(new RecordingItem(rec));

            return items;
        }

        @Override
        public String getName() {
            return getRecording().getName();
        }

        public boolean isExpanded() {
            return expanded;
        }

        /**
         * Flips only this item; RecordingsAdapter.toggleItemExpanded makes sure that at most one
         * row is expanded at a time.
         */
        public void toggleExpanded() {
            expanded = !expanded;
        }
    }

    /**
     * Row for a wildcard rule. The base item gets null where a recording would be, and getName
     * returns the rule's wildcard text, so filterRecordings matches rules by the same name test it
     * uses for recordings.
     */
    private static final class WildcardItem extends BaseRecordingItem {
        private WildcardRule rule;

        public WildcardItem(WildcardRule rule)
        {
            super(null);
            this.rule = rule;
        }

        /**
         * Casts each element to WildcardRule, so the list must hold rules only.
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

    /**
     * Orders recordings by their start time.
     */
    private class RecordingDateComparator implements Comparator<Recording> {
        @Override
        public int compare(Recording first, Recording second) {
            // Uses before and after, so equal start times compare as 0; Collections.sort is
            // stable, so recordings with the same start keep their input order.
            if (first.getStartTime().before(second.getStartTime())) {
                return -1;
            }
            if (first.getStartTime().after(second.getStartTime())) {
                return 1;
            }
            return 0;
        }
    }

	/**
	 * Clears both the list's checked positions and the id map. Clearing only the list would let
	 * refreshFilteredSelection check the old rows again on the next refresh.
	 */
	private void clearListChoices() {
		list.clearChoices();
		selectedRecordingIds.clear();
	}

	/**
	 * Purges recycle bin recordings. The selected and unselected ids are taken now, while the
	 * action mode and its checks still exist. After confirmation, determineSelectedIds works out
	 * the final ids, the delete call is zipped with them, and removedRecycleBinRecordings drops
	 * those ids from the cache, where null means every cached item.
	 */
	private void clearRecycleBin() {
		final RestAPI api = PrivirelApplication.getInstance().getRestAPI();
		final List selectedIds = getSelectedIds();
		final List unselectedIds = getUnselectedIds();
		ConfirmationDialog.ConfirmationDialogListener<Void> diagListener = new ConfirmationDialog.ConfirmationDialogListener<Void>() {
			@Override
			public void onUserConfirmed(Void data) {
				// The dialog can be confirmed after the fragment has been detached, and the
				// callbacks below need the adapter and the fragment's state.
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
		// selectedIds is null outside selection mode, which means the whole bin; that case and
		// "everything selected, nothing excluded" ask for confirmation, while a partial selection
		// is purged at once.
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

	/**
	 * Deletes a folder together with its contents, the true flag asking the REST call to include
	 * them, then removes its recordings from the manager, tells the folder pane, refreshes the
	 * quota and reloads the folder. The dialog text depends on the count including ongoing
	 * recordings: 3 gives the plural text with 3, 1 names the first selected recording, and 0
	 * shows no dialog, so nothing is deleted.
	 */
	private void deleteFolderContents(final Folder folder) {
		Utility.Log.v(TAG, "deleteFolderContents: folder=%s", folder);

		ConfirmationDialog.ConfirmationDialogListener<ActionMode> diagListener = new ConfirmationDialog.ConfirmationDialogListener<ActionMode>() {
			@Override
			public void onUserConfirmed(ActionMode actionMode) {
				PrivirelApplication.getInstance().getRestAPI().deleteFolder(folder.getId(), true)
						.delay(0, TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(() -> {
							// Runs on the main thread because of observeOn, so the adapter and the
							// folder pane can be changed here.
							adapter.recsMngr.removeAllRecordings(folder);
							if(usesFolderFragment)
								foldersFragment.notifyAllRecordingsRemoved(folder);

							PrivirelApplication.getInstance().getQuotaProvider().updateQuota();
							adapter.setFolder(folder);
						}, throwable -> {});
				// The action mode arrives as the dialog data set from activeChoiceMode and is
				// finished right after the request is sent, without waiting for its result.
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

	/**
	 * Asks for confirmation, then deletes by program id through AppUtility.deleteRecordings. The
	 * callback is a MoveRecordingOnEvent with a null target, which it treats as a deletion, so the
	 * recordings leave both the manager and the list. A null or empty list returns before any
	 * dialog; more than one recording uses the plural text, and one uses its content name.
	 */
	private void deleteRecordings(final List recordings, final Folder folder) {
		if (Utility.isEmpty(recordings)) {
			return;
		}

		ConfirmationDialog.ConfirmationDialogListener<ActionMode> diagListener = new ConfirmationDialog.ConfirmationDialogListener<ActionMode>() {
			@Override
			public void onUserConfirmed(ActionMode actionMode) {
				// Ids are taken from the list given when the dialog was opened, so later changes
				// to the selection have no effect.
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
	 * Resolves which recycle bin ids an action applies to; defer makes the test run at
	 * subscription, after the user confirmed. When everything is selected with some rows excluded
	 * and the bin is not fully loaded, the whole bin is fetched in one page and the excluded ids
	 * are dropped. Otherwise it yields null for "everything, no exclusions", meaning the whole
	 * bin, or the given selected ids. The Boolean in the pair is false on every path.
	 */
	private Single<Pair<Boolean, List>> determineSelectedIds(List unselectedIds, List selectedIds) {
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
	 * Fetches the whole recycle bin in one page of the given size.
	 */
	private Single<RecycleBinResponse> _lambda$determineSelectedIds$13(Integer total) {
		// Page offset 0 with the reported total as page size, so a total of 37 asks for the 37
		// items in one request.
		return PrivirelApplication.getInstance().getRestAPI().getRecycleBinRecordings(0, total);
	}

	/**
	 * Keeps the ids the user did not exclude from the selection.
	 */
	private static boolean _lambda$determineSelectedIds$14(List unselectedIds, Long id) {
		return !unselectedIds.contains(id);
	}

	private static Pair<Boolean, List> _lambda$determineSelectedIds$15(Object ids) {
		// Wraps the filtered id list in the same pair shape as the other branch, with false first.
		return Pair.create(false, (List) ids);
	}

	/**
	 * Returns the recordings of list1 whose program id does not occur in list2, in list1 order.
	 * With list1 ids [5, 7, 9] and list2 ids [7], the result holds 5 and 9. Each element is
	 * compared with every element of the other list, and both lists must hold Recording objects.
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

	/**
	 * allSelected is reset before finish() so no later page is added checked; onDestroyActionMode
	 * resets the same state again as the mode closes.
	 */
	private void endSelectionMode() {
		if (activeChoiceMode != null) {
			clearListChoices();
			adapter.allSelected = false;
			activeChoiceMode.finish();
		}
	}

	/**
	 * Opens a folder picked from a row or from the folder pane. The current folder is ignored. A
	 * PIN-protected folder first shows a PinDialog whose success calls onPinActionComplete, which
	 * comes back here without the PIN check. Otherwise the filter is cleared, the old folder's
	 * scroll position is stored and the list jumps to the top of the new folder.
	 */
	private void folderSelected(Folder folder, boolean enablePinProtection) {
		Utility.Log.v(TAG, "folderSelected: called: %s", folder.getName(getContext()));

		if(adapter.isCurrentFolder(folder)) {
			return;
		} else if(enablePinProtection && folder.isPinProtected()) {
			(new PinDialog(getActivity(), RestAPI.PinAction.Check, folder, this)).show();
		} else {
			// The filter is reset only when a folder is already shown, so the first folder chosen
			// in onCreateView keeps the filter restored from saved state.
			if(recsFilter != null && adapter.getCurrentFolder() != null)
				resetFilter();

			adapter.storeScrollPositionForCurrentFolder(list);
			adapter.setFolder(folder);
			list.setSelectionFromTop(0, 0);
		}
	}

	private Folder getCurrentFolder() {
		return adapter != null ? adapter.getCurrentFolder() : null;
	}

	/**
	 * Picks the confirmation text by total recording count: 0 names only the folder, 1 uses the
	 * single recording text, and 4 passes the name and the count 4 to the plural text.
	 */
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

	/**
	 * With the folder pane the adapter's stack holds a single folder, so the parent comes from the
	 * manager's hierarchy; without it the parent is the entry below the top of the stack.
	 */
	private Folder getParentFolder() {
		if (usesFolderFragment) {
			Folder currentFolder = adapter.getCurrentFolder();
			return currentFolder != null ? adapter.recsMngr.getParentFolder(currentFolder.getId()) : null;
		} else {
			return adapter.getParentFolder();
		}
	}

	/**
	 * Builds the folder to open first. Non-null args always decide it: a non-zero "folderType"
	 * gives that predefined folder, otherwise "folderId", defaulting to 0. Only without args is
	 * the intent's "folder_id" used, and root (id 0) is the last fallback. With removeExtra, the
	 * extra is removed so a later recreation does not open it again.
	 */
	public static Folder getSelectFolder(Bundle args, Intent activityStartIntent, boolean removeExtra) {
		Folder folder = null;
		if (args != null) {
			int actualFolderType = args.getInt("folderType", 0);
			if (actualFolderType != 0) {
				folder = Folder.createPredefinedFolder(actualFolderType);
			} else {
				folder = new Folder(args.getLong("folderId", 0L));
			}
		}
		if (folder == null && activityStartIntent != null && activityStartIntent.hasExtra("folder_id")) {
			folder = new Folder(activityStartIntent.getLongExtra("folder_id", 0L));
		}
		if (removeExtra && activityStartIntent != null) {
			activityStartIntent.removeExtra("folder_id");
		}
		if (folder == null) {
			folder = new Folder(0L);
		}
		return folder;
	}

	/**
	 * Program ids of the checked recordings, or null outside selection mode; the recycle bin
	 * actions read null as the whole bin. blockingGet returns at once because the source is an
	 * in-memory list.
	 */
	private List getSelectedIds() {
		return activeChoiceMode != null ? Observable.fromIterable(getSelectedRecordings()).map(recording -> ((Recording) recording).getProgramId()).toList().blockingGet() : null;
	}

	/**
	 * Walks the recording rows only and keeps those whose checked state equals the argument. Rows
	 * come after subfolders, the quota bar and one header or banner row, so with 2 subfolders, no
	 * quota and the header shown, the first recording is at position 3, and 4 recordings span
	 * positions 3 to 6.
	 */
	private List getSelectedOrUnselectedRecordings(boolean selected) {
		SparseBooleanArray chosen = list.getCheckedItemPositions();

		// One extra row for the header spacer, except in the expiring view, or for the banner row
		// in the recycle bin and duplicates views; it must match the adapter's getCount and
		// getIndexInRecordings.
		int folderCount = adapter.filteredSubFolders.size() + (adapter.isQuotaVisibleForCurrentFolder() ? 1 : 0) +
				((showHeader && !adapter.isCurrentExpiringFolder()) || adapter.isCurrentRecycleBinFolder() || adapter.isCurrentDuplicatesFolder() ? 1 : 0);

		List result;
		int curr = folderCount;
		int end = folderCount + adapter.getRecordingsCount();
		// Capacity only: the checked count, or the whole list for unselected recordings.
		result = selected ? new ArrayList<>(list.getCheckedItemCount()) : new ArrayList<>(adapter.getRecordingsCount());
		while (curr < end) {
			// Positions never checked are missing from the array and read as false, so they count
			// as unselected.
			if (selected == chosen.get(curr)) {
				result.add(adapter.getRecordingByPosition(curr));
			}
			curr++;
		}
		return result;
	}

	private List<Recording> getSelectedRecordings() {
		return getSelectedOrUnselectedRecordings(true);
	}

	private List getUnselectedIds() {
		return activeChoiceMode != null ? Observable.fromIterable(getUnselectedRecordings()).map(recording -> ((Recording) recording).getProgramId()).toList().blockingGet() : null;
	}

	private List<Recording> getUnselectedRecordings() {
		return getSelectedOrUnselectedRecordings(false);
	}

	/**
	 * Opens the wildcard editor for a new rule: empty text, folder 0 and active. The true argument
	 * presents it as a new rule, and the result reaches this screen through timer events.
	 */
	private void handleAddWildcard() {
		WildcardRule wildcard = new WildcardRule();
		wildcard.setWildcard("");
		wildcard.setFolderId(0L);
		wildcard.setActive(true);
		WildcardPopup popup = WildcardPopup.newInstance(wildcard, true, "recordings-view");
		popup.showDialog(getChildFragmentManager());
	}

	/**
	 * The new folder goes under the folder now shown; the dialog answers through
	 * onFolderNameDefined with Create.
	 */
	private void handleCreateFolder() {
		FolderNameDialog.newCreateFolderDialog(getCurrentFolder(), null, null).showDialog(getChildFragmentManager());
	}

	/**
	 * Sets or removes a folder's PIN through a PinDialog for the current folder. Once the server
	 * action completes, the manager's copy is updated and the folder pane is told. If the folder
	 * is still shown, it is reloaded from the manager with forceReload, so the rows and menu items
	 * show the new protection state.
	 */
	private void handleFolderProtectionChange(final boolean protect) {
		final Folder uiFolder = getCurrentFolder();

		PinDialog.PinDialogListener pinDialogListener = new PinDialog.PinDialogListener() {
			@Override
			public void onPinActionComplete(final Folder folder) {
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

	/**
	 * Shows the target folder picker; the choice comes back through onFolderNameDefined with Move,
	 * which performs the move.
	 */
	private void handleMoveSelectedRecordings() {
		if(adapter != null && adapter.subFolders != null) {
			FolderNameDialog dialog = FolderNameDialog.newMoveFolderDialog(getCurrentFolder(), null);
			dialog.showDialog(getChildFragmentManager());
		}
	}

    private boolean isSelectionModeActive() {
        return activeChoiceMode != null;
    }

    /**
     * Deletes the checked recordings in one of three ways. When a plain folder without subfolders
     * is fully selected and no filter is set, the whole folder is deleted. When everything was
     * selected but not all pages are loaded, the full list is fetched first and the unchecked rows
     * are left out. Otherwise the checked rows are deleted directly.
     */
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
                // Taken before the asynchronous fetch, while the checks still exist.
                final List unselected = getUnselectedRecordings();
                Consumer<Recording[]> lambdaOnSuccessConsumerAllRes = recordings -> {
                    final List allRecordings = Arrays.asList(recordings);
                    Utility.Log.v(TAG, "handleRemoveSelectedItems.onResponse: got remaining recordings -> delete 'em");
                    final List recordingsToDelete = difference(allRecordings, unselected);
                    if (adapter.isCurrentSearchFolder()) {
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
                    // Runs the search again from offset 0 with a page size of 1000 to get the full
                    // result set.
                    PrivirelApplication.getInstance().getRecordingSearchProvider().search(filterString, 0, 1000, lambdaOnSuccessConsumerAllRes, null);
                } else {
                    final RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();
                    final Folder folder = getCurrentFolder();

                    final SortByManager srtByManager;
                    srtByManager = PrivirelApplication.getInstance().getRecordingsManager().getSortByManager();

                    // Asks for as many recordings as the folder's count including ongoing ones, so
                    // one page covers the whole folder.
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
                                // A failed request passes null recordings, so errors end here
                                // without deleting anything.
                                if (recordings != null) {
                                    lambdaOnSuccessConsumerAllRes.accept(recordings);
                                }
                            });
                }
            } else {
                // In the search, newest and expiring views the PIN check runs before deletion,
                // since those views list recordings from many folders; a plain folder was already
                // unlocked when folderSelected opened it.
                final List selectedRecordings = getSelectedRecordings();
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

    /**
     * Moves recordings from fromFolder to toFolder. If everything is selected and the current
     * view's manager has every page, the given list is moved as it is. If everything is selected
     * but pages are missing, the full list is fetched and the unselected rows are left out. A
     * partial selection is moved directly. The search, newest and expiring views pass through the
     * PIN check first.
     */
    private void handleMoveSelectedRecordings(final Folder fromFolder, final Folder toFolder,
                                              final List recordings, final List unselected) {
        final RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();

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
                    final List recordingsToMove = difference(allRecordings, unselected);
                    // allProgramIds holds every fetched id while selectedPrgramIds holds only the
                    // ids sent to the move call; the two are passed to different places below.
                    final long[] allProgramIds = DataTools.getIds(recordingS);
                    final long[] selectedPrgramIds = DataTools.getIds(recordingsToMove);
                    if (adapter.isCurrentSearchFolder() || adapter.isCurrentNewestFolder() || adapter.isCurrentExpiringFolder()) {
                        RecordingUtil.checkPinCodesForRecordings(getActivity(), recordingsToMove, new PinDialog.PinDialogListener() {
                            @Override
                            public void onPinActionComplete(Folder folder) {
                                restAPI.moveRecordings(selectedPrgramIds, toFolder.getId())
                                        .subscribe(new MoveRecordingOnEvent(allProgramIds, fromFolder, toFolder),error -> { });
                            }
                        });

                    } else {
                        restAPI.moveRecordings(selectedPrgramIds, toFolder.getId())
                                .subscribe(new MoveRecordingOnEvent(allProgramIds, fromFolder, toFolder), error->{});
                    }
                };

                if (adapter.isCurrentNewestFolder()) {
                    // The newest view lists finished recordings newest first, so it is fetched
                    // with the same state and order in one page of Integer.MAX_VALUE rows.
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
                    PrivirelApplication.getInstance().getRecordingSearchProvider().search(filterString, 0, 1000, lambdaOnSuccessConsumerAllRes, null);
                } else {
                    SortByManager srtByManager;
                    // Sorted with the folder manager's current sort mode and order, matching what
                    // the list shows.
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

    /**
     * Used by the duplicates banner's remove button: the checked recordings go through the same
     * confirmation and delete call as the action mode's delete item.
     */
    private void moveToRecycleBin() {
        final List selectedRecordings = getSelectedRecordings();
        deleteRecordings(selectedRecordings, adapter.getCurrentFolder());
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates a folder under the given parent. On success it posts an Added event with the parent
     * and the new folder, which onFolderListUpdatedEvent uses to reload the parent when this
     * fragment shows folders itself.
     */
    private void onFolderNameDefinedForCreate(FolderNameDialog.FolderOperation op, String name, Folder folder) {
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

    /**
     * Renames a folder on the server. On success it renames the local object, posts a Renamed
     * event together with the parent folder, and updates the title shown above the list.
     */
    private void onFolderNameDefinedForRename(FolderNameDialog.FolderOperation op, String name, Folder folder) {
        Utility.Log.v(TAG, "handleRenameFolder.onFolderNameDefined: op=%s name=%s folder=%s", op, name, folder);
        final Folder currentFolder = getParentFolder();
        final Mutable<String> name_ref = new Mutable<>();

        name_ref.set(name);
        PrivirelApplication.getInstance().getRestAPI().renameFolder(folder.getId(), name)
                .subscribe(() -> {
                    folder.setName(name_ref.get());
                    EventBus.getDefault().post(new FolderListUpdatedEvent(currentFolder, folder, FolderListUpdatedEvent.UpdateType.Renamed));
                    updateFolderName(folder);
                }, error->{});
    }

    /**
     * Deletes the folder now shown, after confirmation, with the false flag on the REST call. Root
     * (id 0) and a missing folder are ignored. On success a Removed event with the parent is
     * posted and the quota refreshed; the event handler takes the adapter back to the previous
     * folder.
     */
    private void handleRemoveFolder() {
        final Folder currentFolder = getParentFolder();
        final Folder toBeDeletedFolder = getCurrentFolder();

        if (toBeDeletedFolder != null && toBeDeletedFolder.getId() != 0) {
            final ConfirmationDialog.ConfirmationDialogListener<Folder> listener = new ConfirmationDialog.ConfirmationDialogListener<Folder>() {
                @Override
                public void onUserConfirmed(final Folder folder) {

                    PrivirelApplication.getInstance().getRestAPI().deleteFolder(folder.getId(), false)
                            .delay(0, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe( () -> {
                                            Utility.Log.v(TAG, "onResponse: folder %s removed", folder.getId());
                                            EventBus.getDefault().post(new FolderListUpdatedEvent(currentFolder, folder, FolderListUpdatedEvent.UpdateType.Removed));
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

    /**
     * Root (id 0) and a missing folder cannot be renamed; the answer returns through
     * onFolderNameDefined with Rename.
     */
    private void handleRenameFolder() {
        final Folder currentFolder = getCurrentFolder();

        if (currentFolder != null && currentFolder.getId() != 0) {
            FolderNameDialog dialog = FolderNameDialog.newRenameFolderDialog(currentFolder);
            dialog.showDialog(getChildFragmentManager());
        }
    }

    /**
     * Checks every adapter row and marks all loaded recordings as selected. Each check passes
     * through onItemCheckedStateChanged, which unchecks rows that are not recordings. Setting
     * allSelected makes addRecordings check later pages as they load, so "all" also covers pages
     * not yet fetched.
     */
    private void handleSelectAll() {
        setItemsChecked(0, adapter.getCount(), true);
        adapter.allSelected = true;
        for (Object entry : adapter.recordings) {
            RecordingItem item = (RecordingItem) entry;
            // Program ids are narrowed to int to key the SparseArray; the same narrowing is used
            // wherever the map is read.
            int recordingId = (int) item.getRecording().getProgramId();
            if (selectedRecordingIds.get(recordingId) == null) {
                selectedRecordingIds.append(recordingId, item.getRecording());
            }
        }
        selectAllItem.setVisible(false);
        selectNoneItem.setVisible(true);
    }

    /**
     * Leaves selection mode open with nothing checked, so only the select-all item stays visible.
     */
    private void handleSelectNone() {
        clearListChoices();
        adapter.allSelected = false;
        adapter.notifyDataSetChanged();
        selectAllItem.setVisible(true);
        selectNoneItem.setVisible(false);
        playSelectedItems.setVisible(false);
        deleteSelectedItems.setVisible(false);
        moveSelectedItems.setVisible(false);
    }

    /**
     * An empty selection does nothing; otherwise the recordings go to playbackRecordings.
     */
    private void handlePlaySelected() {
        final List selectedRecordings = getSelectedRecordings();
        if (!Utility.isEmpty(selectedRecordings))
            playbackRecordings(selectedRecordings);
    }

    /**
     * Wildcard rules and recordings sort by different fields, so each has its own popup; the
     * choice comes back to the matching onSortChanged overload through the target fragment.
     */
    private void handleSortButton() {
        DialogFragment sort_dialog;
        if (adapter.isCurrentWildcardFolder()) {
            sort_dialog = new WildcardsSortPopup();
        } else {
            sort_dialog = new RecordingsSortPopup();
        }
        sort_dialog.setTargetFragment(this, 0);
        sort_dialog.show(getFragmentManager(), "sort_dialog");
    }

    /**
     * Only hides the keyboard when the filter field has focus; otherwise there is nothing to hide.
     */
    private void hideFilterKeyboard() {
        if (recsFilter != null && recsFilter.hasFocus()) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(recsFilter.getWindowToken(), 0);
        }
    }

    /**
     * Plays the selected recordings as one playlist in start time order. Playability is checked
     * against the current cast connection, and only playable recordings are kept. For example, 5
     * selected with 3 playable shows the text that mentions unplayable items, and then plays those
     * 3; with none playable, an error popup is shown instead.
     */
    private void playbackRecordings(List<Recording> recordings) {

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
                            if (!RecordingsFragment.this.isAdded()) {
                                return;
                            }
                            // The unlocked flag is true only when the current folder is a plain
                            // folder (type 0).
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
     * Removes restored or purged recycle bin items from both the manager and the list, then ends
     * selection mode. A null list means the whole bin, so every cached item's id is used.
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

    /**
     * The listener is removed while the text is cleared so afterTextChanged does not schedule a
     * filtering, and it is added again afterwards.
     */
    private void resetFilter() {
        recsFilter.removeTextChangedListener(this);
        hideFilterKeyboard();
        filterString = null;
        recsFilter.setText(null);
        recsFilter.addTextChangedListener(this);
    }

    /**
     * Restores recycle bin recordings. Ids are taken now, while the checks exist. Restoring the
     * whole bin first asks the manager how much space it needs and shows that number in a
     * confirmation; a partial selection is restored at once. After success the ids are dropped
     * from the bin's cache and the newest view's manager is invalidated.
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
                            return Single.zip(Single.just(idsPair), api.restoreRecordingsFromRecycleBin((List) idsPair.second), (s, q) ->
                                    Pair.create((List) s.second, q));
                        })
                        .subscribe((result) -> {
                            Pair restored = (Pair) result;
                            Utility.Log.d(TAG, "restored " + restored.second);
                            removedRecycleBinRecordings((List<Long>) restored.first);
                            // Restored recordings come back into the newest recordings, so that
                            // cache is invalidated.
                            PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();
                        }, e -> {
                            Utility.Log.e(TAG, "error restoring", (Throwable) e);
                            if (e instanceof HttpException) {
                                HttpException http_ex = (HttpException)e;
                                // HTTP 507 is Insufficient Storage; it gets a dedicated popup
                                // saying the recording quota is full.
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

        // Same test as in clearRecycleBin: no selection mode, or everything selected with nothing
        // excluded, means the whole bin.
        if (selectedIds == null || (adapter.allSelected && Utility.isEmpty(unselectedIds))) // select all
            adapter.recycleBinMngr.getRequiredQuota().subscribe((required) -> _lambda$restoreRecycleBin$12(listener, (Integer) required));
        else
            listener.onUserConfirmed(null);
    }

    /**
     * Asks the user to confirm restoring the whole recycle bin, telling how much recording space
     * it needs.
     */
    private void _lambda$restoreRecycleBin$12(ConfirmationDialog.ConfirmationDialogListener<Void> listener, Integer required) {
        // The space request is asynchronous, so the fragment may be gone by the time it answers.
        if (!isAdded()) {
            return;
        }
        new ConfirmationDialog.Builder(getContext())
                .setTitle(R.string.bin_restore_confirm_title)
                .setText(getString(R.string.bin_restore_confirm_text, required))
                .setOkButtonText(R.string.bin_banner_button_restore_all)
                .setListener(listener)
                .build().show();
    }

    /**
     * Toggles the duplicate selection: with nothing checked it checks every recording marked as
     * duplicate, and with any row checked it clears all checks. Position 0 is the duplicates
     * banner and the loading row is left out, so the scan covers rows 1 to count minus 1, or count
     * minus 2 while loading.
     */
    private void selectDuplicateItems() {
        if (list.getCheckedItemCount() <= 0) {
            for (int i = 1; i < adapter.getCount() - (adapter.loading ? 1 : 0); i++) {
                Recording rec = adapter.getRecordingByPosition(i);
                if (rec.isDuplicate())
                    list.setItemChecked(i, true);
            }
        } else { // unselect all if any is already selected
            clearListChoices();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Tints the action mode icons with the app bar colour; SRC_ATOP keeps each icon's shape and
     * replaces its colour.
     */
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

    /**
     * Modal multi-choice lets a long press or a check open the action mode; timers and wildcard
     * rules switch it off through setFolder.
     */
    private void setCheckability(boolean enable) {
        list.setChoiceMode(enable ? ListView.CHOICE_MODE_MULTIPLE_MODAL : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Checks itemsCount rows starting at firstItem; (3, 2) checks positions 3 and 4, and a count
     * of 0 or less checks nothing.
     */
    private void setItemsChecked(int firstItem, int itemsCount, boolean checked) {
        firstItem += itemsCount;
        for (int i = firstItem - itemsCount; i < firstItem; ++i) {
            list.setItemChecked(i, checked);
        }
    }

    /**
     * Same tinting as setActionItemColors, for the folder options menu.
     */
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

    /**
     * Only activities that implement BackPressDelegate forward back presses; with any other
     * activity this does nothing.
     */
    private void setOnBackPressListener(boolean willSet) {
        if (getActivity() instanceof BackPressDelegate) {
            ((BackPressDelegate) getActivity()).setOnBackPressedListener(willSet ? this : null);
        }
    }

    /**
     * Does nothing until the action menu and the adapter exist. In a regular folder it shows
     * select-none when every loaded recording is checked and select-all otherwise.
     */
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

    /**
     * Anchors the new-folder tutorial on the toolbar's menu item. When that item is not in the
     * toolbar and the toolbar has at least four children, its fourth child is taken as the
     * overflow container and its last child as the anchor.
     */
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
        // The cached cut is returned unchanged when the text is null or when the full text is
        // shown, so a row expanded for a while keeps its earlier cut.
        String approximatedText = approxCache;

        if (itemText == null) {
            textView.setText(null);
            textView.setSingleLineText(null);

        } else if (enforceAddingDots || textView.getWidth() <= 0) {
            // Fall back to the full text
            textView.setSingleLineText(null);
            textView.setText(itemText);

        } else {
            if (approxCache != null) {
                // Reuse the earlier approximation for this text
                textView.setSingleLineText(approxCache);
                approximatedText = approxCache;
            } else {
                // First do crude approximation to a roughly correct size
                if (titleApproximator != null) {
                    itemText = titleApproximator.approximate(itemText);
                }
                // The cut is stored by the caller in the RecordingItem and handed back as
                // approxCache next time, so each text is measured only once.
                approximatedText = textView.breakToSingleLineText(itemText);
                textView.setSingleLineText(approximatedText);
                if (titleApproximator != null) {
                    // The approximator is told only when the cut really shortened the text.
                    if (approximatedText.length() < itemText.length()) {
                        titleApproximator.onTextTruncated(approximatedText);
                    }
                }
            }
        }

        return approximatedText;
    }

    /**
     * Opens selection mode with nothing selected. Checking one row is what opens the modal action
     * mode, so the first finished recording is checked, or the first recording row if none is
     * finished; the choices are cleared right after, and the play, delete and move items are
     * hidden until the user checks something.
     */
    private void startSelectionMode() {
        if (isSelectionModeActive()) {
            // dont mess with items, if user has selected checkables
            return;
        }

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
        playSelectedItems.setVisible(false);
        deleteSelectedItems.setVisible(false);
        moveSelectedItems.setVisible(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the title above the list. Predefined folders get fixed strings and no rename button;
     * root shows its name without the button, any other plain folder shows it, and a null folder
     * only hides the button.
     */
    private void updateFolderName(Folder folder) {
        int specialId = (folder != null) ? folder.getFolderType() : 0;

        if (folder == null) {
            renameButton.setVisibility(View.GONE);
        } else if (specialId != 0) {
            renameButton.setVisibility(View.GONE);
            switch (specialId) {
                case Folder.TIMER_FOLDER:
                    folderName.setText(R.string.recs_timers_name);
                    break;
                case Folder.NEWEST_FOLDER:
                    folderName.setText(R.string.newest_folder_name);
                    break;
                case Folder.WILDCARD_FOLDER:
                    folderName.setText(R.string.recs_root_name);
                    break;
                case Folder.EXPIRING_FOLDER:
                    folderName.setText(R.string.recs_expiring_name);
                    break;
                case Folder.RECYCLE_BIN_FOLDER:
                    folderName.setText(R.string.recs_recycle_bin_name);
                    break;
                case Folder.MOVIES_FOLDER:
                    folderName.setText(R.string.movies_folder_name);
                    break;
                case Folder.SERIES_FOLDER:
                    folderName.setText(R.string.series_folder_name);
                    break;
                case Folder.DUPLICATES_FOLDER:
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

    /**
     * Sets folder menu items for the folder shown. Predefined folders hide the folder actions,
     * showing sort only for types -2 and -4 and add-wildcard only for -4. Other folders show
     * protect or unprotect according to their PIN state. Root, or no folder, shows new-folder and
     * sort and schedules the new-folder tutorial.
     */
    private void updateMenuItems(Folder folder) {
        if (protectFolderItem == null) {
            return;
        }
        if (folder != null && folder.getFolderType() != 0) {
            protectFolderItem.setVisible(false);
            unprotectFolderItem.setVisible(false);
            removeFolderItem.setVisible(false);
            newFolderItem.setVisible(false);
            int ft = folder.getFolderType();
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
            // Runs 200 ms later and only if the fragment is still visible and the new-folder item
            // is still shown at that moment.
            rootView.postDelayed(runnable, 200);
        }
        updateModifyMenuItem();
    }

    /**
     * The modify item starts selection mode, so it is shown only outside selection mode and only
     * when there are recordings.
     */
    private void updateModifyMenuItem() {
        if (adapter != null && adapter.recordings != null && modifyRecordingsItem != null) {
            modifyRecordingsItem.setVisible(!isSelectionModeActive() && adapter.getRecordingsCount() > 0);
        }
    }

    /**
     * Turns each filter edit into a delayed FilterOperation. The delay depends on the new length:
     * 1 character schedules nothing, 2 to 4 wait 500 ms, 5 or more wait 200 ms, and 0 clears at
     * once and sets the filter to null.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Utility.Log.v(TAG, "afterTextChanged: called, s: %s", s.toString());

        boolean isCheckExistence = false;
        // True when the text got shorter or kept its length
        boolean isLeftOutCheckCandidate = (s.length() <= textSize);
        // Forces a server reload when the new text is at least as long as the old filter and ends
        // with the same character, e.g. "ab" becoming "abb"; the length-2 rule below also forces
        // it.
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
        // The clear icon has an enabled and a disabled look, chosen by whether any text is
        // present.
        Drawable x = (s.length() == 0) ? getResources().getDrawable(R.drawable.ic_clear_search_api_disabled_holo_light) :
                getResources().getDrawable(R.drawable.ic_clear_search_api_holo_light);
        if (clearFilter != null)
            clearFilter.setEnabled(s.length() > 0);
        if (x != null) {
            x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
            recsFilter.setCompoundDrawables(null, null, x, null);
        }
        filterString = s.toString();
        long targetTime = -1; // default = no filter
        if (s.length() >= 2 && s.length() < 5)
            targetTime = 500; // "short" delay
        else if (s.length() >= 5)
            targetTime = 200; // "medium" delay
        else if (s.length() == 0) {
            targetTime = 0; // immediate filter clearance
            filterString = null;
        }

        // isLeftOutCheckCandidate becomes eraseOldSelection and isCheckExistence becomes
        // forceUpdate; either one makes the FilterOperation reload from the server instead of
        // filtering rows in place.
        if (targetTime != -1)
            adapter.scheduleFiltering(targetTime, isLeftOutCheckCandidate, isCheckExistence);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Read by afterTextChanged to tell whether the edit shortened the text.
        textSize = s.length();
    }

    /**
     * Playability depends on the cast connection, so the rows are redrawn to update their play
     * buttons.
     */
    @Override
    public void castDisconnected() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides every folder action and ends selection mode, leaving the menu empty.
     */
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

    /**
     * Runs the action mode items. Returns false when the fragment has no activity, since the
     * dialogs and popups below need one.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Utility.Log.v(TAG, "onActionItemClicked: %s", item);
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
                // More than 50 checked items shows an error popup instead of a play confirmation.
                if (list.getCheckedItemCount() > 50) {
                    ErrorPopup.showErrorPopup(getActivity(), R.string.recs_play_selected, R.string.recs_play_limit_text);
                } else {
                    handlePlaySelected();
                }
                return true;
        }
        return false;
    }

    /**
     * Handles back: ends selection mode first, otherwise goes up one folder when this fragment
     * owns folder navigation, the stack has a parent and parents are not skipped. Leaving a
     * filtered folder clears that folder's paged cache and the filter, so it reloads unfiltered
     * next time. Returns false to let the activity handle the press.
     */
    @Override
    public boolean onBackPressed(boolean leftFragment) {
        if (!leftFragment) skipParents = false;
        if (this.isSelectionModeActive()) {
            endSelectionMode();
            return true;
        } else if (!usesFolderFragment && !skipParents && adapter.hasParentFolder()) {
            Folder current = getCurrentFolder();
            if (filterString != null && filterString.length() > 0 && current != null) {
                AbstractPagedDataManager pdm =
                        adapter.recsMngr.getCachedFolder(current);
                if (pdm != null)
                    pdm.clear();
                resetFilter();
            }
            // Pops back to the previous folder and restores the scroll position stored when it was
            // left.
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

    /**
     * Needed for onCreateOptionsMenu to be called.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
    }

    /**
     * Keeps the mode so isSelectionModeActive and the delete dialogs can use it, inflates the
     * selection actions, and shows all five in the bar. Select-none starts hidden because nothing
     * is checked yet.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        activeChoiceMode = mode;

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.recordings_action_menu, menu);

        selectAllItem = menu.findItem(R.id.tm_select_all);
        selectNoneItem = menu.findItem(R.id.tm_select_none);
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

        // Marks the mode change so rows redrawn within 100 ms animate their checkbox switch.
        actionModeChangeTime = System.nanoTime();
        return true;
    }

    /**
     * The adapter may not exist yet on the first call, so menu item visibility is set here only
     * when it does; setFolder sets it again later.
     */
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

        if (adapter != null) {
            updateMenuItems(getCurrentFolder());
        }
    }

    /**
     * Inflates the screen and builds the adapter. The search variant hides the folder title, the
     * filter header and the folder pane, opens the search folder and returns at once, so no filter
     * listeners are set up for it. Otherwise it embeds FoldersFragment when the layout has room
     * for it, picks the first folder from the saved state or the intent, restores scroll and
     * filter state, and wires the filter field.
     */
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
        list.setOnScrollListener(adapter);
        list.setOnItemClickListener(this);

        header = rootView.findViewById(R.id.rec_filter_element);
        // Measured here, before layout, so the spacer row can use the header's height.
        header.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerHeight = header.getMeasuredHeight();

        Bundle args = getArguments();
        if (args != null) {
            int fType = args.getInt("folderType", -1);
            if (Folder.SEARCH_FOLDER == fType) {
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
                folderSetAtOnCreateView = true;

                View foldersView = rootView.findViewById(R.id.ng_recs_folders_fragment);
                if (foldersView != null) {
                    foldersView.setVisibility(View.GONE);
                }

                return rootView;
            }
        }

        View foldersView = rootView.findViewById(R.id.ng_recs_folders_fragment);
        if (foldersView != null) {
            usesFolderFragment = true;
            FragmentManager manager = getChildFragmentManager();
            // After recreation the child fragment manager already holds the pane, so it is looked
            // up by tag before a new one is added.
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
        // The adapter shows folder rows only when there is no folder pane and the screen was not
        // opened for a given folder.
        adapter = new RecordingsAdapter(activity, !usesFolderFragment && !intent.hasExtra("folder_id"));
        list.setAdapter(adapter);

        if (intent != null && intent.hasExtra("program_id")) {
            focusRecordingProgramId = intent.getLongExtra("program_id", 0);
        }

        // Saved state takes precedence over the intent; the extras are removed so a later
        // recreation does not apply them again.
        Folder selection = RecordingsFragment.getSelectFolder(icicle, intent, true);
        if (intent != null) {
            intent.removeExtra("program_id");
            intent.removeExtra("folder_id");
        }

        if (icicle != null) {
            int top = icicle.getInt("firstVisible");
            int thatTop = icicle.getInt("selectedTop");
            // The saved first visible position is used only when it falls inside the adapter's
            // current count.
            if (top >= 0 && top < adapter.getCount()) {
                list.setSelectionFromTop(top, thatTop);
            }
            String incomingFilter = icicle.getString("filterString");
            if (incomingFilter != null)
                filterString = incomingFilter;

            // Missing from saved state means true, so the quota bar is scrolled away again.
            adapter.hideQuotaBar = icicle.getBoolean("hideQuotaKey", true);
        }

        header.setVisibility(View.VISIBLE);

        if (!usesFolderFragment) {
            folderSelected(selection, false);
        } else {
            foldersFragment.setSelectFolder(selection);
        }

        // Special folders skip walking up through parents on back, unless saved state says
        // otherwise.
        skipParents = selection.getFolderType() != 0 &&
                (icicle == null || icicle.getBoolean("skip_parents"));
        folderSetAtOnCreateView = true;
        AppUtility.setActionBarTitle(this, R.string.tab_recordings);
        // Quota is not requested for basic users.
        if (!CredentialManager.getInstance(activity).isBasicUser()) {
            // Quota is not requested for basic users.
            PrivirelApplication.getInstance().getQuotaProvider().updateQuota();
        }

        recsFilter = (EditText) header.findViewById(R.id.recs_filter_text);
        recsFilter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A tap that lifts inside the right compound drawable (index 2 in left, top,
                // right, bottom order) clears the filter, but only while a filter is set; other
                // touches fall through to the text field.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if ((null != filterString) && (filterString.length() > 0)) {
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
        // Disabled while the field is empty; afterTextChanged updates the state on each edit.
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

    /**
     * Resets all selection state when the mode closes, whether by a user action or by finish(): it
     * collapses any expanded row, clears allSelected and the checks, and shows the modify item
     * again.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeChangeTime = System.nanoTime();
        activeChoiceMode = null;
        adapter.toggleItemExpanded(null);
        adapter.allSelected = false;
        clearListChoices();
        updateModifyMenuItem();
    }

    /**
     * Detaches the adapter from the shared managers and the quota provider, so their later
     * callbacks do not reach this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.close();
    }

    /**
     * Applies folder list changes when this fragment shows folders itself; with the folder pane it
     * ignores them. A removal that matches the current folder takes the adapter back one level.
     */
    @Subscribe
    public void onFolderListUpdatedEvent(FolderListUpdatedEvent event) {
        if (usesFolderFragment) return;
        if (event.type == FolderListUpdatedEvent.UpdateType.Added) {
            adapter.notifyFolderAdded(event.parent, event.newChild);
        } else if (event.type == FolderListUpdatedEvent.UpdateType.Removed) {
            if (adapter.notifyFolderRemoved(event.parent, event.newChild)) {
                adapter.moveToPreviousFolder(false).restore(list);
            }
        } else if (event.type == FolderListUpdatedEvent.UpdateType.Renamed) {
            adapter.notifyFolderRenamed(event.parent, event.newChild);
        }
    }

    /**
     * Dispatches the folder dialog's answer by operation; the folder is the parent for Create, the
     * folder itself for Rename and the target for Move.
     */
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

    /**
     * Moves the checked recordings from the current folder to the chosen one. Choosing the current
     * folder only ends selection mode. The selection is read before the action mode is finished,
     * because finishing it clears the checks.
     */
    public void onFolderNameDefinedForMove(FolderNameDialog.FolderOperation op,
                                           String folderName, Folder folder) {
        Utility.Log.v(TAG, "onFolderNameDefinedForMove: op=%s name=%s folder=%s", op, folderName, folder);
        Folder from = getCurrentFolder();
        if (Utility.equals(Long.valueOf(from.getId()), Long.valueOf(folder.getId()))) {
            Utility.Log.v(TAG, "onFolderNameDefinedForMove: trying to move to original folder. Skipping.");

            if (activeChoiceMode != null) {
                activeChoiceMode.finish();
            }

            return;
        }

        handleMoveSelectedRecordings(from, folder, this.getSelectedRecordings(), this.getUnselectedRecordings());

        if (activeChoiceMode != null) {
            activeChoiceMode.finish();
        }

        // Remembered so onFolderChanged can select this folder again when the hierarchy reload
        // reports a folder that is not its subfolder.
        adapter.requestedSelection = from;
    }

    @Override
    public void onFolderSelected(Folder folder) {
        if (!isAdded()) return;

        folderSelected(folder, false);
    }

    /**
     * Keeps the selection to recording rows and the id map in step with the checks. Any other row
     * type is unchecked right away, as is an ongoing recording. The ongoing test reads the row's
     * holder, so it applies to rows that are on screen. Once anything is checked, play, delete and
     * move appear, except in the recycle bin and duplicates views, where the banner buttons act
     * instead.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        Utility.Log.v(TAG, "onItemCheckedStateChanged: pos=%d, id=%d, checked=%b", position, id, checked);

        setSelectItemVisibility();
        if (list.getCheckedItemCount() != 0) {
            playSelectedItems.setVisible(!adapter.isCurrentRecycleBinFolder() && !adapter.isCurrentDuplicatesFolder());
            deleteSelectedItems.setVisible(!adapter.isCurrentRecycleBinFolder() &&
                    !adapter.isCurrentDuplicatesFolder());
            moveSelectedItems.setVisible(!adapter.isCurrentRecycleBinFolder() &&
                    !adapter.isCurrentDuplicatesFolder());
        }

        // Type 0 is a recording row.
        if (adapter.getItemViewType(position) == 0) {
            if (position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()) {
                View v = list.getChildAt(position - list.getFirstVisiblePosition());
                if (null != v && v.getTag() instanceof RecordingItemHolder) {
                    RecordingItemHolder h = (RecordingItemHolder) v.getTag();
                    if (null != h) {
                        Recording r = h.data.getRecording();
                        if (r.getState() == Recording.RecordingState.ongoing) {
                            if (checked)
                                list.setItemChecked(position, false);
                            return;
                        }

                        h.setChecked(checked);
                        int i = (int) r.getProgramId();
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

    /**
     * Rows store their holder as the tag, and the folder and recording holders are click
     * listeners, so the tap is forwarded to them.
     */
    @Override
    public void onItemClick(AdapterView adView, View view, int position, long id) {
        Object t = view.getTag();
        if (t instanceof View.OnClickListener) {
            ((View.OnClickListener) t).onClick(view);
        }
    }

    /**
     * Runs the folder options menu items; returns false for items it does not handle.
     */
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

    /**
     * Undoes onResume's registrations: scroll, back press, folder pane, filter text, WLAN, cast
     * session and data observer.
     */
    @Override
    public void onPause() {
        super.onPause();
        list.setOnScrollListener(null);
        setOnBackPressListener(false);
        if (foldersFragment != null) {
            foldersFragment.setListener(null);
        }
        if (recsFilter != null)
            recsFilter.removeTextChangedListener(this);

        PrivirelApplication.getInstance().getWlanStatusManager().removeListener(adapter);
        CastConnectionManager.getInstance().removeSessionListener(this);

        // Only the visible fragment clears the up arrow in the bar.
        if (this.getUserVisibleHint()) {
            BaseActivity ba = (BaseActivity) getActivity();
            ba.displayHomeAsUp(false);
        }
        adapter.unregisterDataSetObserver(listDataObserver);
    }

    /**
     * Called when a PIN dialog succeeds; the folder is opened without asking for the PIN again.
     */
    @Override
    public void onPinActionComplete(Folder incoming) {
        folderSelected(incoming, false);
    }

    /**
     * Returns false because the menu is not changed here; items are shown and hidden elsewhere.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Reattaches the adapter to the managers and listeners that onPause removed. It reloads the
     * current folder unless onCreateView just set it, puts back a saved filter without triggering
     * a new filtering, and in the search screen runs the activity's current query.
     */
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
        if (!folderSetAtOnCreateView && current != null) {
            adapter.setFolder(current);
        }

        folderSetAtOnCreateView = false;

        PrivirelApplication.getInstance().getWlanStatusManager().addListener(adapter);
        CastConnectionManager.getInstance().addSessionListener(this);

        // The filter listener is added again here after onPause removed it.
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
            // Cleared so searchQueryChanged does not skip the query as already shown.
            filterString = null;
            searchQueryChanged(searchActivity.getSearchQuery());
        } else {
            PrivirelAnalytics.INSTANCE.logScreenView("recordings-view");
            PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Recordings);
        }

        // A new observer is created each time, since onPause unregistered the previous one.
        listDataObserver = new RecordingListDataObserver();
        adapter.registerDataSetObserver(listDataObserver);
    }

    /**
     * Saves the state that onCreateView and onViewStateRestored read back: list scroll, current
     * folder as type and id (which getSelectFolder turns into a folder), filter text, the quota
     * hide flag, the first recording position and skipParents. Scroll state is written only when
     * the list has children.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        int firstVisible = 0, thatTop = 0;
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
            outState.putBoolean("hideQuotaKey", adapter.shouldListHideQuotaBar());
            outState.putInt("firstRecordingPosition", adapter.getFirstRecordingPosition());
        }
        outState.putBoolean("skip_parents", skipParents);
    }

    /**
     * Stores the new sort mode in the shared manager and reloads the current folder with
     * forceReload.
     */
    @Override
    public void onSortChanged(RestAPI.RecordingsSortBy newMode){
        PrivirelApplication.getInstance().getRecordingsManager().getSortByManager().setSortMode(newMode);
        adapter.setFolder(getCurrentFolder());
    }

    /**
     * Same for the wildcard rules' sort mode.
     */
    @Override
    public void onSortChanged(RestAPI.WildcardsSortBy newMode) {
        PrivirelApplication.getInstance().getWildcardManager().getSortByManager().setSortMode(newMode);
        adapter.setFolder(getCurrentFolder());
    }

    /**
     * EventBus delivers folder and timer events only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        final FragmentActivity activity = getActivity();
        // On a configuration change the current view's manager cache is cleared as well, so the
        // recreated fragment loads fresh data.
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
        // The list rows are dropped on every stop; onResume reloads the folder.
        adapter.recordings.clear();
        adapter.notifyDataSetChanged();
        disposables.clear();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Forwards timer and wildcard changes made elsewhere to the adapter.
     */
    @Subscribe
    public void onTimerChangedEvent(TimerChangedEvent event) {
        if (adapter == null) {
            return;
        }

        adapter.onTimerAction(event.action, event.programId, event.rule);
    }

    /**
     * Shifts restored checks by how far the first recording row moved. With a saved first position
     * of 3, a new one of 5 and a check at 4, position 6 is checked. It runs in a posted task so
     * the new layout exists, and only when something was checked.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        final int previousFirstRecordingPosition = savedInstanceState.getInt("firstRecordingPosition", 0);

        SparseBooleanArray checked = list.getCheckedItemPositions();
        if (checked == null) {
            return;
        }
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
            rootView.post(clearChoicesRunnable);
        }
    }

    /**
     * Playability depends on cast state, so rows are redrawn.
     */
    @Override
    public void readyToCast(boolean ready) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes a recording deleted elsewhere, such as the details pane, from the folder's manager,
     * from the newest cache when that view is shown, and from the list.
     */
    @Override
    public void recordingRemoved(Long recordingId) {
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

    /**
     * Starts a new search for a non-empty query that differs from the one shown: the old results
     * and the search cache are cleared and the manager is asked for the new query, whose listener
     * fills the list later.
     */
    @Override
    public void searchQueryChanged(String query) {
        if (adapter == null) {
            return;
        }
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
        adapter.recordings.clear();
        adapter.searchMngr.clear();
        adapter.searchMngr.update(query);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the list rows for the current folder and drives its data loading. It keeps the
     * navigation stack, the rows for the folder type shown and the subfolder rows. It listens to
     * the paged managers, the folder hierarchy, WLAN and quota changes, runs the delayed filter
     * operations and moves the floating header as the list scrolls. Position math is spread over
     * getCount, getItemViewType, getIndexInFolders, getIndexInRecordings and
     * getFirstRecordingPosition, which must agree on which rows come before the recordings.
     */
    private class RecordingsAdapter extends LoadingAdapter
            implements Runnable, RecordingsManager.FolderListener, TimerAdapterListener,
            WlanStatusManager.WlanStatusListener, QuotaProvider.QuotaListener {
        /**
         * True only at root (id 0) when folder rows are shown; special folders and a non-empty
         * filter turn it off.
         */
        private boolean showQuota = true;
        /**
         * True after select-all; later pages are then added checked and the delete or move actions
         * fetch every page.
         */
        private boolean allSelected = false;
        /**
         * Adds the progress row at the end of the list and stops loadMoreData from starting a
         * second load.
         */
        private boolean loading = false;
        private TimerItem expandedTimer = null;
	    private RecordingItem expandedRecording = null;   // recording that's expanded in the recs list (if any)
        private Context context;
        /**
         * Bottom is the outermost folder and top the folder shown; without folder rows it holds
         * only the current folder.
         */
        private Stack folderStack;
        /**
         * RecordingItem rows for every recording view, and also the source for local filtering.
         */
        private List recordings;
        /**
         * subFolders is the full list for the current folder, and filteredSubFolders is the part
         * that matches the filter, which is what the rows show.
         */
        private List subFolders, filteredSubFolders;
        private List wildcards;
        /**
         * Null outside the timers folder: setFolder sets it to null and setTimers fills it.
         */
        private List timers;
        private LayoutInflater inflater;
        private RecordingsManager recsMngr;
		private FlatRecordingsManager allRecsMngr;  // shows newest recs. folder contents don't matter
        private FlatRecordingsManager timersMngr;
        private WildcardManager wildcardMngr;
        private SearchRecordingsManager searchMngr;
        private ExpiringRecordingsManager expiringMngr;
        private RecycleBinManager recycleBinMngr;
		private RecordingsOfTypeManager moviesMngr;  // all movies
        private RecordingsOfTypeManager seriesMngr;  // all series
		private DuplicateManager duplicateMngr;   // duplicates helper
        private RecordingDataListener recordingDataListener;
        private WildcardDataListener wildcardDataListener;
        private TodayChecker todayChecker = new TodayChecker();
        /**
         * Folder to open once the hierarchy has loaded; set while it is unknown and used by
         * onFolderChanged.
         */
        private Folder requestedSelection = null;
        /**
         * Fixed at construction; false means no folder rows, no quota bar and a stack of one
         * folder.
         */
        private final boolean showFolders;
        /**
         * Set by close(); manager callbacks that arrive later are ignored while it is true.
         */
        private boolean closed = false;
        /**
         * Starts true and is saved in the state; any scroll state change sets it to false, so the
         * quota bar is hidden only until the user scrolls.
         */
        private boolean hideQuotaBar = true;
        /**
         * The pending or last filter run; scheduleFiltering reads whether it finished and whether
         * it was forced.
         */
        private FilterOperation filterOperation = null;
        private Handler handler = new Handler();

        /**
         * Takes every data manager from the application singleton and sets the load-more threshold
         * to half a page, e.g. 25 for a page size of 50. resume() attaches the data listeners, and
         * the quota listener is added here.
         */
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
            setLoadMoreThreshold(recsMngr.getRecordingsPageSize() / 2);
            this.recordingDataListener = new RecordingDataListener();
            this.wildcardDataListener = new WildcardDataListener();

            resume();

            if (showFolders == false) {
                showQuota = false;
            }
            PrivirelApplication.getInstance().getQuotaProvider().addListener(this);
        }

        /**
         * The entry below the top of the stack, or null with fewer than two entries.
         */
        private Folder getParentFolder() {
            return hasParentFolder()? getFolder((FolderStackItem)folderStack.get(folderStack.size() - 2)): null;
        }

        /**
         * The quota row is hidden while a subfolder is open, since only root shows quota.
         */
        private View getQuotaView(View current, ViewGroup parent) {
            View item = current;
            if (item == null) {
                item = inflater.inflate(R.layout.quota_bar, parent, false);
                item.setTag(new QuotaItemHolder(item));
            }
            final QuotaItemHolder holder = (QuotaItemHolder)item.getTag();
            if (folderStack != null && folderStack.size() > 1) {
                item.setVisibility(View.GONE);
            } else {
                item.setVisibility(View.VISIBLE);
                holder.update(PrivirelApplication.getInstance().getQuotaProvider().getCachedQuota(), getResources());
            }
            return item;
        }

        /**
         * A blank row as tall as the floating header, so the first real row starts below it.
         */
        private View getHeaderView(View current) {
            View item = current;
            if (item == null) {
                item = new View(context);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
                item.setLayoutParams(params);
            }
            return item;
        }

        /**
         * Counts checked rows on each redraw, so the banner's button text follows the selection.
         */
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

        /**
         * -1 when no selection mode is active, which RecycleBinHeaderHolder reads as "apply to the
         * whole bin".
         */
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

        /**
         * Folder rows follow the header spacer and the quota bar, so their index is the position
         * minus those rows.
         */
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
         * With the quota and header spacer shown, position 2 is the first folder (index 0); the
         * header counts only in views that show it.
         */
        private int getIndexInFolders(int position) {
            return position - (showQuota? 1: 0) -
                (showHeader && ! isCurrentRecycleBinFolder() && !isCurrentExpiringFolder() && !isCurrentDuplicatesFolder()? 1: 0);
        }

        /**
         * Maps a list position to an index in recordings by subtracting the rows before them: with
         * 2 folder rows, quota and header, position 5 gives index 1. In the recycle bin and
         * duplicates views the banner row takes the place of the header.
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

        /**
         * Creates or reuses a recording row, fills it from the recording at this position and sets
         * its checkbox from the list's checked state. The play button is shown again because
         * reused rows may come from the recycle bin view, which hides it.
         */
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

        /**
         * Wildcard rows follow the header spacer and the quota row when it is shown, so index is
         * position minus those rows.
         */
        private View getWildcardView(int position, View current, ViewGroup parent) {
            View item = current;
            if (item == null) {
                Utility.Log.v(TAG, "getWildcardView: create new");
                item = inflater.inflate(R.layout.wildcard_item, parent, false);
                item.setTag(new WildcardItemHolder(item, context, getFragmentManager(), getChildFragmentManager()));
            }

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
         * Filters the loaded rows in place by a case-insensitive name match, removing the ones
         * that do not match, so a wider filter needs a reload. With allSelected the matches are
         * added to the id map. Selection is refreshed in a posted task after the list has its new
         * rows; a null filter or an empty source does nothing.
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

            // Iterates backwards so removing a row does not shift the rows still to be visited.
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

        /**
         * Appends a page of recordings. With allSelected the new rows are added to the id map and
         * checked, so a select-all covers pages loaded later. With a previous select-all and an
         * empty list, the old choices are cleared first. Folder rows are rebuilt and filtered
         * again.
         */
        private void addRecordings(List<Recording> recordings) {
            final int firstPosition = getCount();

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

        /**
         * The duplicates view opens in selection mode whenever cached rows exist; the mode is
         * started in a posted task after the list has its rows.
         */
        private void handleDuplicatesFolderSelected() {
            recordings = RecordingItem.createItems(duplicateMngr.getCachedData());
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

        /**
         * As in the other handle methods, cached rows are shown at once and the manager is asked
         * to update for the current filter; the data listener replaces the rows when the answer
         * arrives.
         */
        private void handleExpiringFolderSelected() {
            recordings = RecordingItem.createItems(expiringMngr.getCachedData());
            expiringMngr.update(filterString);
        }

        /**
         * A folder with no recordings, ongoing ones included, only clears the loading state;
         * otherwise cached recordings are shown and a refresh is requested with the recording
         * listener.
         */
        private void handleInitializeRecordings(Folder folder) {
            if (folder.getRecordingCountIncludingOngoing() <= 0) {
                setLoading(false);
                return;
            }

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
            return folderStack.isEmpty()? null: getFolder((FolderStackItem)folderStack.peek());
        }

        /**
         * Rebuilds filteredSubFolders from subFolders with a case-insensitive name match; with an
         * empty filter it leaves filteredSubFolders as the caller set it.
         */
        private void filterSubFolders() {
            Utility.Log.v(TAG, "filterSubFolders: called");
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

        /**
         * Detaches this adapter: each manager's listener is cleared only if it is still this
         * adapter's, so one registered by another adapter is left in place. It also removes the
         * quota listener, drops all rows and the stack, cancels a pending filter run and releases
         * folder listeners.
         */
        public void close()
        {
            closed = true;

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
            recordings.clear();
            subFolders.clear();
            filteredSubFolders.clear();
            folderStack.clear();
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
            if(null == timers)
            {
                Utility.Log.e(TAG, "removeTimerItem: timers null, tried to remove id: %d", programId);
                return false;
            }
            boolean removed = false;
            // Removes the first timer with this program id only.
            for(int i = 0; i < timers.size(); i++)
            {
                TimerItem item = (TimerItem) timers.get(i);
                if(item.getRecording().getProgramId() == programId)
                {
                    timers.remove(i);
                    removed = true;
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
            // Removes the first rule with this id only.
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
            // If the previous run has not started yet and was forced, the new run stays forced;
            // cancelling it must not turn a needed reload into a local filter.
            if(filterOperation != null && !forceUpdate && ! filterOperation.operationFinished && (filterOperation.forceUpdate))
            {
                Utility.Log.v(TAG, "scheduleFiltering: previous filterOperation didn't finish, enabling forceUpdate");
                forceUpdate = true;
            }
            handler.removeCallbacks(filterOperation);
            filterOperation = new FilterOperation(eraseOldSelection, forceUpdate);
            handler.postDelayed(filterOperation, delayMillis);
        }

        /**
         * Opens a folder. All rows and selection state are reset first. Timers and wildcard rules
         * cannot be checked. A folder the manager does not know falls back to root once folders
         * are cached, or waits in requestedSelection otherwise. With folder rows the folder is
         * pushed on the stack, with its path built when the stack is empty, and loaded by type.
         * Without folder rows the stack holds only this folder. Menu, title and header follow.
         */
        private  void setFolder(Folder requestedFolder, Folder olderFolder, boolean forceReload)
        {
            Utility.Log.v(TAG, "setFolder: folder=%s type=%d", requestedFolder.getId(), requestedFolder.getFolderType());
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
            // The floating header is shown in full again for the new folder.
            header.setY(headerY);

            showQuota = requestedFolder.getId() == 0 && showFolders;

            if(olderFolder != null && ! requestedFolder.equals(olderFolder))
            {
                focusRecordingProgramId = null;
                setCheckability(requestedFolder.getFolderType() != Folder.TIMER_FOLDER && requestedFolder.getFolderType() != Folder.WILDCARD_FOLDER);
            }

            // Id 0 is root and needs no lookup.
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
                            // If the path is unknown, the root hierarchy is loaded with this
                            // adapter as listener. Its onFolderChanged then finds
                            // requestedSelection and calls setFolder again, this time with the
                            // path known.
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
                        // A cached folder is used only if it has no subfolders or they are loaded;
                        // otherwise the view waits for onFolderChanged.
                        if(loadedFolder.getSubFolderCount() == 0 || loadedFolder.getSubFolders() != null)
                        {
                            Utility.Log.v(TAG, "setFolder: got cached folder: %s - %s", loadedFolder.getId(), loadedFolder.getName(getContext()));
                            onFolderChanged(loadedFolder);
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
            // The filter header is hidden in views that show a banner row instead or when the
            // layout has no header.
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

        /**
         * Both id and type must match, so a predefined folder is not mistaken for a plain folder
         * with the same id.
         */
        private boolean isCurrentFolder(Folder folder)
        {
            Folder current = getCurrentFolder();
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

        /**
         * Only plain folders (type 0) count as unlocked for the player.
         */
        private boolean isCurrentFolderUnlocked()
        {
            Folder folder = getCurrentFolder();
            return folder != null && folder.getFolderType() == 0;
        }


        /**
         * Dumps the stack to the log only when verbose logging is on.
         */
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

        /**
         * Updates each cached rule's match count from the timer manager before wrapping the rules
         * as rows.
         */
        private void setWildcards()
        {   
            List rules = wildcardMngr.getCachedData();
            Iterator i = rules.iterator();
            while(i.hasNext())
            {
                WildcardRule rule = (WildcardRule) i.next();
                rule.setMatchCount(TimerManager.getInstance().getWildcardMatches(rule.getId()).size());
            }
            wildcards = WildcardItem.createItems(rules);
        }

        /**
         * Pushes the path's folders in the order they pop off it, so the path's top ends up at the
         * bottom of folderStack. Returns false when the hierarchy is not known yet.
         */
        private boolean updateFolderStackToSelection(Folder selection)
        {
            Stack path = recsMngr.getPathToFolder(selection);
            if(path == null)
            {
                Utility.Log.v(TAG, "updateStackToSelection: hierarchy not known");
                return false;
            }
            while( ! path.isEmpty())
            {
                folderStack.push(new FolderStackItem((Folder) path.pop()));
            }
            Utility.Log.v(TAG, "updateStackToSelection: stack size is now %d", folderStack.size());
            return true;
        }

        /**
         * Checks the list rows again for the recordings in selectedRecordingIds and drops ids
         * whose recording is no longer listed, e.g. after a filter removed it. Row position is the
         * folder rows plus one header row (not in the expiring view) plus the quota row plus the
         * index.
         */
        private void refreshFilteredSelection()
        {
            // refresh the selection
            list.clearChoices();
            if(selectedRecordingIds.size() > 0)
            {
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
                            int offset = adapter.filteredSubFolders.size() + (showHeader && !isCurrentExpiringFolder() ? 1 : 0) + o + (showQuota ? 1 : 0);
                            list.setItemChecked(offset, true);
                            found = true;
                            break;
                        }
                    }
                    if( ! found)
                    {
                        Utility.Log.v(TAG, "refreshFilteredSelection: selection not found: %s", rec.getName());
                        selectedRecordingIds.remove((int) rec.getProgramId());
                    }
                }
            }
        }

        /**
         * Replaces all rows with a new full list. A null list means a load error and keeps the
         * current rows. With allSelected only the added tail is checked: from 20 to 30 recordings,
         * 10 rows are checked from the old count on. If the list contains focusRecordingProgramId,
         * the list scrolls to that row in a posted task, and the focus is then cleared.
         */
        private void updateRecordings(List ret, boolean smoothScroll)
        {
            if(ret == null) // error loading data
            {
                Utility.Log.v(TAG, "updateRecordings: null recordings - ignore");
                return;
            }
            else
            {
                Utility.Log.v(TAG, "updateRecordings: num recs: %d", ret.size());
            }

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
                    position = focus;
                }
                else
                {
                    // The focus row is shifted by the folder, quota and header rows unless the
                    // folder pane is used.
                    position = focus + filteredSubFolders.size() + (showQuota ? 1 : 0) + (showHeader && ! isCurrentRecycleBinFolder() && ! isCurrentExpiringFolder() && ! isCurrentDuplicatesFolder() ? 1 : 0);
                }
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


        /**
         * Counts folder rows, data rows, the loading row, the quota row and one header or banner
         * row. The header row is left out in the expiring view, and the recycle bin and duplicates
         * views count their banner here.
         */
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
            return (filteredSubFolders.size() + data.size() + (loading ? 1 : 0) + (showQuota ? 1 : 0) + ((showHeader && ! isCurrentExpiringFolder() || isCurrentRecycleBinFolder() || isCurrentDuplicatesFolder()) ? 1 : 0));
        }

        /**
         * Rows before the first recording: folder rows, the quota row and the header row except in
         * the expiring view.
         */
        public int getFirstRecordingPosition()
        {
            return filteredSubFolders.size() + (showQuota ? 1 : 0) + ((showHeader && ! isCurrentExpiringFolder()) ? 1 : 0);
        }

        /**
         * Rows are built from the adapter's own lists in getView, so no item is returned.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        /**
         * Ids are positions, so they change when rows move; see hasStableIds.
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Throws if the position is not a recording row, since the row is read from recordings by
         * the computed index.
         */
        public final Recording getRecordingByPosition(final int pos)
        {
            return ((RecordingItem) recordings.get(getIndexInRecordings(pos))).getRecording();
        }

        public int getRecordingsCount()
        {
            return recordings.size();
        }

        /**
         * Matches the nine row types 0 to 8 returned by getItemViewType.
         */
        @Override
        public int getViewTypeCount()
        {
            return 9;
        }

        /**
         * The checks run in order, so earlier rows win: header at 0, then quota, then the loading
         * row last, then folder rows, then the per-view row types. Position 0 is the banner in the
         * recycle bin and duplicates views because the header is not given there.
         */
        @Override
        public int getItemViewType(int pos)
        {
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

        /**
         * Each row type is built by its own method. Timers are taken at pos - 1 because only the
         * header spacer comes before them in the timers view.
         */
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
         * Asks the manager of the current view; the newest, timers and wildcard views fall back to
         * the folder recordings manager.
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

        /**
         * Starts loading the next page for the current view unless a load is running. A local
         * loading flag records whether a load started; only then is the progress row shown and
         * this adapter posted, whose run() redraws the list.
         */
        @Override
        protected void loadMoreData()
        {
            boolean loading = false;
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
                list.postDelayed(this, 1L);
            }
        }

        /**
         * Also updates the day TodayChecker compares against, so rows drawn after midnight show
         * the date in full.
         */
        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            todayChecker.updateToday();
        }

        /**
         * Adds the new folder to the manager and reloads the parent, but only when the parent is
         * shown.
         */
        public void notifyFolderAdded(Folder parent, Folder folder)
        {
            if (showFolders) {
                if (isCurrentFolder(parent)) {
                    recsMngr.addSubFolder(parent.getId(), folder);
                    RecordingsFragment.this.adapter.setFolder(parent, false);
                }
            }
        }

        /**
         * Removes the folder from the manager and returns true when the shown folder matches, so
         * the caller can move back one level.
         */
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

        /**
         * More than one entry means there is a parent to go back to.
         */
        public boolean hasParentFolder()
        {
            return folderStack.size() > 1;
        }

        /**
         * Pops the folder shown and then the one under it, which setFolder pushes again as the
         * current folder; the popped folder is passed as the older folder so checkability is
         * refreshed. Returns the scroll position saved for the folder returned to.
         */
        public ScrollPosition moveToPreviousFolder(boolean refresh)
        {
            // Pop the current folder, then the one below it, which setFolder makes current again.
            Folder prevFolder = ((FolderStackItem) folderStack.pop()).folder;
            Utility.Log.v(TAG, "moveToPreviousFolder: move back to %s", folderStack.peek());

            final FolderStackItem folderStackItem = ((FolderStackItem) folderStack.pop());
            final Folder currentFolder = folderStackItem.folder;
            setFolder(currentFolder, prevFolder, refresh);
            return folderStackItem.scrollPos;
        }

        /**
         * Rebuilds the subfolder rows. Root first gets the eight predefined folders in a fixed
         * order, each named from resources, and then the real subfolders; other folders get only
         * their real subfolders.
         */
        public void refreshSubFolders()
        {
            Folder folder = getCurrentFolder();
            subFolders.clear();
            filteredSubFolders.clear();

            if (DataTools.isRootFolder(folder)) {
                final Folder rulesFilter = Folder.createPredefinedFolder(Folder.WILDCARD_FOLDER);
                rulesFilter.setName(getString(R.string.recs_rules_name));
                subFolders.add(rulesFilter);
                filteredSubFolders.add(rulesFilter);

                final Folder recycleBinFilter = Folder.createPredefinedFolder(Folder.RECYCLE_BIN_FOLDER);
                recycleBinFilter.setName(getString(R.string.recs_recycle_bin_name));
                subFolders.add(recycleBinFilter);
                filteredSubFolders.add(recycleBinFilter);

                final Folder duplicatesFilter = Folder.createPredefinedFolder(Folder.DUPLICATES_FOLDER);
                duplicatesFilter.setName(getString(R.string.recs_remove_duplicates_name));
                subFolders.add(duplicatesFilter);
                filteredSubFolders.add(duplicatesFilter);

                final Folder timersFilter = Folder.createPredefinedFolder(Folder.TIMER_FOLDER);
                timersFilter.setName(getString(R.string.recs_timers_name));
                subFolders.add(timersFilter);
                filteredSubFolders.add(timersFilter);

                final Folder newestFilter = Folder.createPredefinedFolder(Folder.NEWEST_FOLDER);
                newestFilter.setName(getString(R.string.newest_folder_name));
                subFolders.add(newestFilter);
                filteredSubFolders.add(newestFilter);

                final Folder expiringFilter = Folder.createPredefinedFolder(Folder.EXPIRING_FOLDER);
                expiringFilter.setName(getString(R.string.recs_expiring_name));
                subFolders.add(expiringFilter);
                filteredSubFolders.add(expiringFilter);

                final Folder moviesFilter = Folder.createPredefinedFolder(Folder.MOVIES_FOLDER);
                moviesFilter.setName(getString(R.string.movies_folder_name));
                subFolders.add(moviesFilter);
                filteredSubFolders.add(moviesFilter);

                final Folder seriesFilter = Folder.createPredefinedFolder(Folder.SERIES_FOLDER);
                seriesFilter.setName(getString(R.string.series_folder_name));
                subFolders.add(seriesFilter);
                filteredSubFolders.add(seriesFilter);
            }
            if (folder != null && folder.getSubFolderCount() > 0) {
                subFolders.addAll(Arrays.asList(folder.getSubFolders()));
                filteredSubFolders.addAll(Arrays.asList(folder.getSubFolders()));
            }
        }

        /**
         * Receives hierarchy loads from the recordings manager. A folder that is not current is
         * replaced by the result of getSubFolder for the current folder's id when it is its
         * subfolder. Otherwise a pending requestedSelection is opened and nothing else happens. A
         * matching folder replaces the top of the stack, and its subfolders and recordings load.
         */
        @Override
        public void onFolderChanged(Folder folder)
        {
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

        /**
         * Removes only the first row with this program id.
         */
        public final void removeRecording(final long programId)
        {
            for (int i = 0; i < recordings.size(); ++i) {
                if (((RecordingItem) recordings.get(i)).getRecording().getProgramId() == programId) {
                    recordings.remove(i);
                    break;
                }
            }
        }

        /**
         * Ids are positions, so they are not stable.
         */
        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        /**
         * Applies timer and wildcard changes. A removed timer drops its row and its rule's row. A
         * removed, updated or added rule makes the managers refresh, and an added rule is appended
         * to the rows at once while wildcards are loaded. Only real row removals redraw here, and
         * a closed adapter ignores all of them.
         */
        public void onTimerAction(TimerChangedEvent.Action action, long id, WildcardRule rule)
        {
            if (closed) return;

            boolean updateNeeded = false;
            if (action == TimerChangedEvent.Action.REMOVED && timers != null) {
                updateNeeded = removeTimerItem(id);
                if (rule != null) {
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

        /**
         * The quota bar redraws from the cached quota.
         */
        @Override
        public void quotaUpdated(Quota quota)
        {
            notifyDataSetChanged();
        }

        /**
         * Moves the floating header with the scroll. The delta is the change in the first child's
         * top since the last call. When the first visible row changes, the previous top is
         * estimated from the trend so the header does not jump. E.g. a top going from -20 to -35
         * moves the header up 15 px, clamped between minus its height and 0.
         */
        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
        {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            final int itemScrolled = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : -1;
            if (firstVisibleItem != prevVisibleItem) { // Switched index
                prev = itemScrolled - direction;
            }
            prevVisibleItem = firstVisibleItem;

            int delta = itemScrolled - prev;

            if (delta < 0) {
                direction = Math.max(direction - 1, -5);
            } else if (delta > 0) {
                direction = Math.min(direction + 1, 5);
            }

            headerY += delta;

            prev = itemScrolled;
            headerY = Math.min(Math.max(-header.getMeasuredHeight(), headerY), 0);
            header.setY(headerY);
        }

        /**
         * Any scroll clears the quota hide flag and hides the keyboard. When scrolling stops, the
         * header snaps fully in or out. With a measured height of 120 the thresholds are -24 and
         * -96: at -30 it slides in if the trend is positive and out if it is negative; with a zero
         * trend it stays at -30.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            super.onScrollStateChanged(view, scrollState);
            hideQuotaBar = false;
            if (recsFilter == null) return;

            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Hide keyboard if scrolled
                hideFilterKeyboard();
                recsFilter.clearFocus();
            }
            // A list too short to scroll always shows the full header.
            if (!list.canScrollVertically(1) && !list.canScrollVertically(-1)) {
                headerY = 0;
                header.setY(headerY);
            }
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                animDuration = 100;
            }

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                float currentY = header.getY();
                int currentVisItem = view.getFirstVisiblePosition();
                int headerHeight = -header.getMeasuredHeight();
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
                // Resets the scroll tracking so the next scroll starts fresh.
                animDuration = 250;
                prev = 0;
                prevVisibleItem = -1;
                direction = 0;
            }
        }

		/**
		 * One delayed filter run. Quota and folder rows are updated for the filter first. A view
		 * whose data is fully loaded is filtered in place, unless the run erases or is forced.
		 * Otherwise the rows and the current view's manager cache are cleared and loadMoreData
		 * fetches pages for the new filter, unless a load is already running.
		 */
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
				
				// Marked finished before it starts, so a later scheduleFiltering no longer carries
				// this run's force flag.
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

		/**
		 * Receives data from the paged managers for all recording views and the timers view. Only
		 * data for the folder shown is used, since one listener serves every view.
		 */
		private class RecordingDataListener implements AbstractPagedDataManager.DataChangedListener<Folder> {

			@Override
			public void onDataAdded(Folder folder, List list) {
				if (closed)
					return;

				Utility.Log.v(TAG, "RecordingDataListener: onDataAdded");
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
						// The duplicates view opens in selection mode after each update as well.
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
					// The empty search text shows only after the search has no more data and no
					// rows.
					if (isCurrentSearchFolder() && recordings.size() == 0)
						noSearchContentView.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Receives data for the wildcard rules view; every change rebuilds the rule rows so their
		 * match counts are recomputed.
		 */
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
		
		/**
		 * Points every shared manager at this adapter's listeners again, each tagged with its
		 * predefined folder so the listener can tell which view the data is for.
		 */
		public void resume() {
			closed = false;
            // update AbstractPagedDataManager listeners so they point to this Fragment again
            timersMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(Folder.TIMER_FOLDER));
            allRecsMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(Folder.NEWEST_FOLDER));
			wildcardMngr.setListener(wildcardDataListener, Folder.createPredefinedFolder(Folder.WILDCARD_FOLDER));
			searchMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(Folder.SEARCH_FOLDER));
            expiringMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(Folder.EXPIRING_FOLDER));
            recycleBinMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(Folder.RECYCLE_BIN_FOLDER));
			moviesMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(Folder.MOVIES_FOLDER));
            seriesMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(Folder.SERIES_FOLDER));
			duplicateMngr.setListener(recordingDataListener, Folder.createPredefinedFolder(Folder.DUPLICATES_FOLDER));
		}
		
		/**
		 * Posted by loadMoreData so the progress row appears after the current layout pass.
		 */
		public void run() {
			adapter.notifyDataSetChanged();
		}

        /**
         * Opens the folder with forceReload.
         */
        public void setFolder(Folder folder) {
            setFolder(folder,true);
        }

		public boolean shouldListHideQuotaBar() {
			return hideQuotaBar;
		}

		/**
		 * Stores the list's current scroll position in the entry for the folder shown, before
		 * another folder replaces it.
		 */
		public void storeScrollPositionForCurrentFolder(ListView list) {
			if (!folderStack.isEmpty())
				((FolderStackItem) folderStack.peek()).scrollPos.read(list);
		}

        /**
         * Keeps at most one row expanded: the previously expanded row collapses first. Passing
         * null only collapses it.
         */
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
         * Sets a new folder id on the listed recordings that were moved, so rows in search results
         * show the new folder path.
         */
        public void updateRecordingFolders(long[] recordingIds, long newFolder) {

            if (recordingIds == null || recordings == null)
                return;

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

        /**
         * Playability depends on WLAN state, so rows are redrawn.
         */
        @Override
        public void wlanStatusChanged(boolean status) {
            notifyDataSetChanged();
        }
    }

	/**
	 * Runs after a successful move or delete call. A null target means delete. It updates the
	 * manager and the list for each id, ends selection mode and refreshes quota. It then reloads
	 * the folder hierarchy or the current folder depending on the layout and view, and refreshes
	 * the duplicates view.
	 */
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
		
		/**
		 * A moved recording stays listed in the newest, search and expiring views, while in a
		 * plain folder the row is removed.
		 */
		private void update(long id) {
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
			
			// The callback may come after the fragment has been detached.
			if (!isAdded()) {
				return;
			}

            if (this.recordingIds != null) {
                for (long id: this.recordingIds) {
                    update(id);
                }
            }

            adapter.allSelected = false;
            endSelectionMode();
			
			PrivirelApplication.getInstance().getQuotaProvider().updateQuota();
			
			// recordings list shows subfolders
			if (!usesFolderFragment && !adapter.isCurrentSearchFolder())
				PrivirelApplication.getInstance().getRecordingsManager().updateFolderHierarchy(adapter);
			else if (!usesFolderFragment ||
					(!adapter.isCurrentNewestFolder() && !adapter.isCurrentExpiringFolder())) {
				
				if (adapter.isCurrentSearchFolder() && this.recordingIds != null && to != null) {
					// if moved a rec in search results folder, the rec's folder id changes
                    adapter.updateRecordingFolders(this.recordingIds, to.getId());
				}
				else if (usesFolderFragment) {
					// the current folder might not have the correct number of recordings so
					// get the latest, updated version of it from the RecordingsManager
					Folder current = adapter.getCurrentFolder();
					if (current != null) {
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

    /**
     * Holder class for normal recording items
     */
    private class RecordingItemHolder implements ChannelManager.ChannelListListener, View.OnClickListener {

        /**
         * Row context used for inflation, formats and images.
         */
        private Context context;

        private ImageView channelLogo, channelLogoSecondary, thumbnail;
        private CustomTextView title, description;
        private CheckBox checkBox;
        private TextView dateTime;
        private TextView duration;
        private ImageView playButton;
        private TextView expiration;
        private TextView folderPath;
        private View detailsLayout;
        private View unwatchedIcon;
        private ViewSwitcher switcher;
        private ProgressBar progressBar;

        /**
         * Channel whose logo is loaded; starts at 0 and is set only after a successful load.
         */
        private int currentChannelId;

        /**
         * Built once per holder from localized patterns; the today pattern is used when the start
         * time is today.
         */
        private SimpleDateFormat dateTimeFormat;
        private SimpleDateFormat todayTimeFormat;
        /**
         * Reused buffer and field position for format(), cleared before each use.
         */
        private StringBuffer timeBuffer;
        private FieldPosition pos;

        // Data
        private RecordingItem data;
        /**
         * Position of the bound row.
         */
        private int position;

        /**
         * The checkbox is not clickable, so taps reach the list row and the list's checked state
         * stays the only source of truth.
         */
        public RecordingItemHolder(View convertView, Context appContext) {
            context = appContext;
            channelLogo = (ImageView) convertView.findViewById(R.id.rec_channel_logo);
            channelLogoSecondary = (ImageView) convertView.findViewById(R.id.rec_channel_logo_secondary);
            thumbnail = (ImageView) convertView.findViewById(R.id.rec_thumbnail);
            title = (CustomTextView) convertView.findViewById(R.id.rec_title);
            checkBox = (CheckBox) convertView.findViewById(R.id.rec_checkbox);
            switcher = (ViewSwitcher) convertView.findViewById(R.id.rec_switcher);
            description = (CustomTextView) convertView.findViewById(R.id.rec_description);
            detailsLayout = convertView.findViewById(R.id.rec_details_layout);
            dateTime = (TextView) convertView.findViewById(R.id.rec_date);
            folderPath = (TextView) convertView.findViewById(R.id.rec_folder_path);
            duration = (TextView) convertView.findViewById(R.id.rec_duration);
            playButton = (ImageView) convertView.findViewById(R.id.rec_play_button);
            unwatchedIcon = convertView.findViewById(R.id.rec_unwatched_icon);
            expiration = (TextView) convertView.findViewById(R.id.rec_expiration);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

            dateTimeFormat = new SimpleDateFormat(context.getString(R.string.recording_item_date_time),
                    PrivirelApplication.getLocale());
            todayTimeFormat = new SimpleDateFormat(context.getString(R.string.timer_item_today_time),
                    PrivirelApplication.getLocale());
            timeBuffer = new StringBuffer();
            pos = new FieldPosition(0);

            playButton.setOnClickListener(this);

            checkBox.setClickable(false);
        }

        /**
         * Fade animations are used only right after a mode change; otherwise rows switch without
         * animation.
         */
        private void setSwitcherAnimationEnabled(boolean enabled) {
            if (!enabled) {
                switcher.setInAnimation(null);
                switcher.setOutAnimation(null);
            } else {
                switcher.setInAnimation(adapter.context, android.R.anim.fade_in);
                switcher.setOutAnimation(adapter.context, android.R.anim.fade_out);
            }
        }

        /**
         * Redraws all rows after starting playback, so watched state updates.
         */
        private void startPlayback() {
            PlayerHelper.openRecordingPlayer(data.getRecording(),
                    adapter.isCurrentFolderUnlocked(), context,
                    new Container(null, null, null,
                            "recordings-view"));

            list.invalidateViews();
        }

        /**
         * Play opens the player only when the play overlay is shown; any other overlay explains
         * why playback is blocked. In selection mode a tap expands the row. Otherwise it opens the
         * recording's details, in a second pane when the screen is not small.
         */
        @Override
        public void onClick(View v) {
            // Save the program id of the last pressed recording
            if (data != null) {
                focusRecordingProgramId = data.getRecording().getProgramId();
            }

            final FragmentActivity activity = getActivity();
            if (v == playButton) {
                // The overlay drawable id stored as the tag in update() tells whether the
                // recording can play.
                Integer overlay = (Integer) playButton.getTag();
                if (overlay.equals(R.drawable.ic_play)) {
                    endSelectionMode();
                    startPlayback();
                } else {
                    // check why not playable
                    RecordingUtil.displayRecordingPlaybackPreventionDialog(activity, overlay);
                }
            } else if (isSelectionModeActive()) {
                adapter.toggleItemExpanded(data);
            } else if (data != null && data.getRecording() != null) {
                // For a folder of type 0 the detail page is opened with the flag that reopens
                // the folder view on back key press
                boolean openedFromNewest = false;

                boolean isDualPaneDetails = !activity.getResources().getBoolean(R.bool.small_screen);

                Folder folder = adapter.getCurrentFolder();
                if (folder != null && folder.getFolderType() == 0) {
                    openedFromNewest = true;
                }

                RecordingUtil.openDetails(isDualPaneDetails, activity,
                        data.getRecording().getProgramId(), null,
                        false, openedFromNewest, activity.getSupportFragmentManager());
            }
        }

        /**
         * Binds the row to a recording. It sets the channel logo, the thumbnail, a single-line
         * title and description (full text when expanded), the start date or today's time and the
         * duration. It shows the folder path in the search and newest views, sets the play
         * overlay, watched state, an expiration column when asked, and a progress bar.
         */
        public void update(int position, RecordingItem data, boolean showExpiration) {
            this.data = data;
            this.position = position;

            final boolean expanded = data.isExpanded();

            // Reused rows may come from a state where the button was disabled.
            playButton.setEnabled(true);

            Recording recording = data.getRecording();
            updateChannelLogo();

            // Details layout is clickable only while selection mode is active
            if (isSelectionModeActive() && detailsLayout != null) {
                detailsLayout.setOnClickListener(this);
            } else if (detailsLayout != null) {
                detailsLayout.setOnClickListener(null);
                detailsLayout.setClickable(false);
            }

            ImageLoader.loadImageWithDimenSize(
                    context,
                    recording.getImageUrl(
                            getResources().getDimensionPixelSize(R.dimen.recording_item_thumbnail_width),
                            getResources().getDimensionPixelSize(R.dimen.recording_item_thumbnail_height)),
                    thumbnail,
                    0,
                    R.dimen.recording_item_thumbnail_width,
                    R.dimen.recording_item_thumbnail_height);

            // Expanded rows pass true, so the full text is shown.
            data.singleLineTitle = singleLineSetText(title, recording.getName(), data.singleLineTitle, expanded, null);
            data.singleLineDescription = singleLineSetText(description, recording.getDescription(), data.singleLineDescription, expanded, descCutApproximator);

            Date startDate = recording.getStartTime();
            timeBuffer.setLength(0);
            boolean isToday = adapter.todayChecker.isToday(startDate.getTime());
            dateTime.setText((isToday ? todayTimeFormat : dateTimeFormat).format(startDate, timeBuffer, pos));
            duration.setText(AppUtility.getFormattedDuration(context, recording.getDurationInSeconds() * 1000));

            folderPath.setVisibility(View.GONE);
            if (adapter.isCurrentSearchFolder() || adapter.isCurrentNewestFolder()) {
                Long folderId = recording.getFolderId();

                // Assume 0 when folder id is null
                if (folderId == null) {
                    folderId = Long.valueOf(0);
                }

                Folder folder = adapter.recsMngr.getFolder(folderId);
                if (folder != null) {
                    String folderName = adapter.recsMngr.getFullFolderPathAsString(getContext(), folder, true);
                    if (folderName != null) {
                        folderPath.setText(folderName);
                        folderPath.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Ongoing recordings keep their switcher as it is.
            if (recording.getState() != Recording.RecordingState.ongoing) {
                checkSwitcher();
            }

            if (data.isExpanded()) {
                title.setSingleLine(false);
                description.setSingleLine(false);
            } else {
                title.setSingleLine(true);
                description.setSingleLine(true);
            }

            // The overlay is also stored as the tag for onClick.
            int overlay = AppUtility.getPlayButtonOverlayForRecording(PlayerHelper.isRecordingPlayable(recording));

            playButton.setImageResource(overlay);
            playButton.setContentDescription(RecordingPlayability.Playable ==
                    PlayerHelper.isRecordingPlayable(recording) ? getString(R.string.play) : getString(R.string.not_playable));
            playButton.setTag(overlay);

            unwatchedIcon.setVisibility(recording.isWatched() ? View.INVISIBLE : View.VISIBLE);

            if (expiration != null) {
                // Try to get the expiration date, but if it returns null we want to try get the validTo
                Date expirationDate = (recording.getRemovalDate() != null) ? recording.getRemovalDate() : recording.getValidTo();
                // check if we will show expiration column
                if (showExpiration && expirationDate != null) {
                    // Fill expiring time view
                    expiration.setVisibility(View.VISIBLE);

                    Date datenow = new Date();
                    String formattedValue = AppUtility.getExpirationTimeText(context.getResources(), datenow, expirationDate);
                    expiration.setText(formattedValue);

                    // Show the text as "expiring soon" when seven days or less remain
                    Duration durationInDays = Duration.between(Instant.ofEpochMilli(datenow.getTime()), Instant.ofEpochMilli(expirationDate.getTime()));
                    // Days are whole days cut down, so 7 days and 23 hours still counts as 7 and
                    // gets the expiring-soon colour, as does a date already past.
                    expiration.setTextColor(ContextCompat.getColor(context, (durationInDays.toDays() <= 7) ? R.color.expiring_soon_text : R.color.primary_text));
                } else {
                    expiration.setVisibility(View.GONE);
                }
            }

            if (recording.isPinProtected()) {
                thumbnail.setContentDescription(
                        context.getResources().getString(R.string.recording_description_pin_protected));
            } else {
                thumbnail.setContentDescription(null);
            }

            // Progress bar is shown only when there is progress to display
            if (progressBar != null) {
                int progressPercentage = recording.getProgressToDisplay();
                progressBar.setProgress(progressPercentage);
                // Hidden at 0 percent or less; ongoing recordings get a different bar drawable.
                progressBar.setVisibility(progressPercentage <= 0 ? View.GONE : View.VISIBLE);
                progressBar.setProgressDrawable((recording.getState() == Recording.RecordingState.ongoing)
                        ? ContextCompat.getDrawable(getContext(), R.drawable.progress_bar_color_ongoing_recording) :
                        ContextCompat.getDrawable(getContext(), R.drawable.progress_bar_color));
            }
        }

        /**
         * Checks switcher view status and displays correct view.
         */
        public void checkSwitcher() {
            // Child 0 is the normal view and child 1 the checkbox; the switcher turns only when it
            // shows the wrong one for the current mode. A row drawn 40 ms after the mode started
            // fades, while one scrolled into view later switches without animation.
            int idx = switcher.getDisplayedChild();
            if ((isSelectionModeActive() && idx == 0)
                    || (!isSelectionModeActive() && idx == 1)) {
                long animTime = System.nanoTime() - actionModeChangeTime;
                animTime /= 1000000; // to milliseconds
                // Animate only if the selection mode changed less than 100 ms ago
                setSwitcherAnimationEnabled(animTime < 100);
                switcher.showNext();
            }
        }

        public void setChecked(boolean checked) {
            checkBox.setChecked(checked);
        }

        /**
         * Skips reloading when the row shows the same channel. The id is stored only after a
         * successful load, so onChannelListAvailable can try again once the channel list arrives.
         */
        private void updateChannelLogo() {
            final int channelId = data.getRecording().getChannelId();
            if (channelId == currentChannelId) return;

            SolidBackgroundTransformation trans = new SolidBackgroundTransformation(getResources().getColor(R.color.channel_logo_background));
            if (AppUtility.loadChannelLogo(channelId, channelLogo, this, context, trans)) {
                AppUtility.loadChannelLogo(channelId, channelLogoSecondary, this, context, null);
                currentChannelId = channelId;
            }
        }

        @Override
        public void onChannelListAvailable() {
            // The channel list may arrive after the fragment has been detached.
            if (!isAdded()) return;

            updateChannelLogo();
        }

        @Override
        public void onChannelListError() {
        }
    }

    /**
     * Holder class for folder items
     */
    private class FolderItemHolder implements View.OnClickListener {
        /**
         * Folder bound to this row; onClick opens it.
         */
        private Folder folder;
        private View root;
        private TextView title;
        private TextView recordingsCount;
        private View unwatched;
        private ImageView folderIcon;

        public FolderItemHolder(View root) {
            this.root = root;
            title = (TextView) root.findViewById(R.id.folder_item_title);
            recordingsCount = (TextView) root.findViewById(R.id.folder_item_recordings_count);
            unwatched = root.findViewById(R.id.folder_item_unwatched_icon);
            folderIcon = (ImageView) root.findViewById(R.id.folder_item_icon);
        }

        /**
         * Picks the text by counts and passes both counts to it: 0 subfolders and 1 recording
         * gives the singular recordings text; 2 subfolders and 1 recording gives the
         * folders-and-one-recording text.
         */
        private String getFolderItemSecondaryText(Folder folder, Resources resources) {
            int recordingCount = folder.getRecordingCountIncludingOngoing();
            int subFolderCount = folder.getSubFolderCount();

            int textId;
            if (folder.getSubFolderCount() == 0) {
                textId = recordingCount == 1 ? R.string.folder_item_num_recs_singular
                        : R.string.folder_item_num_recs;
            } else if (subFolderCount == 1) {
                textId = recordingCount == 1 ? R.string.folder_item_num_folder_and_rec
                        : R.string.folder_item_num_folder_and_recs;
            } else {
                textId = recordingCount == 1 ? R.string.folder_item_num_folders_and_rec
                        : R.string.folder_item_num_folders_and_recs;
            }

            return resources.getString(textId,
                    folder.getRecordingCountIncludingOngoing(),
                    folder.getSubFolderCount());
        }

        /**
         * Ends selection mode and opens the folder with the PIN check.
         */
        @Override
        public void onClick(View v) {
            Utility.Log.v(TAG, "onClick: select folder %s", folder.getName(getContext()));
            endSelectionMode();
            folderSelected(folder, true);
        }

        /**
         * Binds the row to a folder, using the manager's cached copy of plain folders when one
         * exists so the counts are current. Predefined folders hide the count line.
         */
        public void update(Folder folder) {
            // Use the cached version of the folder when there is one
            if (folder.getFolderType() == 0) {
                RecordingsManager.CachedFolder cachedFolder = adapter.recsMngr.getCachedFolder(folder);
                if (cachedFolder != null) {
                    folder = cachedFolder.getFolder();
                }
            }

            FoldersAdapter.setAutomationId(root, folder);
            this.folder = folder;
            title.setText(folder.getName(getContext()));

            if (folder.getFolderType() != 0) {
                recordingsCount.setVisibility(View.GONE);
            } else {
                recordingsCount.setVisibility(View.VISIBLE);
                Resources resources = recordingsCount.getResources();
                recordingsCount.setText(getFolderItemSecondaryText(folder, resources));
            }

            folderIcon.setImageResource(FoldersAdapter.getFolderIconResource(folder));
            unwatched.setVisibility(folder.hasUnseenRecordings() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holder class for the duplicate folder header
     */
    private class DuplicateHeaderHolder {
        /**
         * Button handlers built once per holder and reused when the row is rebound.
         */
        private final View.OnClickListener selectListener = v -> selectDuplicateItems();
        private final View.OnClickListener removeListener = v -> moveToRecycleBin();
        private IconButton removeButton;
        private IconButton selectButton;
        private final TextView headerText;

        public DuplicateHeaderHolder(View view) {
            removeButton = (IconButton) view.findViewById(R.id.remove_duplicates);
            selectButton = (IconButton) view.findViewById(R.id.select_duplicates);
            headerText = (TextView) view.findViewById(R.id.duplicate_header_text_part2);

            // Removal is disabled until something is checked; update() enables it.
            removeButton.setEnabled(false);
            selectButton.setEnabled(true);

            selectButton.setOnClickListener(selectListener);
            removeButton.setOnClickListener(removeListener);
        }

        /**
         * Updates the banner for the current selection. Each call subscribes again to the
         * duplicate manager's total count, which fills the text with the recording, total and
         * duplicate counts; subscriptions are cleared in onStop. The select button shows a cancel
         * text while rows are checked.
         */
        public void update(int itemCount, int selectedCount) {
            Resources resources = getResources();
            disposables.add(adapter.duplicateMngr.getTotalCount()
                    .subscribe(totalCount -> headerText.setText(String.format(
                                    resources.getString(R.string.duplicates_banner_text_part2),
                                    adapter.duplicateMngr.getRecordingsCount(), totalCount,
                                    adapter.duplicateMngr.getDuplicateCount())),
                            e -> {
                            }));

            removeButton.setEnabled(selectedCount > 0);
            removeButton.setText(R.string.duplicates_header_button_remove);
            if (selectedCount <= 0) {
                selectButton.setText(R.string.duplicates_banner_button_select);
            } else {
                selectButton.setText(R.string.duplicates_header_button_cancel);
            }
        }
    }

    /**
     * Holder class for the recycle bin header
     */
    private class RecycleBinHeaderHolder {
        /**
         * Restore and empty actions read the selection when clicked, so a whole-bin action outside
         * selection mode and a partial one inside it share the same handlers.
         */
        private final View.OnClickListener restoreListener = v -> restoreRecycleBin();
        private final View.OnClickListener removeListener = v -> clearRecycleBin();
        private final IconButton removeButton;
        private final IconButton restoreButton;

        public RecycleBinHeaderHolder(View view) {
            removeButton = (IconButton) view.findViewById(R.id.remove);
            restoreButton = (IconButton) view.findViewById(R.id.restore);

            restoreButton.setOnClickListener(restoreListener);
            removeButton.setOnClickListener(removeListener);
        }

        /**
         * Both buttons are disabled for an empty bin or when selection mode is active with 0
         * checked. A count of -1, meaning no selection mode, labels them for the whole bin;
         * otherwise the plural texts show the checked count, e.g. 3.
         */
        public void update(int itemCount, int selectedCount) {
            removeButton.setEnabled(itemCount != 0 && selectedCount != 0);
            restoreButton.setEnabled(itemCount != 0 && selectedCount != 0);

            // A negative selection count means the actions apply to the whole bin
            if (selectedCount < 0) {
                removeButton.setText(R.string.bin_banner_button_empty);
                restoreButton.setText(R.string.bin_banner_button_restore_all);
            } else {
                Resources resources = removeButton.getResources();
                removeButton.setText(resources.getQuantityString(R.plurals.bin_banner_button_remove, selectedCount));
                restoreButton.setText(resources.getQuantityString(R.plurals.bin_banner_button_restore_selection, selectedCount));
            }
        }
    }
}
