package com.welvofen.privirel.ng.ui.recordings;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.ui.CustomTextView;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.TextCutApproximator;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ng.ui.search.SearchFragment;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.RecordingPlayability;
import com.welvofen.privirel.ui.PrivirelApplication;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import privirel.model.Utility;
import privirel.ng.data.Folder;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;

/**
 * Fragment that displays main recording user interface screen.
 * That is, folder selection, newest folder, search view and scheduled recordings view.
 */
public class RecordingsFragment extends Fragment
        implements AbsListView.MultiChoiceModeListener, OnBackPressedListener,
        PinDialog.PinDialogListener, View.OnClickListener, FolderSelectedListener,
        AdapterView.OnItemClickListener, RecordingsSortPopup.SortPopupListener,
        TextWatcher, SearchFragment.SearchQueryListener, DetailsPane.RecordingListener,
        FolderNameDialogListener, WildcardsSortPopup.SortPopupListener,
        ChromecastListener.SessionStatus {
    private static final String TAG;

    private RecordingsAdapter adapter;
    private ListView list;
    private Long focusRecordingProgramId = null;
    private long actionModeChangeTime;

    private TextCutApproximator descCutApproximator = new TextCutApproximator();

    private CompositeDisposable disposables = new CompositeDisposable();

    private static final class RecordingItem extends BaseRecordingItem {
        private boolean expanded = false;

        private String singleLineTitle = null;
        private String singleLineDescription = null;

        public RecordingItem(Recording recording) {
            super(recording);
        }

        public static List createItems(List<Recording> recs) {
            List<RecordingItem> ret = new ArrayList<>();
            for (Recording rec : recs) {
                ret.add(new RecordingItem(rec));
            }

            return ret;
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

    /**
     * Holder class for normal recording items
     */
    private class RecordingItemHolder implements ChannelManager.ChannelListListener, View.OnClickListener {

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

        private int currentChannelId;

        private SimpleDateFormat dateTimeFormat;
        private SimpleDateFormat todayTimeFormat;
        private StringBuffer timeBuffer;
        private FieldPosition pos;

        // Data
        private RecordingItem data;
        private int position;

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

        private void setSwitcherAnimationEnabled(boolean enabled) {
            if (!enabled) {
                switcher.setInAnimation(null);
                switcher.setOutAnimation(null);
            } else {
                switcher.setInAnimation(adapter.context, android.R.anim.fade_in);
                switcher.setOutAnimation(adapter.context, android.R.anim.fade_out);
            }
        }

        private void startPlayback() {
            PlayerHelper.openRecordingPlayer(data.getRecording(),
                    adapter.isCurrentFolderUnlocked(), context,
                    new Container(null, null, null,
                            "recordings-view"));

            // Rows are redrawn so watched state and play overlays reflect the playback that has
            // just started.
            list.invalidateViews();
        }

        @Override
        public void onClick(View v) {
            // Save the program id of the last pressed recording
            if (data != null) {
                // The program id is recorded for any click with bound data, including play and
                // expand clicks, before any branch runs.
                focusRecordingProgramId = data.getRecording().getProgramId();
            }

            final FragmentActivity activity = getActivity();
            if (v == playButton) {
                // The tag holds the overlay drawable id set in update(); only the play icon starts
                // playback and any other overlay shows a dialog explaining why playback is
                // blocked. The tag must be set before the button can be clicked or this unboxing
                // fails.
                Integer overlay = (Integer) playButton.getTag();
                if (overlay.equals(R.drawable.ic_play)) {
                    // Selection mode ends before playback starts, so the player does not open over
                    // an active action mode.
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

                // Details open in dual-pane layout on screens not flagged as small.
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

        public void update(int position, RecordingItem data, boolean showExpiration) {
            this.data = data;
            this.position = position;

            final boolean expanded = data.isExpanded();

            playButton.setEnabled(true);

            Recording recording = data.getRecording();
            updateChannelLogo();

            // Details layout is clickable only while selection mode is active
            if (isSelectionModeActive() && detailsLayout != null) {
                // In selection mode, clicks on the details area toggle expansion through onClick;
                // outside it the listener is cleared and the area is made non-clickable, so
                // recycled rows do not keep an old listener.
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

            // The single-line cut text is stored on the item, so a recycled row bound to the same
            // item can reuse it rather than cutting it again.
            data.singleLineTitle = singleLineSetText(title, recording.getName(), data.singleLineTitle, expanded, null);
            data.singleLineDescription = singleLineSetText(description, recording.getDescription(), data.singleLineDescription, expanded, descCutApproximator);

            Date startDate = recording.getStartTime();
            // The shared buffer is cleared before each format call because SimpleDateFormat.format
            // appends to it; without this, dates from earlier rows would pile up in the text.
            timeBuffer.setLength(0);
            boolean isToday = adapter.todayChecker.isToday(startDate.getTime());
            // Today's recordings use the shorter today-time pattern and other days the full
            // date-time pattern; both use the application locale.
            dateTime.setText((isToday ? todayTimeFormat : dateTimeFormat).format(startDate, timeBuffer, pos));
            // The duration is given in seconds and the formatter is passed milliseconds, so 90 s
            // becomes 90000.
            duration.setText(AppUtility.getFormattedDuration(context, recording.getDurationInSeconds() * 1000));

            folderPath.setVisibility(View.GONE);
            // The folder path shows only in search and newest views, where one list holds
            // recordings from many folders; it stays hidden when the folder cannot be found or has
            // no path.
            if (adapter.isCurrentSearchFolder() || adapter.isCurrentNewestFolder()) {
                Long folderId = recording.getFolderId();

                // Assume 0 when folder id is null
                if (folderId == null) {
                    // A missing folder id is looked up as folder 0.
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

            // For ongoing recordings the switcher is left on its current child and is not synced
            // to the selection mode.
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

            // Playability is worked out here and again for the content description just below;
            // both must agree for the icon and its spoken label to match.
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
                // A progress of zero or less hides the bar; ongoing recordings use a separate
                // progress drawable.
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
            int idx = switcher.getDisplayedChild();
            // Child 0 is the normal view and child 1 the selection view; showNext is called only
            // when the displayed child does not match the selection mode, so repeated calls with
            // no mode change do nothing.
            if ((isSelectionModeActive() && idx == 0)
                    || (!isSelectionModeActive() && idx == 1)) {
                // actionModeChangeTime holds a System.nanoTime() value, so the difference is in
                // nanoseconds; e.g. 250000000 ns / 1000000 = 250 ms, which is past the 100 ms
                // limit and switches without animation.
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

        private void updateChannelLogo() {
            final int channelId = data.getRecording().getChannelId();
            // The logo is loaded again only when the channel changes. The current id is stored
            // only when the primary load reports success, so a failed load is tried again on the
            // next bind or when the channel list arrives.
            if (channelId == currentChannelId) return;

            // Only the primary logo gets the solid background; the secondary logo loads with no
            // transformation.
            SolidBackgroundTransformation trans = new SolidBackgroundTransformation(getResources().getColor(R.color.channel_logo_background));
            if (AppUtility.loadChannelLogo(channelId, channelLogo, this, context, trans)) {
                AppUtility.loadChannelLogo(channelId, channelLogoSecondary, this, context, null);
                currentChannelId = channelId;
            }
        }

        @Override
        public void onChannelListAvailable() {
            // The channel list can arrive after the fragment is detached; getResources() in
            // updateChannelLogo would throw then, so the callback does nothing.
            if (!isAdded()) return;

            updateChannelLogo();
        }

        @Override
        public void onChannelListError() {
        }
    }

    /**
     * Orders recordings by their start time.
     */
    private class RecordingDateComparator implements Comparator<Recording> {
        @Override
        public int compare(Recording first, Recording second) {
            // Only start times are compared; equal start times return 0, so the order of such
            // recordings depends on the sort used.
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
     * Holder class for folder items
     */
    private class FolderItemHolder implements View.OnClickListener {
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
         * The singular or plural string is picked from the recording count and the number of
         * subfolders (0, 1 or more). The format gets the recording count first and the subfolder
         * count second, so every one of the six strings must use that argument order.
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

        @Override
        public void onClick(View v) {
            // Selection mode ends before the folder changes, so selections do not carry into the
            // new folder.
            Utility.Log.v(TAG, "onClick: select folder %s", folder.getName(getContext()));
            endSelectionMode();
            folderSelected(folder, true);
        }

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

            // Counts are shown only for type-0 folders.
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

    private static final class WildcardItem extends BaseRecordingItem {
        private WildcardRule rule;

        public WildcardItem(WildcardRule rule) {
            // Wildcard items wrap a rule, not a recording, so the base recording is null; code
            // that calls getRecording() must not receive these items.
            super(null);
            this.rule = rule;
        }

        public static List createItems(List<WildcardRule> rules) {
            List<WildcardItem> ret = new ArrayList<>();
            for (WildcardRule rule : rules) {
                ret.add(new WildcardItem(rule));
            }

            return ret;
        }

        @Override
        public String getName() {
            return rule.getWildcard();
        }

        public WildcardRule getRule() {
            return rule;
        }
    }

    /**
     * Holder class for the duplicate folder header
     */
    private class DuplicateHeaderHolder {
        private final View.OnClickListener selectListener = v -> selectDuplicateItems();
        private final View.OnClickListener removeListener = v -> moveToRecycleBin();
        private IconButton removeButton;
        private IconButton selectButton;
        private final TextView headerText;

        public DuplicateHeaderHolder(View view) {
            removeButton = (IconButton) view.findViewById(R.id.remove_duplicates);
            selectButton = (IconButton) view.findViewById(R.id.select_duplicates);
            headerText = (TextView) view.findViewById(R.id.duplicate_header_text_part2);

            // Remove stays disabled until update() reports a selection.
            removeButton.setEnabled(false);
            selectButton.setEnabled(true);

            selectButton.setOnClickListener(selectListener);
            removeButton.setOnClickListener(removeListener);
        }

        public void update(int itemCount, int selectedCount) {
            Resources resources = getResources();
            // Each update adds a new subscription to the shared disposables and none is removed
            // here, so they build up until disposables is cleared. Errors are ignored and the
            // header text keeps its last value.
            disposables.add(adapter.duplicateMngr.getTotalCount()
                    .subscribe(totalCount -> headerText.setText(String.format(
                                    resources.getString(R.string.duplicates_banner_text_part2),
                                    adapter.duplicateMngr.getRecordingsCount(), totalCount,
                                    adapter.duplicateMngr.getDuplicateCount())),
                            e -> {
                            }));

            // Removal needs at least one selected item; with a selection, the select button
            // changes to cancel.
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

        public void update(int itemCount, int selectedCount) {
            // Both buttons are disabled when the bin is empty or the selection count is exactly
            // zero; a negative count leaves them enabled.
            removeButton.setEnabled(itemCount != 0 && selectedCount != 0);
            restoreButton.setEnabled(itemCount != 0 && selectedCount != 0);

            // A negative selection count means the actions apply to the whole bin
            if (selectedCount < 0) {
                removeButton.setText(R.string.bin_banner_button_empty);
                restoreButton.setText(R.string.bin_banner_button_restore_all);
            } else {
                Resources resources = removeButton.getResources();
                // Plural strings are picked from the selection count, e.g. 1 gives the singular
                // label and 3 the plural one.
                removeButton.setText(resources.getQuantityString(R.plurals.bin_banner_button_remove, selectedCount));
                restoreButton.setText(resources.getQuantityString(R.plurals.bin_banner_button_restore_selection, selectedCount));
            }
        }
    }
}
