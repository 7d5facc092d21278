package com.welvofen.privirel.ng.ui.epg;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.PermissionUtil;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.model.WlanStatusManager;
import com.welvofen.privirel.ng.model.program.ProgramManager;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimerOperationResult;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.recordings.FolderNameDialog;
import com.welvofen.privirel.ng.ui.recordings.FolderNameDialogListener;
import com.welvofen.privirel.ng.ui.recordings.PinDialog;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ng.ui.recordings.RecordingNotFoundForProgramActionEvent;
import com.welvofen.privirel.ng.ui.timer.ProgramTimerPopup;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.RecordingPlayability;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Action;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.RetrofitUtil;
import privirel.model.CredentialManager;
import privirel.model.TimeTools;
import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Folder;
import privirel.ng.data.Genre;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.RestProgram.ProgramStatus;
import privirel.ng.data.Series;
import privirel.ng.data.VodContentIconHelper;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;
import privirel.ng.data.rapi.Recording.RecordingState;

/**
 * A DialogFragment that acts as its own click, switch, folder-dialog, WLAN and cast-session
 * listener; the WLAN and cast callbacks only trigger a full redraw through updateDetails.
 */
public class DetailsPane extends BaseDialogFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
        , FolderNameDialogListener
        , WlanStatusManager.WlanStatusListener
        , ChromecastListener.SessionStatus {


    /**
     * Milliseconds between live progress updates while a program is ongoing: 15000 ms is 15
     * seconds.
     */
    private static final long POLL_INTERVAL = 15000;
    /**
     * Arguments TAG in: Determines whether this pane is used as a dialog or embedded to another
     * view.
     */
    static final String KEY_USE_DIALOG = "use_dialog";
    /**
     * Saved-state key for the parcelable program, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_CURRENT_PROGRAM = "current_program";
    /**
     * Saved-state key for the program id; it is written only when the id is non-null, so its
     * absence restores a null id.
     */
    private static final String KEY_CURRENT_PROGRAM_ID = "current_program_id";
    /**
     * Argument key read into pinUnlocked: when true, pin-protected recordings show their real
     * thumbnail and delete or move skip the pin check.
     */
    private static final String KEY_SHOW_UNLOCKED_THUMB = "key_show_unlocked_thumb";
    /**
     * Argument key read into hideRecordingButton, which onCreateView uses to hide the record
     * button right after inflating.
     */
    private static final String KEY_HIDE_RECORDING_BUTTON = "hide_recording_button";
    private static final String TAG = "DetailsPane";

    private TextView programName;
    private ProgressBar progressBar;
    private TextView description;
    private TextView genresView;
    private TextView seasonInfo;
    private ViewGroup mParentViewGroup;
    /**
     * Date-time format for start dates other than today or tomorrow; updateDetails picks among
     * this one and the next two by relative day.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat todayFormat;
    private SimpleDateFormat tomorrowFormat;
    /**
     * The host activity, set in onCreate; used for strings, date formats, image loading and
     * starting other activities.
     */
    private Context mContext = null;
    private boolean usedAsDialog = false;
    private boolean hideRecordingButton = false;
    private SwitchCompat reminderSwitch;
    private View reminderLayout;
    private ImageView thumbnailImage;
    private View startPlaybackButton;
    private View liveTitle;
    private TextView expiration;
    private TextView playbackDeniedMessage;
    /**
     * Program drawn by updateDetails; it can belong to a different id than mCurrentProgramId, and
     * refreshData treats such a mismatch as a reason to fetch.
     */
    private RestProgram mCurrentProgram;
    /**
     * Id of the program to show; a fetched program overwrites it with the program's own id.
     */
    private Long mCurrentProgramId;
    private View thumbnailLayout;

    /**
     * Represents current recording if available
     */
    private Recording currentRecording;
    private TextView programFolder;
    private View thumbOverlayPlay;
    private View descriptionProgress;
    private ImageView trashButton;
    private ImageView moveButton;
    private View recordButton;
    private ImageView recordButtonIcon;
    private TextView recordButtonText;
    private ImageView shareButton;
    private RecordingListener recordingListener;
    /**
     * Created when the fragment is constructed; used to post the completion work after a recording
     * is deleted.
     */
    private Handler handler = new Handler();
    /**
     * True while a program fetch is in flight; set only through setRefreshing so the description
     * spinner follows it.
     */
    private boolean refreshing = false;
    /**
     * Copy of the KEY_SHOW_UNLOCKED_THUMB argument; also passed to the recording player when
     * playback starts.
     */
    private boolean pinUnlocked;
    /**
     * Preferred cover sizes computed from the screen density in onCreate and handed to the image
     * choosers in loadProgramImage.
     */
    private ArrayList<String> coverSizeOptions;
    /**
     * Notification permission request, registered in onCreate and unregistered in onDestroy; its
     * result callback adds the pending reminder.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;
    private TextView imdbRating;

    /**
     * Shorthand that keeps the record button visible and treats pin-protected recordings as
     * locked.
     */
    public static DetailsPane newInstance(boolean usedAsDialog) {
        return newInstance(usedAsDialog, false, false);
    }

    /**
     * Stores the three flags in the fragment arguments so they survive recreation; onCreate reads
     * them back into fields.
     */
    public static DetailsPane newInstance(boolean usedAsDialog, boolean hideRecordingButton,
            boolean pinUnlocked) {
        DetailsPane pane = new DetailsPane();
        Bundle args = new Bundle();
        args.putBoolean(KEY_USE_DIALOG, usedAsDialog);
        args.putBoolean(KEY_HIDE_RECORDING_BUTTON, hideRecordingButton);
        args.putBoolean(KEY_SHOW_UNLOCKED_THUMB, pinUnlocked);
        pane.setArguments(args);
        return pane;
    }

    /**
     * Use this to set the program details pane to show the program info
     *
     * @param program Program to show
     * @param force will redraw the program even if it is currently visible
     */
    public void setProgram(Long programId, RestProgram program, boolean force) {
        Utility.Log.v(TAG, "setProgram: programId=%s, force=%b, mCurrentProgramId=%s, program=%s",
                programId, force, mCurrentProgramId, program);
        mCurrentProgramId = programId;
        mCurrentProgram = program;
        // When refreshData starts no fetch, the given program is drawn at once; for example force
        // false with a matching id and a program that already has metadata images redraws
        // immediately, while force true only redraws once the fetch completes.
        if (!refreshData(force)) {
            updateDetails();
        }
    }

    /**
     * Shows the recording's display progress, hiding the bar when it is zero; without a current
     * recording the bar is left untouched.
     */
    private void updateRecordingProgress() {
        if (currentRecording != null) {
            int progress = currentRecording.getProgressToDisplay();
            progressBar.setProgress(progress);
            progressBar.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Classifies a program against the current time; a null program or one missing its start or
     * end time stays Past.
     */
    private ProgramLiveStatus getProgramLiveStatus(RestProgram program) {
        ProgramLiveStatus status = ProgramLiveStatus.Past;

        if (program != null) {
            if (program.getStartTime() != null && program.getEndTime() != null) {
                Date now = new Date();
                // Ongoing when now lies strictly between start and end, or for a program with id 0
                // and duration 0; for example start 20:00, end 21:00 and now 19:30 gives Upcoming,
                // and now 21:30 gives Past.
                if ((now.after(program.getStartTime()) && now.before(program.getEndTime())
                        || program.getProgramId() == 0 && program.getDuration() == 0)) {
                    status = ProgramLiveStatus.Ongoing;
                } else if (now.before(program.getStartTime())) {
                    status = ProgramLiveStatus.Upcoming;
                }
            }
        }
        return status;
    }

    /**
     * Sets the live title, progress bar, play button and play overlay from the program's live
     * status, the recording and the channel's live-TV rights, then schedules the next
     * LiveProgressUpdater run.
     */
    private void updateLiveFeatures(Channel channel) {
        // Make sure all required variables are defined.
        if (mCurrentProgram == null || channel == null || progressBar == null || liveTitle
                == null) {
            // With a missing program, channel or view, everything live is hidden and any pending
            // poll is cancelled, so no further updates run until a later call succeeds.
            Utility.Log.e(TAG, "updateLiveFeatures: not properly initialized");
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (liveTitle != null) {
                liveTitle.setVisibility(View.GONE);
            }
            if (liveHandler != null) {
                liveHandler.removeCallbacks(liveUpdater);
                // Dropping the channel leaves the updater with nothing to redraw until
                // updateDetails assigns a channel again.
                liveUpdater.channel = null;
            }
            return;
        }

        // Only a Past program turns this off; Ongoing and Upcoming programs keep polling.
        boolean pollUpdates = true;

        ProgramLiveStatus status = getProgramLiveStatus(mCurrentProgram);

        if (status != ProgramLiveStatus.Upcoming) {
            if (status == ProgramLiveStatus.Ongoing) {
                progressBar.setVisibility(View.VISIBLE);
                // Elapsed share of the program in percent, truncated to int; for example start
                // 20:00, end 21:00 and now 20:15 gives 15 of 60 minutes, 0.25 times 100, so 25.
                int currentPercent =
                        (int) (((float) (System.currentTimeMillis() - mCurrentProgram.getStartTime()
                                .getTime())) / (float) (
                                mCurrentProgram.getEndTime().getTime()
                                        - mCurrentProgram.getStartTime()
                                        .getTime()) * 100f);
                progressBar.setProgress(currentPercent);

                // A finished or ongoing recording takes precedence over the channel's live-TV
                // rights, so a recorded program stays playable even without live access.
                if (currentRecording != null && (RecordingState.finished
                        .equals(currentRecording.getState()) || RecordingState.ongoing
                        .equals(currentRecording.getState()))) {
                    // Show program as playable, even though it may be shown as 'old' one
                    liveTitle.setVisibility(View.VISIBLE);

                    progressBar.setVisibility(View.VISIBLE);
                    startPlaybackButton.setVisibility(View.VISIBLE);
                    thumbOverlayPlay.setVisibility(View.VISIBLE);

                } else if (channel.hasLiveTv() && channel.hasLiveTvAccess()) {
                    // Live channel the user may watch: the play button is labelled as live play
                    // and uses the primary background.
                    liveTitle.setVisibility(View.VISIBLE);

                    startPlaybackButton.setVisibility(View.VISIBLE);
                    TextView buttonText = startPlaybackButton.findViewById(
                            R.id.watch_recording_button_text);
                    buttonText.setText(R.string.button_play);

                    startPlaybackButton.setBackgroundResource(R.drawable.button_background_primary);
                    thumbOverlayPlay.setVisibility(View.VISIBLE);

                } else if (channel.hasLiveTv()) {
                    // The channel has live TV but the user lacks access, so the play controls are
                    // hidden and a restricted message with its icon is shown instead.
                    liveTitle.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    startPlaybackButton.setVisibility(View.GONE);
                    thumbOverlayPlay.setVisibility(View.GONE);

                    playbackDeniedMessage.setVisibility(View.VISIBLE);
                    playbackDeniedMessage.setText(R.string.watch_live_restricted);
                    playbackDeniedMessage.setCompoundDrawablesWithIntrinsicBounds(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_no_access, null), null, null, null);

                } else {
                    // Channel without live TV: only the progress bar is shown.
                    liveTitle.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    startPlaybackButton.setVisibility(View.GONE);
                    thumbOverlayPlay.setVisibility(View.GONE);
                }
            } else {
                // A Past program gets no live controls and no further polling.
                pollUpdates = false;
                liveTitle.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                startPlaybackButton.setVisibility(View.GONE);
                thumbOverlayPlay.setVisibility(View.GONE);
            }
        } else {
            // An Upcoming program shows no live controls, but pollUpdates stays true so the delay
            // below wakes the pane at the start time.
            liveTitle.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startPlaybackButton.setVisibility(View.GONE);
            thumbOverlayPlay.setVisibility(View.GONE);
        }

        if (liveHandler != null) {
            // Removing first means repeated calls never leave more than one pending updater.
            liveHandler.removeCallbacks(liveUpdater);

            if (pollUpdates) {
                // If program is about to start, just calculate the start offset and let it update then.
                // Otherwise, use the regular poll interval
                long delay = status == ProgramLiveStatus.Upcoming ? mCurrentProgram.getStartTime().getTime()
                        - System.currentTimeMillis() : POLL_INTERVAL;
                Utility.Log.v(TAG, "updateLiveFeatures: start updating details pane in: %d seconds", delay / 1000L);
                liveHandler.postDelayed(liveUpdater, delay);
            }
        } else {
            // The handler exists only between onStart and onStop, or after refreshData has created
            // one.
            Utility.Log.e(TAG, "updateLiveFeatures: null handler!");
        }
    }

    /**
     * Redraws the whole pane from mCurrentProgram and its recording; it is called after every
     * fetch, on channel-list arrival, after timer removal and on WLAN or cast changes, so each
     * part first resets the views it may later show.
     */
    private void updateDetails() {
        Utility.Log.v(TAG, "updateDetails: mCurrentProgram=%s", mCurrentProgram);

        if (mParentViewGroup == null) {
            // Before onCreateView has inflated the layout there are no views to fill.
            return;
        }

        if (mCurrentProgram == null) {
            setHidden(true);
            return;
        }

        // A program id of 0 with a non-zero channel id is treated as a raw EPG entry: sharing is
        // hidden and the description is replaced with the no-description text.
        setNoProgram(mCurrentProgram.getProgramId() == 0 && mCurrentProgram.getChannelId() != 0);

        // setNoProgram above still runs for a detached fragment, but nothing after this point
        // does.
        if (!isAdded()) {
            return;
        }

        setHidden(false);

        // When the name matches the content-name pattern, group 1 becomes the shown title and
        // group 2 later serves as a fallback age limit.
        Matcher m = AppUtility.getContentNameMatcher(mCurrentProgram.getName());
        programName.setText(m != null ? m.group(1) : mCurrentProgram.getName());
        String durationString = AppUtility.getFormattedDuration(mContext,
                mCurrentProgram.getDuration());
        TextView dateAndDuration = mParentViewGroup.findViewById(
                R.id.details_program_date_and_duration);
        Date date = mCurrentProgram.getStartTime();

        // Three cases: start time and duration give a date plus duration, a duration alone gives
        // only the duration, and a zero duration always shows the watch-live title, even when a
        // start time exists.
        if (date != null && mCurrentProgram.getDuration() != 0) {

            // Today and tomorrow have their own formats; any other relative day uses the full date
            // format.
            SimpleDateFormat dateFormatToUse = TimeTools.getRelativeDay(
                    date) == TimeTools.RelativeDay.Today ? todayFormat
                    : TimeTools.getRelativeDay(
                            date) == TimeTools.RelativeDay.Tomorrow ? tomorrowFormat : dateFormat;
            String startDateAndTime = dateFormatToUse.format(date);

            // Capitalises the first character; strings of length 0 or 1 are left as they are.
            if (startDateAndTime != null && startDateAndTime.length() > 1) {
                // Make first uppercase
                startDateAndTime = startDateAndTime.substring(0, 1).toUpperCase()
                        + startDateAndTime.substring(1);
            }
            String message = getResources().getString(R.string.details_date_and_duration,
                    startDateAndTime, durationString);
            dateAndDuration.setText(message);
            // Show duration only if date is not available
        } else if (mCurrentProgram.getDuration() != 0) {
            dateAndDuration.setText(durationString);
        } else {
            String watchLive = getResources().getString(R.string.watch_live_title);
            dateAndDuration.setText(watchLive);
        }
        String desc = mCurrentProgram.getDescription();
        // An empty description leaves the previous text; the fetch success handler fills in the
        // no-description text when the fetched program has none.
        if (!Utility.isEmpty(desc)) {
            description.setText(desc);
        }
        List<Genre> genres = mCurrentProgram.getGenres();
        // Genres are skipped while a fetch is in flight; the separator is added before every later
        // genre even when its name is empty, so names Drama, empty and News give "Drama, , News".
        if (!Utility.isEmpty(genres) && !refreshing) {
            StringBuilder genreString = new StringBuilder();
            for (Genre g : genres) {
                String genreName = g.getName();
                if (genreString.length() > 0) {
                    genreString.append(", ");
                }
                if (!TextUtils.isEmpty(genreName)) {
                    genreString.append(genreName);
                }
            }
            if (genreString.length() > 0) {
                genresView.setText(genreString.toString());
            }
        }

        //for series, we add season and episode information
        Series series = mCurrentProgram.getSeries();
        // Season info is shown when either the season or the episode is non-zero, for example
        // season 2 episode 0.
        if (series != null && (series.getEpisode() != 0 || series.getSeason() != 0)) {
            Resources resources = getResources();
            String seriesInfo = String.format(PrivirelApplication.getLocale(),
                    resources.getString(R.string.details_season_episode), series.getSeason(),
                    series.getEpisode());

            seasonInfo.setText(seriesInfo);
            seasonInfo.setVisibility(View.VISIBLE);
        }

        // currentRecording always follows the program's recording, so a fetch or a timer removal
        // that changes it is picked up here.
        currentRecording = mCurrentProgram.getRecording();

        // These controls are reset to hidden so that only the channel and recording checks below
        // make them visible again.
        thumbnailLayout.setVisibility(View.GONE);

        trashButton.setVisibility(View.GONE);
        moveButton.setVisibility(View.GONE);
        startPlaybackButton.setVisibility(View.GONE);
        expiration.setVisibility(View.GONE);
        setFolderPath(null);

        // When the channel list is not ready yet, the listener later redraws the whole pane and
        // runs the live features with the live channel data, which also becomes the updater's
        // channel.
        Channel channel = PrivirelApplication.getInstance().getChannelManager().getChannelData(
                mCurrentProgram.getChannelId(), new ChannelManager.ChannelListListener() {
                    @Override
                    public void onChannelListAvailable() {
                        updateDetails();
                        Channel liveChannel =
                                PrivirelApplication.getInstance().getChannelManager().getLiveChannelData(mCurrentProgram
                                        .getChannelId(), null);
                        liveUpdater.channel = liveChannel;
                        updateLiveFeatures(liveChannel);
                    }

                    @Override
                    public void onChannelListError() {

                    }
                });

        if (channel != null) {
            ImageView channelLogo = thumbnailLayout.findViewById(R.id.details_channel_logo);
            AppUtility.loadChannelLogo(channel.getChannelId(), channelLogo, null, mContext,
                    R.drawable.channel_placeholder_normal_noshadow, null);
            // The updater's channel must be set before updateLiveFeatures schedules it, because
            // each run redraws with this field.
            liveUpdater.channel = channel;
            updateLiveFeatures(channel);
        }

        // Record controls are hidden for scrambled channels that are not recordable and for
        // live-only entries with program id 0 and duration 0.
        if (((channel != null) && !channel.isRecordable() && channel.isScrambled()) ||
                (mCurrentProgram.getProgramId() == 0 && mCurrentProgram.getDuration() == 0)) {
            recordButton.setVisibility(View.GONE);

        } else {
            if (currentRecording != null) {
                setFolderPath(currentRecording);
                if (currentRecording.isWildcard()) {
                    // A wildcard recording without a rule id, or whose rule is unknown to
                    // TimerManager, still shows the modify-rule button; only a known inactive rule
                    // hides it.
                    Long ruleId = currentRecording.getRuleId();
                    WildcardRule rule = ruleId != null ? TimerManager.getInstance().getWildcardRule(ruleId)
                            : null;
                    if (rule != null && !rule.isActive()) {
                        // View is GONE if wildcard is not active
                        recordButton.setVisibility(View.GONE);
                    } else {
                        recordButton.setVisibility(View.VISIBLE);
                        recordButtonIcon.setImageResource(R.drawable.ic_epg_continuous);
                        recordButtonText.setText(R.string.details_button_modify_rule);
                    }
                } else if (RecordingState.finished.equals(currentRecording.getState())) {
                    // A finished single recording offers to create a rule instead of a second
                    // recording.
                    recordButton.setVisibility(View.VISIBLE);
                    recordButtonIcon.setImageResource(R.drawable.ic_epg_continuous);
                    recordButtonText.setText(R.string.details_create_rule);
                } else {
                    // Any other state of a single recording offers removal, which matches the
                    // removal branch in record().
                    recordButton.setVisibility(View.VISIBLE);
                    recordButtonIcon.setImageResource(R.drawable.ic_epg_recording);
                    recordButtonText.setText(R.string.details_button_remove);
                }

                // Only finished recordings can be deleted, moved or show their expiration time.
                if (RecordingState.finished.equals(currentRecording.getState())) {

                    trashButton.setVisibility(View.VISIBLE);
                    moveButton.setVisibility(View.VISIBLE);
                    if (currentRecording.getValidTo() != null) {
                        expiration.setVisibility(View.VISIBLE);
                        String remaining = AppUtility.getExpirationTimeText(getResources(),
                                new Date(), currentRecording.getValidTo());
                        expiration.setText(remaining);
                    }
                }

                // Playback is offered only for finished or ongoing recordings; a restricted
                // recording shows the denial message instead of the play controls.
                if (RecordingState.finished.equals(currentRecording.getState())
                        || RecordingState.ongoing.equals(currentRecording.getState())) {

                    updateRecordingProgress();

                    RecordingPlayability recPlayability = PlayerHelper.isRecordingPlayable(currentRecording);
                    if (recPlayability != RecordingPlayability.Playable) {
                        playbackDeniedMessage.setVisibility(View.VISIBLE);
                        setRestrictedMessage(recPlayability);
                    } else {
                        thumbOverlayPlay.setVisibility(View.VISIBLE);
                        startPlaybackButton.setVisibility(View.VISIBLE);
                        TextView buttonText = startPlaybackButton.findViewById(
                                R.id.watch_recording_button_text);
                        buttonText.setText(R.string.details_button_play);

                        startPlaybackButton.setBackgroundResource(R.drawable.button_background_primary);
                    }
                }

            } else {
                // No recording yet: upcoming and live programs offer a recording, past ones a
                // rule.
                recordButton.setVisibility(View.VISIBLE);
                recordButtonIcon.setImageResource(R.drawable.ic_epg_rec);
                recordButtonText.setText((mCurrentProgram.getStatus() != ProgramStatus.past) ?
                        R.string.details_button_record
                        : R.string.details_create_rule);
            }
        }

        // An ongoing recording gets its own progress bar colour, any other case the default one.
        boolean isOngoingRecording = currentRecording != null
                && currentRecording.getState() == RecordingState.ongoing;
        progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(),
                isOngoingRecording ? R.drawable.progress_bar_color_ongoing_recording
                        : R.drawable.progress_bar_color));

        // The image is loaded only once the fetch has finished, because the fetched program may
        // carry different images.
        if (!refreshing) {

            loadProgramImage(currentRecording);
        } else {
            // Since we don't know whether we will load an image yet, set the height beforehand
            //  -> prevents a jarring animation later on
            doThumbnailLayout(368);
        }
        // Reminder row: a future start shows it with the switch synced, a future start during a
        // fetch keeps it INVISIBLE so its space stays, and anything else hides it; a missing start
        // time counts as started.
        int visibility = View.GONE;
        // A missing start time is treated as already started.
        long startTime = mCurrentProgram.getStartTime() != null
                ? mCurrentProgram.getStartTime().getTime() : 0L;

        if ((startTime > System.currentTimeMillis()) && !refreshing) {

            ReminderManager rm = PrivirelApplication.getInstance().getReminderManager();
            // The listener is detached while syncing so setChecked does not reach onCheckedChanged
            // and add or remove a reminder.
            reminderSwitch.setOnCheckedChangeListener(null);
            reminderSwitch.setChecked(rm.hasReminder(mCurrentProgram));
            reminderSwitch.setOnCheckedChangeListener(this);

            visibility = View.VISIBLE;
        } else if (startTime > System.currentTimeMillis()) {
            visibility = View.INVISIBLE;

        }
        reminderLayout.setVisibility(visibility);

        description.setVisibility(View.VISIBLE);

        // Set and prepare ratings
        if (mCurrentProgram.getImdbRating() != null) {

            // The rating is shown only when present; this method does not hide it when absent.
            imdbRating.setText(String.valueOf(mCurrentProgram.getImdbRating()));
            imdbRating.setContentDescription(getContext().getString(R.string.imdb_rating_description)
                    + mCurrentProgram.getImdbRating());
            imdbRating.setVisibility(View.VISIBLE);
        }

        // Age limit comes from the program, else from the name pattern's group 2, else null.
        String ageLimit = mCurrentProgram.getAgeLimit() != null ? mCurrentProgram.getAgeLimit() :
                (m != null ? m.group(2) : null);

        // A null content-rating list is replaced with an empty one before building the icon
        // helper.
        List<String> contentRatings =
                mCurrentProgram.getContentRating() != null ? mCurrentProgram.getContentRating() :
                        new ArrayList<>();

        VodContentIconHelper iconHelper = new VodContentIconHelper(ageLimit, contentRatings);
        setAgeAndContentRating(iconHelper);

    }

    /**
     * Shows the age icon when the helper gives a non-zero resource, with the no-rating description
     * for "s" or "S", and shows each content icon for its rating unless the content is exempt,
     * which hides all four.
     */
    private void setAgeAndContentRating(VodContentIconHelper iconHelper) {
        int ageIcon = iconHelper.getAgeRatingIconResId();
        ImageView ageRatingView = mParentViewGroup.findViewById(R.id.content_icon_agelimit);

        if (ageIcon != 0) {
            ageRatingView.setImageResource(ageIcon);
            ageRatingView.setVisibility(View.VISIBLE);
            ageRatingView.setContentDescription(
                    iconHelper.getAgeRating().equals("s") || iconHelper.getAgeRating().equals("S")
                            ? getContext().getString(R.string.age_rating_none_description)
                            : getContext().getString(R.string.age_rating_description) + iconHelper.getAgeRating());
        } else {
            ageRatingView.setVisibility(View.GONE);
        }

        if (iconHelper.isContentExempt()) {
            mParentViewGroup.findViewById(R.id.content_icon_violence).setVisibility(View.GONE);
            mParentViewGroup.findViewById(R.id.content_icon_sex).setVisibility(View.GONE);
            mParentViewGroup.findViewById(R.id.content_icon_anguish).setVisibility(View.GONE);
            mParentViewGroup.findViewById(R.id.content_icon_drugs).setVisibility(View.GONE);
            return;
        }
        mParentViewGroup.findViewById(R.id.content_icon_violence).setVisibility(
                iconHelper.isRatedViolent() ? View.VISIBLE : View.GONE);
        mParentViewGroup.findViewById(R.id.content_icon_sex).setVisibility(
                iconHelper.isRatedSex() ? View.VISIBLE : View.GONE);
        mParentViewGroup.findViewById(R.id.content_icon_anguish).setVisibility(
                iconHelper.isRatedAnguish() ? View.VISIBLE : View.GONE);
        mParentViewGroup.findViewById(R.id.content_icon_drugs).setVisibility(
                iconHelper.isRatedDrugs() ? View.VISIBLE : View.GONE);
    }

    /**
     * @param entry Fill the current folder path information to TextView, if entry is not null, fill
     * using it
     */
    private void setFolderPath(Recording entry) {
        // A null recording hides the folder line.
        if (entry == null) {
            programFolder.setVisibility(View.GONE);
            return;
        }

        // A null folder id is looked up as 0.
        final Long folderId = entry.getFolderId() != null ? entry.getFolderId() : 0;
        Folder f = PrivirelApplication.getInstance().getRecordingsManager().getFolder(folderId);
        if (f != null) {
            String path =
                    PrivirelApplication.getInstance().getRecordingsManager().getFullFolderPathAsString(
                            mContext, f, true);
            programFolder.setText(path);
            programFolder.setVisibility(View.VISIBLE);
        } else {
            // Unknown folder: the folder hierarchy is updated first, and the callback looks the
            // folder up again by the captured id and only writes the path while the fragment is
            // still added.
            PrivirelApplication.getInstance().getRecordingsManager().updateFolderHierarchy(
                    new RecordingsManager.FolderListener() {
                        @Override
                        public void onFolderChanged(Folder f) {
                            if (isAdded()) {
                                Folder theFolder =
                                        PrivirelApplication.getInstance().getRecordingsManager().getFolder(
                                                folderId);
                                String path = PrivirelApplication.getInstance()
                                        .getRecordingsManager()
                                        .getFullFolderPathAsString(
                                                mContext, theFolder, true);
                                programFolder.setText(path);
                                programFolder.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Only mobile and casting restrictions have a message and icon; any other playability leaves
     * the message view unchanged.
     */
    private void setRestrictedMessage(RecordingPlayability playability) {
        int messageResId;
        int iconResId;

        if (playability == RecordingPlayability.MobileRestricted) {
            messageResId = R.string.error_mobile_play_denied;
            iconResId = R.drawable.ic_play_restricted_mobile;
        } else if (playability == RecordingPlayability.CastingRestricted) {
            messageResId = R.string.error_casting_play_denied;
            iconResId = R.drawable.ic_play_cc_restricted;
        } else {
            return;
        }

        playbackDeniedMessage.setText(messageResId);
        playbackDeniedMessage.setCompoundDrawablesWithIntrinsicBounds(
                ResourcesCompat.getDrawable(getResources(), iconResId, null), null, null, null);
    }

    /**
     * Picks the thumbnail in order: program metadata image (poster or widescreen, not a
     * placeholder), popular recording image, program thumbnail at 655x368, then the finished
     * recording's thumbnail, and finally the placeholder drawable; the chosen height sizes the
     * layout.
     */
    @UiThread
    private void loadProgramImage(@Nullable Recording recording) {
        String thumbnailUrl = null;
        int thumbnailResX = 655;
        int thumbnailResY = 368;

        // A pin-protected recording that is not unlocked skips all program images, so only the
        // recording thumbnail or the placeholder remains.
        boolean shouldUsePlaceHolderThumb =
                recording != null && !pinUnlocked && recording.isPinProtected();

        if (!shouldUsePlaceHolderThumb) {
            EpgMetadataImage metadataImage = mCurrentProgram.chooseMetadataImage(coverSizeOptions,
                    "poster", "widescreen");
            if (metadataImage != null && !metadataImage.placeholder) {
                thumbnailUrl = metadataImage.url;
            }
            if (thumbnailUrl == null
                    && ProgramManager.getInstance().getPopularRecording(mCurrentProgramId) != null) {
                String popularImage = ProgramManager.getInstance().getPopularRecording(mCurrentProgramId)
                        .chooseImage(coverSizeOptions);
                if (popularImage != null) {
                    thumbnailUrl = popularImage;
                    // Popular recording images are taken as 4:3, so the height becomes 655 * 3 / 4
                    // = 491 with integer division.
                    thumbnailResY = 655 * 3 / 4;
                }
            }

            if (thumbnailUrl == null) {
                thumbnailUrl = mCurrentProgram.getThumbnailUrl(thumbnailResX, thumbnailResY);
            }
        }
        // TextUtils.isEmpty also catches an empty URL from earlier sources; the recording
        // thumbnail is requested at the default 368 height.
        if (TextUtils.isEmpty(thumbnailUrl) && recording != null &&
                recording.getState() == RecordingState.finished) {
            thumbnailResY = 368;
            thumbnailUrl = recording.getThumbnailUrl(thumbnailResX, thumbnailResY);
        }
        if (thumbnailUrl != null) {
            ImageLoader.loadImage(mContext, thumbnailUrl, thumbnailImage);
        } else {
            thumbnailImage.setImageResource(R.drawable.placeholder_grid);
        }
        doThumbnailLayout(thumbnailResY);

    }

    /**
     * In larger screens, image is bounded by the size of details pane, in smaller one, it will go
     * to edges of screen.
     */
    private void doThumbnailLayout(int thumbnailHeight) {
        // Scales the thumbnail area so its height keeps the image's aspect ratio against a
        // reference width of 655: embedded panes use the full display width, dialogs the fixed
        // details width.
        thumbnailLayout.setVisibility(View.VISIBLE);

        int detailsWidth;
        if (!usedAsDialog) {
            WindowManager wm = ((WindowManager) thumbnailLayout.getContext().getSystemService(
                    Context.WINDOW_SERVICE));
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            detailsWidth = metrics.widthPixels;
        } else {
            detailsWidth = getResources().getDimensionPixelSize(R.dimen.epg_details_width);
        }

        // For example a 1080 px wide display with height 368 gives 1080 * 368 / 655 = 606 px after
        // integer division.
        int layoutHeight = (detailsWidth * thumbnailHeight) / 655;
        thumbnailLayout.getLayoutParams().height = layoutHeight;
        thumbnailLayout.requestLayout();
    }

    /**
     * A thumbnail_layout found in the host activity takes precedence and the pane's own copy is
     * hidden; all thumbnail views are then looked up in whichever layout was chosen, so this must
     * run after inflation.
     */
    private void setupThumbnailLayout() {
        thumbnailLayout = getActivity().findViewById(R.id.thumbnail_layout);
        if ((thumbnailLayout) != null) {
            mParentViewGroup.findViewById(R.id.thumbnail_layout).setVisibility(View.GONE);
        } else {
            thumbnailLayout = mParentViewGroup.findViewById(R.id.thumbnail_layout);
        }
        thumbnailImage = thumbnailLayout.findViewById(R.id.details_thumbnail);
        programFolder = thumbnailLayout.findViewById(R.id.details_program_folder);
        liveTitle = thumbnailLayout.findViewById(R.id.details_pane_watch_live_title);
        progressBar = thumbnailLayout.findViewById(R.id.details_pane_progress);
        thumbOverlayPlay = thumbnailLayout.findViewById(R.id.play_icon_overlay);
        thumbOverlayPlay.setOnClickListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Frameless style; on small screens onStart also stretches the dialog window to full size.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
        // newInstance always sets these arguments; reading them assumes a non-null bundle.
        Bundle args = getArguments();
        usedAsDialog = args.getBoolean(KEY_USE_DIALOG);
        hideRecordingButton = args.getBoolean(KEY_HIDE_RECORDING_BUTTON);
        pinUnlocked = args.getBoolean(KEY_SHOW_UNLOCKED_THUMB);

        // The restored program takes the place of the one set through setProgram. A missing id
        // key restores a null id.
        if (savedInstanceState != null) {
            mCurrentProgram = savedInstanceState.getParcelable(KEY_CURRENT_PROGRAM);
            mCurrentProgramId = savedInstanceState.containsKey(KEY_CURRENT_PROGRAM_ID)
                    ? savedInstanceState.getLong(KEY_CURRENT_PROGRAM_ID) : null;
        }

        // The activity context is needed below for the format strings.
        mContext = getActivity();

        dateFormat = new SimpleDateFormat(mContext.getString(R.string.timer_item_date_time),
                PrivirelApplication.getLocale());
        todayFormat = new SimpleDateFormat(mContext.getString(R.string.timer_item_today_time),
                PrivirelApplication.getLocale());
        tomorrowFormat = new SimpleDateFormat(mContext.getString(R.string.timer_item_tomorrow_time),
                PrivirelApplication.getLocale());

        // Screen density drives the cover sizes used when choosing images.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        coverSizeOptions = AppUtility.determinePreferredCoverSizes(1, metrics.density);
        // Registered here and unregistered in onDestroy, so timer and bookmark events are received
        // even while the fragment is stopped.
        EventBus.getDefault().register(this);

        // On grant the reminder for the current program is added; in either case the result is
        // stored as the push-notification setting.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        ReminderManager rm = PrivirelApplication.getInstance().getReminderManager();
                        if (!rm.addReminder(mCurrentProgram, mContext)) {
                            Utility.Log.w(TAG, "Android 14 and no permissions for exact alarm. Reminder not added.");
                        }
                    }
                    SettingsUtil.setPushNotificationsAllowed(requireContext(), isGranted);
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Utility.Log.v(TAG, "onCreateView: usedAsDialog=%b", usedAsDialog);
        // Every view field is bound before updateDetails runs below, since updateDetails writes to
        // them without null checks.
        mParentViewGroup = (ViewGroup) inflater.inflate(R.layout.details_popup_layout,
                container, false);
        programName = mParentViewGroup.findViewById(R.id.details_program_name);
        descriptionProgress = mParentViewGroup.findViewById(R.id.details_program_desc_progress);
        description = mParentViewGroup.findViewById(R.id.details_program_desc);
        genresView = mParentViewGroup.findViewById(R.id.details_genres);
        startPlaybackButton = mParentViewGroup.findViewById(R.id.start_playback_button);
        startPlaybackButton.setOnClickListener(this);

        recordButton = mParentViewGroup.findViewById(R.id.record_button);
        recordButtonIcon = recordButton.findViewById(R.id.details_button_icon);
        recordButtonText = recordButton.findViewById(R.id.details_button_text);
        recordButton.setOnClickListener(this);

        // Applied right after inflation; updateDetails can still change the record button's
        // visibility later.
        if (hideRecordingButton) {
            recordButton.setVisibility(View.GONE);
        }

        setupThumbnailLayout();
        moveButton = mParentViewGroup.findViewById(R.id.move_recording);
        moveButton.setOnClickListener(this);
        trashButton = mParentViewGroup.findViewById(R.id.trashcan);
        trashButton.setOnClickListener(this);
        shareButton = mParentViewGroup.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        playbackDeniedMessage = mParentViewGroup.findViewById(R.id.playback_denied);
        reminderLayout = mParentViewGroup.findViewById(R.id.reminder_switch_layout);
        reminderSwitch = mParentViewGroup.findViewById(R.id.reminder_switch);
        seasonInfo = mParentViewGroup.findViewById(R.id.details_season_info);
        imdbRating = mParentViewGroup.findViewById(R.id.imdb_rating);
        expiration = mParentViewGroup.findViewById(R.id.expiration);

        // Draws whatever program is set now; a fetch started later by onResume redraws once it
        // completes.
        updateDetails();
        // Animations are turned on only after the first draw.
        setLayoutTransitions(container, true);

        updateDescriptionProgressBarVisibility();

        return mParentViewGroup;
    }

    /**
     * Enabling gives the pane holder 500 ms transitions and the container 100 ms ones, both
     * without change animations; disabling clears both. Nothing happens before the view is
     * created.
     */
    private void setLayoutTransitions(ViewGroup viewGroup, boolean enable) {
        if (mParentViewGroup == null) {
            // View not created yet
            return;
        }
        ViewGroup detailsPaneHolder = (ViewGroup) mParentViewGroup.findViewById(R.id.details_pane2);
        if (enable) {
            LayoutTransition lt = new LayoutTransition();
            lt.setDuration(500);

            lt.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
            lt.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
            lt.setAnimator(LayoutTransition.DISAPPEARING, null);

            LayoutTransition quickerLt = new LayoutTransition();
            quickerLt.setDuration(100);

            quickerLt.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
            quickerLt.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);

            if (viewGroup != null) {
                viewGroup.setLayoutTransition(quickerLt);
            }
            if (detailsPaneHolder != null) {
                detailsPaneHolder.setLayoutTransition(lt);
            }
        } else {
            if (viewGroup != null) {
                viewGroup.setLayoutTransition(null);
            }
            if (detailsPaneHolder != null) {
                detailsPaneHolder.setLayoutTransition(null);
            }
        }
    }

    /**
     * A raw EPG entry cannot be shared and gets the no-description text; any other program shows
     * the share button.
     */
    private void setNoProgram(boolean isRawEpgProgram) {
        if (isRawEpgProgram) {
            shareButton.setVisibility(View.GONE);
            description.setText(mContext.getString(R.string.details_no_description));
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unchecking removes an existing reminder; every other case, including unchecking when no
     * reminder exists, goes through the add path.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        ReminderManager rm = PrivirelApplication.getInstance().getReminderManager();

        if (!isChecked && rm.hasReminder(mCurrentProgram)) {
            rm.removeUpcomingReminder(mCurrentProgram);
        } else {
            // Below API 33 notifications need no runtime permission, so the reminder is added
            // directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                rm.addReminder(mCurrentProgram, mContext);
                return;
            }
            if (PermissionUtil.INSTANCE.hasPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)) {
                // A failed add while checking turns the switch back off.
                if (rm.addReminder(mCurrentProgram, mContext) || !isChecked)
                    return;

                buttonView.setChecked(false);
            } else {
                // When shouldAskForPermission is true the switch is reset and the notification
                // settings are opened; otherwise the permission is requested and the launcher
                // callback adds the reminder on grant.
                if (PermissionUtil.INSTANCE.shouldAskForPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
                    buttonView.setChecked(false);
                    PermissionUtil.INSTANCE.goToNotificationSettings(requireContext());
                } else {
                    PermissionUtil.INSTANCE.requestPermissions(requestPermissionLauncher);
                }
            }
        }
    }

    /**
     * Holds the program fetch subscription; cleared in onStop and when a new fetch replaces one
     * still in flight.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onDestroy() {
        Utility.Log.v(TAG, "onDestroy");
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Layout transitions are removed from the pane's own view before it goes away.
        setLayoutTransitions(mParentViewGroup, false);

        requestPermissionLauncher.unregister();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the additions in onResume, so WLAN and cast redraws only happen while
        // resumed.
        PrivirelApplication.getInstance().getWlanStatusManager().removeListener(this);
        CastConnectionManager.getInstance().removeSessionListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The poll handler is created here, or earlier by refreshData; onStop discards it.
        if (liveHandler == null) {
            liveHandler = new Handler();
        }
        // On small screens the dialog window fills the whole screen.
        if (getResources().getBoolean(R.bool.small_screen)) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling and discards the handler and channel; clearing disposables cancels an
        // in-flight fetch, whose dispose hook resets refreshing.
        liveHandler.removeCallbacks(liveUpdater);
        liveUpdater.channel = null;
        liveHandler = null;
        disposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivirelAnalytics.INSTANCE.logScreenView("program-details");
        // Every resume forces a new fetch of the program and its recording.
        refreshData(true);

        // Register for WLan status changes
        PrivirelApplication.getInstance().getWlanStatusManager().addListener(this);

        CastConnectionManager.getInstance().addSessionListener(this);

        // Brings the recording progress bar up to date with the stored recording.
        updateRecordingProgress();
    }

    @Subscribe
    public void onTimerChangedEvent(TimerChangedEvent event) {
        // Any timer change forces a refetch, so the record button and recording state follow it.
        refreshData(true);
    }

    /**
     * Refresh program details view
     *
     * @param force force refresh even if we have program already assigned
     */
    public boolean refreshData(boolean force) {
        Utility.Log.d(TAG, "refreshData");
        boolean shouldRefresh =
                force || mCurrentProgram == null || mCurrentProgram.getProgramId() != mCurrentProgramId.intValue()
                        || (mCurrentProgram instanceof Program
                        && ((Program) mCurrentProgram).getMetadataImages() == null);

        // When only a program was given, its id becomes the id to fetch.
        if (mCurrentProgramId == null && mCurrentProgram != null) {
            mCurrentProgramId = mCurrentProgram.getProgramId();
        }

        // The handler is created here as well so updateLiveFeatures can schedule polls when data
        // arrives before onStart.
        if (liveHandler == null) {
            liveHandler = new Handler();
        }

        // A second call while a fetch is in flight cancels that fetch and starts a new one, so
        // only the latest request's result is shown.
        if (mCurrentProgramId != null && shouldRefresh) {
            Utility.Log.d(TAG, "refreshData: update needed");
            if (refreshing) {
                disposables.clear();
            }
            setRefreshing(true);
            Single<Program> observable = getProgramSingle(mCurrentProgramId);
            // Both dispose and completion reset refreshing; the empty error consumer means a
            // failed fetch only stops the spinner and keeps the old data on screen.
            disposables.add(observable.doOnDispose(() -> setRefreshing(false))
                    .doOnEvent((program, throwable) -> setRefreshing(false))
                    .subscribe(program -> {
                        // The fetched program replaces both the id and the program before the
                        // redraw.
                        mCurrentProgramId = program.getProgramId();
                        mCurrentProgram = program;
                        if (Utility.isEmpty(program.getDescription())) {
                            if (description != null) {
                                description.setText(mContext.getString(R.string.details_no_description));
                            }
                        }
                        updateDetails();
                    }, throwable -> {
                    }));
            return true;
        }

        return false;
    }

    /**
     * Zips program details with the user's recording; basic users skip the recording request and
     * get a null recording.
     */
    private Single<Program> getProgramSingle(long programId) {
        Single<Program> programInfo = PrivirelApplication.getInstance().getEpgImpl().getProgramDetails(programId);
        Single<Pair<Boolean, Recording>> recording =
                CredentialManager.getInstance(getContext()).isBasicUser() ?
                        Single.just(Pair.create(false, null)) :
                        PrivirelApplication.getInstance().getRestAPI().getRecording(programId)
                                .doOnError(e -> {
                                    // A program_not_found error posts an event for this id so
                                    // other lists can drop the program; the error itself is then
                                    // turned into a null recording.
                                    if ("program_not_found".equals(RetrofitUtil.getErrorMessage(e))) {
                                        // Trigger remove of program from lists when we know this information is outdated
                                        EventBus.getDefault().post(
                                                new RecordingNotFoundForProgramActionEvent(
                                                        programId));
                                    }
                                })
                                .map(r -> Pair.create(true, r))
                                .onErrorReturnItem(Pair.create(false, null));
        // The recording, or null when there is none, is attached to the program before it is
        // emitted.
        return Single.zip(programInfo, recording, (p, rec) -> {
            p.setRecording(rec.second);
            return p;
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity may implement RecordingListener; when it does not, the listener
            // stays null and the failed cast is logged.
            recordingListener = (RecordingListener) activity;
        } catch (ClassCastException e) {
            Utility.Log.e(TAG, "onAttach: ", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The program and id saved here are restored in onCreate.
        outState.putParcelable(KEY_CURRENT_PROGRAM, mCurrentProgram);
        if (mCurrentProgramId != null) {
            outState.putLong(KEY_CURRENT_PROGRAM_ID, mCurrentProgramId);
        }
    }

    @Override
    public void onFolderNameDefined(FolderNameDialog.FolderOperation operation, String newName, Folder folder) {
        // Only a single move with a chosen folder and a current program does anything.
        if (operation == FolderNameDialog.FolderOperation.MoveSingle && folder != null && mCurrentProgram != null) {
            final Recording originalRecording = mCurrentProgram.getRecording();
            if (originalRecording != null) {
                // Moves the program's recording on the server; on success the local folder id is
                // updated and the folder path and image are redrawn if still added; errors are
                // ignored.
                PrivirelApplication.getInstance()
                        .getRestAPI()
                        .moveRecordings(new long[] { originalRecording.getProgramId() }, folder.getId())
                        .subscribe(
                                () -> {
                                    if (isAdded()) {
                                        originalRecording.setFolderId(folder.getId());
                                        setFolderPath(originalRecording);
                                        loadProgramImage(originalRecording);
                                    }
                                },
                                e -> {
                                }
                        );
            }
        }
    }

    @Subscribe
    public void onPlayableBookmarkUpdated(PlayableBookmarkUpdated event) {
        // Only a Recording event for the shown program id is applied.
        if (!(event.playable instanceof Recording) || ((Recording) event.playable).getProgramId() != mCurrentProgramId) {
            return;
        }
        if (currentRecording != null) {
            // Only the play position is copied into the shown recording.
            currentRecording.setPlayPosition(((Recording) event.playable).getPlayPosition());
        }
    }

    /**
     * Routes clicks from the play button, play overlay, record, share, trash and move controls.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_playback_button:
            case R.id.play_icon_overlay:
                Utility.Log.v(TAG, "onClick: play clicked");
                if (mCurrentProgram == null) {
                    Utility.Log.e(TAG, "onClick: current program not set!");
                    return;
                }
                // A finished or ongoing recording opens the recording player; otherwise only a
                // live program starts live playback.
                if (currentRecording != null && (currentRecording.getState()
                        .equals(RecordingState.finished)
                        || currentRecording.getState()
                        .equals(RecordingState.ongoing))) {
                    PlayerHelper.openRecordingPlayer(currentRecording, pinUnlocked, mContext,
                            new Container(null, null, "details", "program-details"));
                } else if (mCurrentProgram.getStatus() == ProgramStatus.live) {
                    handleLivePlayback();
                } else {
                    Utility.Log.e(TAG, "onClick: tried to start playback, but not live or a recording!");
                }
                break;
            case R.id.record_button:
                Utility.Log.v(TAG, "onClick: record clicked");
                // Basic users get a promotional dialog instead of recording.
                if (CredentialManager.getInstance(mContext).isBasicUser()) {
                    DialogUtil.displayPromotionalInformationDialog(getActivity());
                } else {
                    record();
                }
                break;
            case R.id.share_button:
                Utility.Log.v(TAG, "onClick: share clicked");
                shareProgram();
                break;
            case R.id.trashcan:
                Utility.Log.v(TAG, "onClick: trashcan clicked");

                if (mCurrentProgram == null) {
                    return;
                }

                // On confirmation the deletion is logged, the recording is deleted (after a pin
                // check unless pinUnlocked), and the callback then refreshes EPG data, notifies
                // the host and closes the pane.
                ConfirmationDialog.ConfirmationDialogListener listener =
                        new ConfirmationDialog.ConfirmationDialogListener<Void>() {
                            @Override
                            public void onUserConfirmed(Void data) {
                                Recording recording = mCurrentProgram.getRecording();

                                Action deleteCallback = () -> {
                                    // Posting with a zero delay runs the closing steps on a later
                                    // turn of the handler's message loop rather than inside the
                                    // delete callback.
                                    handler.postDelayed(() -> {
                                        if (mCurrentProgram != null) {
                                            PrivirelApplication.getInstance()
                                                    .getEPGDataManager()
                                                    .refreshData();
                                            if (recordingListener != null) {
                                                recordingListener.recordingRemoved(
                                                        mCurrentProgram.getProgramId());
                                            }

                                            // A dialog just dismisses itself; an embedded pane in
                                            // DetailsPaneActivity sets the remove result and
                                            // finishes that activity, and any other host is left
                                            // open.
                                            if (usedAsDialog) {
                                                // Just close pane!
                                                dismissAllowingStateLoss();
                                            } else {
                                                // Close the whole thing
                                                Activity activity = getActivity();
                                                if (!(activity instanceof DetailsPaneActivity)) {
                                                    return;
                                                }
                                                setRemoveResult(mCurrentProgram.getProgramId());
                                                activity.finish();
                                            }
                                        }
                                    }, 0L);
                                };

                                PrivirelAnalytics.INSTANCE.getEngagement()
                                        .logContentEngagementDeleteRecording("program-details", null,
                                                AnalyticsHelpers.createPrivirelContent(recording), "click");

                                // An unlocked pane deletes directly; otherwise the pin check runs
                                // first and deletion follows its completion.
                                if (pinUnlocked) {
                                    AppUtility.deleteRecording(mCurrentProgram.getProgramId(), deleteCallback, null);
                                } else {
                                    List<Recording> recordings = Utility.asList(recording);
                                    RecordingUtil.checkPinCodesForRecordings(mContext, recordings,
                                            new PinDialog.PinDialogListener() {
                                                public void onPinActionComplete(Folder folder) {
                                                    // Don't propagate folder, since we are deleting recordings
                                                    AppUtility.deleteRecording(
                                                            mCurrentProgram.getProgramId(),
                                                            deleteCallback, null);
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onUserCanceled() {
                            }
                        };

                final String recordingName = mCurrentProgram.getName();
                String confirmText = getString(R.string.recs_delete_confirm_message_single,
                        recordingName);
                new ConfirmationDialog.Builder(mContext)
                        .setTitle(R.string.confirm_delete_recording_title)
                        .setText(confirmText)
                        .setOkButtonText(R.string.recs_delete_ok_button)
                        .setOkButtonBg(R.drawable.action_delete_background)
                        .setListener(listener)
                        .build()
                        .show();

                break;
            // Opens the folder picker for the recording; with the pin check the picker starts from
            // the folder given by the pin dialog rather than the looked-up one.
            case R.id.move_recording:
                if (mCurrentProgram != null) {
                    Recording recording = mCurrentProgram.getRecording();
                    if (recording != null) {
                        // A null folder id is looked up as 0.
                        Long folderId = recording.getFolderId() != null ? recording.getFolderId() : 0L;
                        Folder folder =
                                PrivirelApplication.getInstance().getRecordingsManager().getFolder(folderId);
                        if (pinUnlocked) {
                            FolderNameDialog.newMoveSingleFolderDialog(folder, null)
                                    .showDialog(getChildFragmentManager());
                        } else {
                            List<Recording> recordings = Utility.asList(recording);
                            PinDialog.PinDialogListener pinListener = new PinDialog.PinDialogListener() {
                                @Override
                                public void onPinActionComplete(Folder folder) {
                                    FolderNameDialog.newMoveSingleFolderDialog(folder, null)
                                            .showDialog(getChildFragmentManager());
                                }
                            };
                            RecordingUtil.checkPinCodesForRecordings(mContext, recordings, pinListener);
                        }
                    }
                }
                break;
            default:
        }
    }

    /**
     * Builds the share link from a string resource formatted with the program id and passes the
     * program name twice to the share intent.
     */
    private void shareProgram() {
        final String programUrl = mContext.getString(R.string.PROGRAM_SHARE_URL_BASE,
                mCurrentProgram.getProgramId());
        final Intent shareIntent = IntentHelper.newShareIntent(mContext, mCurrentProgram.getName(),
                mCurrentProgram.getName(), programUrl);
        mContext.startActivity(shareIntent);
    }

    /**
     * Looks up the channel without a listener; a null channel or one without live access shows the
     * not-playable message.
     */
    private void handleLivePlayback() {
        ChannelManager channelManager = PrivirelApplication.getInstance().getChannelManager();
        Channel channel = channelManager.getChannelData(mCurrentProgram.getChannelId(), null);
        if (channel != null && channel.hasLiveTvAccess()) {
            PlayerHelper.openLiveStreamPlayer(channel, mContext);
        } else {
            DialogUtil.displayLiveChannelNotPlayableMessage(channel, mContext);
        }
    }

    /**
     * Removes the timer of a scheduled or ongoing single recording; any other case opens the timer
     * popup when the program is recordable.
     */
    private void record() {
        if (mCurrentProgram != null && mCurrentProgram.getRecording() != null
                && !mCurrentProgram.getRecording().isWildcard()
                && (RecordingState.scheduled.equals(mCurrentProgram.getRecording().getState())
                || RecordingState.ongoing.equals(mCurrentProgram.getRecording().getState()))) {
            TimerManager.getInstance().removeTimer(mCurrentProgram.getProgramId(),
                    new TimerManager.OnOperationCompletedListener() {
                        @Override
                        public void onCompleted(@NonNull TimerOperationResult result) {
                            // On success an ongoing recording also sets the remove result; the
                            // recording is cleared and the pane redrawn, while a failure
                            // refetches.
                            if (result.isSuccess() && mCurrentProgram != null) {
                                if (mCurrentProgram.getRecording() != null
                                        && mCurrentProgram.getRecording()
                                        .getState() == RecordingState.ongoing) {
                                    setRemoveResult(mCurrentProgram.getProgramId());
                                }
                                mCurrentProgram.setRecording(null);
                                updateDetails();
                            } else {
                                refreshData(true);
                            }
                        }
                    },
                    "program-details");
        } else {
            boolean shouldCreateReminder =
                    RecordingUtil.checkProgramRecordable(mContext, mCurrentProgram);
            final String ALARM_POPUP = "timer_popup";
            // Skipped when the child fragment manager already holds a fragment tagged timer_popup.
            if (shouldCreateReminder && getChildFragmentManager()
                    .findFragmentByTag(ALARM_POPUP) == null) {
                String categoryName = "program-details";
                ProgramTimerPopup
                        .newInstance(mCurrentProgram, categoryName)
                        .showDialog(getChildFragmentManager());
            }
        }
    }

    /**
     * Only a DetailsPaneActivity host gets result code 2 with the program id added to its own
     * intent.
     */
    private void setRemoveResult(Long programId) {
        Activity activity = getActivity();
        if (!(activity instanceof DetailsPaneActivity)) {
            return;
        }
        Intent intent = getActivity().getIntent();
        intent.putExtra("key_extra_program_id", programId);
        activity.setResult(2, intent);
    }

    /**
     * Every change of the refreshing flag also updates the description spinner.
     */
    private void setRefreshing(boolean yes) {
        refreshing = yes;
        updateDescriptionProgressBarVisibility();
    }

    private void updateDescriptionProgressBarVisibility() {
        if (descriptionProgress != null) {
            // The spinner shows only while refreshing and the description is still empty.
            int visibility = refreshing ? View.VISIBLE : View.GONE;
            if (!Utility.isEmpty(description.getText())) {
                visibility = View.GONE;
            }
            descriptionProgress.setVisibility(visibility);
        }
    }

    @Override
    public void wlanStatusChanged(boolean enabled) {
        // Network changes can change playability, so the pane is redrawn.
        updateDetails();
    }

    @Override
    public void readyToCast(boolean refreshNeeded) {
        Utility.Log.v(TAG, "readyToCast");
        // Casting changes can change playability, so the pane is redrawn.
        updateDetails();
    }

    @Override
    public void castDisconnected() {
        Utility.Log.v(TAG, "castDisconnected");
        updateDetails();
    }

    @Override
    public void showDialog(FragmentManager fragmentManager) {
        // Shown only when not already added; executing pending transactions makes isAdded true at
        // once, so a second call is ignored, and an IllegalStateException from show is swallowed.
        if (!isAdded()) {
            Utility.Log.v(TAG, "showDialog: show details dialog");
            try {
                show(fragmentManager, "details_pane");
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException ise) {
            }
        }
    }

    /**
     * INVISIBLE keeps the pane's space in the layout while hiding it.
     */
    public void setHidden(boolean hidden) {
        if (mParentViewGroup != null) {
            mParentViewGroup.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private enum ProgramLiveStatus { Past, Ongoing, Upcoming }

    /**
     * Periodically updates the live progress and play buttons, in {@link #POLL_INTERVAL}
     * intervals.
     */
    private Handler liveHandler = null;
    /**
     * A single instance, so removeCallbacks in updateLiveFeatures and onStop always matches the
     * posted runnable.
     */
    private LiveProgressUpdater liveUpdater = new LiveProgressUpdater();

    /**
     * Each run either refetches once the program has ended or redraws the live features, which
     * posts the next run.
     */
    private class LiveProgressUpdater implements Runnable {

        /**
         * Channel for the live redraw; set by updateDetails and cleared on stop or failed
         * initialisation.
         */
        private Channel channel;

        @Override
        public void run() {
            // When the pane is not visible, nothing is reposted, so polling stops until
            // updateLiveFeatures runs again.
            if (!isVisible()) {
                Utility.Log.e(TAG, "run: not visible!");
                return;
            }

            Date now = new Date();
            if (mCurrentProgram != null && now.after(mCurrentProgram.getEndTime())) {
                Utility.Log.v(TAG, "LiveProgressUpdater: program has ended, update whole details pane");
                refreshData(true);
            } else {
                updateLiveFeatures(channel);
            }
        }
    }

    /**
     * Implemented by the host activity to learn which program's recording was deleted.
     */
    public interface RecordingListener {

        void recordingRemoved(Long programId);
    }
}
