/*
 * Fills one guide row from a Program and its Channel, and fills it again on each update call
 * because RecyclerView reuses rows. The constructor looks up the child views once and wires the
 * three click handlers. update then stores the program and channel as view tags, which is how
 * PlayClickHandler, ProgramClickHandler and RecordClickHandler later find out what was clicked.
 * Colors, paddings, the reminder set and the time format are all passed in by the caller. update
 * hides the live indicators first and then sets every other view's visibility in both directions,
 * because a reused row still holds the state of its last program.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ColorUtil;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightManager;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightOption;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.Set;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording.RecordingState;

public class EpgViewHolder extends RecyclerView.ViewHolder {
    private final ImageView playButton;
    private final ImageView recordButton;
    private final TextView text;
    private final TextView time;
    private final View highlight;
    private final ImageView reminder;
    private final TextView liveIndicatorText;
    private final ProgressBar liveProgressBar;
    public Runnable updater;


    /**
     * The handlers keep no row data of their own and read the clicked program back from the tags
     * that update sets, so one handler instance can serve any row.
     */
    public EpgViewHolder(final View itemView, final ProgramClickHandler programClickHandler,
                         final PlayClickHandler playClickHandler, final RecordClickHandler recordClickHandler) {
        super(itemView);
        time = itemView.findViewById(R.id.guide_program_time);
        text = itemView.findViewById(R.id.guide_program_text);
        playButton = itemView.findViewById(R.id.button_play);
        recordButton = itemView.findViewById(R.id.button_record);
        reminder = itemView.findViewById(R.id.reminder);
        liveIndicatorText = itemView.findViewById(R.id.live_indicator_text);
        liveProgressBar = itemView.findViewById(R.id.live_progress_bar);
        highlight = itemView.findViewById(R.id.highlight);
        itemView.setOnClickListener(programClickHandler);
        playButton.setOnClickListener(playClickHandler);
        recordButton.setOnClickListener(recordClickHandler);
    }

    public void update(Program program, Channel channel, EpgHighlightManager highlightManager,
                       int liveIndicatorBackgroundColor,
                       ColorStateList endedTime, int ongoingRecordingColor, int ongoingProgressColor,
                       int recordingColor, ColorStateList normalTime, Set reminders,
                       SimpleDateFormat mTimeFormat,
                       float recordButtonNormalPadding, float recordButtonOnRecordingPadding) {
        // The item tag feeds ProgramClickHandler. The two play-button tags, under separate keys,
        // feed PlayClickHandler, which needs the channel to decide on live playback. The record
        // button's plain tag feeds RecordClickHandler.
        itemView.setTag(program);
        playButton.setTag(R.id.program_tag, program);
        playButton.setTag(R.id.channel_tag, channel);
        recordButton.setTag(program);
        time.setText(mTimeFormat.format(program.getStartTime()));
        text.setText(program.getName());

        // A null result means no enabled highlight matches this program; the same option is reused
        // below to adjust the live colors.
        final EpgHighlightOption highlightOption = highlightManager.findEnabledHighlightOptionForProgram(program);
        if (highlightOption != null) {
            final int color = ContextCompat.getColor(itemView.getContext(), highlightOption.getColor());
            highlight.setBackgroundTintList(ColorStateList.valueOf(color));
            highlight.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the highlight's layout space, so the row layout
            // does not change between highlighted and plain programs.
            highlight.setVisibility(View.INVISIBLE);
        }

        // Set background color
        if (program.isOngoing()) {
            itemView.setBackgroundColor(liveIndicatorBackgroundColor);
        } else {
            itemView.setBackgroundResource(R.drawable.generic_selection_selector);
        }

        // Hide live indicators by default
        liveProgressBar.setVisibility(View.GONE);
        // The live indicator text and bar are shown again only in the ongoing branch below, so a
        // row recycled from a live program loses them here.
        liveIndicatorText.setVisibility(View.GONE);

        // This stays null when the program has no recording, and the later comparisons against
        // finished and ongoing are then false.
        RecordingState recordingState = null;

        // Set recorded program status
        if (program.getRecording() != null) {
            recordingState = program.getRecording().getState();
        }
        // Update times colors if required
        if (program.isEnded()) {
            // Text colors are chosen in three steps: ended programs get endedTime, ongoing ones
            // get ongoingRecordingColor, and the check after this block overrides both with
            // normalTime for future programs and for any program whose recording has finished. For
            // example, an ended program with a finished recording ends up in normalTime.
            time.setTextColor(endedTime);
            text.setTextColor(endedTime);
        } else if (program.isOngoing()) {
            time.setTextColor(ongoingRecordingColor);
            text.setTextColor(ongoingRecordingColor);

            // The bar color is recordingColor while this program is being recorded and
            // ongoingProgressColor otherwise; with a highlight, both it and the live text color
            // are recomputed by ColorUtil from the highlight color.
            int recordingColor2 = recordingState == RecordingState.ongoing ? recordingColor : ongoingProgressColor;
            int liveIndicatorColor = ongoingProgressColor;
            if (highlightOption != null) {
                recordingColor2 = ColorUtil.multiplyColorBrightnessWithColorsGrayscale(recordingColor2, ContextCompat.getColor(itemView.getContext(), highlightOption.getColor()));
                liveIndicatorColor = ColorUtil.multiplyColorBrightnessWithColorsGrayscale(ongoingProgressColor, ContextCompat.getColor(itemView.getContext(), highlightOption.getColor()));
            }

            // Show live indicator if live TV is available
            if (channel.hasLiveTv()) {
                liveIndicatorText.setVisibility(View.VISIBLE);
                // This text color is replaced by recordingColor2 further down once the progress
                // bar is drawn with a layered drawable.
                liveIndicatorText.setTextColor(liveIndicatorColor);
            }

            // Display live indicators
            final long totalDuration = program.getDuration();
            // Elapsed time is the wall clock minus the start timestamp, both in milliseconds.
            final long elapsedDuration = System.currentTimeMillis() - program.getStartTime().getTime();
            // The bar is shown only when elapsed lies in (0, totalDuration]. For example, duration
            // 3,600,000 and elapsed 900,000 give max 3,600,000 and progress 900,000, a
            // quarter-filled bar; a clock before the start or past the end leaves the bar hidden.
            if (totalDuration > 0 && elapsedDuration > 0 && totalDuration >= elapsedDuration) {
                liveProgressBar.setMax((int) totalDuration);
                liveProgressBar.setProgress((int) elapsedDuration);
                liveProgressBar.setVisibility(View.VISIBLE);
                final Drawable progressDrawable = liveProgressBar.getProgressDrawable();
                // Only a layered progress drawable is recolored; with any other drawable the bar
                // keeps its own color and the text keeps liveIndicatorColor.
                if (progressDrawable instanceof LayerDrawable) {
                    final Drawable progressLayer = ((LayerDrawable) progressDrawable).findDrawableByLayerId(android.R.id.progress);
                    if (progressLayer != null) {
                        progressLayer.setColorFilter(recordingColor2, PorterDuff.Mode.SRC_OVER);
                    }
                    // The text color follows the bar even when the text stays hidden because the
                    // channel has no live TV.
                    liveIndicatorText.setTextColor(recordingColor2);
                }
            }
        }

        if (recordingState == RecordingState.finished || (!program.isOngoing() && !program.isEnded())) {
            time.setTextColor(normalTime);
            text.setTextColor(normalTime);
        }

        // Set view state for the buttons
        if ((program.isOngoing() && channel.hasLiveTv()) || recordingState == RecordingState.finished || recordingState == RecordingState.ongoing) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setContentDescription(playButton.getContext().getString(R.string.live_description_play));
            playButton.setImageResource(R.drawable.button_live_play);
        } else if (program.isOngoing() && !channel.hasLiveTv() && channel.isRecordable()) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setContentDescription(playButton.getContext().getString(R.string.live_description_non_watchable));
            playButton.setImageResource(R.drawable.ic_non_watchable_regular);
        } else {
            // Program is not ongoing or is not available for playing
            playButton.setVisibility(View.GONE);
        }

        // Show recording if ongoing Programm or Show buttons for new recordings
        if (program. isEnded() || !channel.isRecordable()) {
            recordButton.setVisibility(View.GONE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            // The icon resource returned here also picks the content description and the padding
            // below, so the comparisons with recording_continuous and recording_single_off depend
            // on what AppUtility returns.
            int resourceId = AppUtility.getEPGRecordingIndicatorResourceForProgram(program);
            recordButton.setImageResource(resourceId);
            recordButton.setContentDescription(AppUtility.getEPGRecordingIndicatorContentDescription(resourceId));

            if (resourceId == R.drawable.recording_continuous) {
                // Paddings arrive in dp and are converted with the display density; for example, 6
                // dp at density 2.0 becomes 12 px, and the int cast drops any fraction.
                final int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, recordButtonOnRecordingPadding, recordButton.getResources().getDisplayMetrics());
                recordButton.setPadding(paddingPx, 0, paddingPx, 0);
            } else {
                final int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, recordButtonNormalPadding, recordButton.getResources().getDisplayMetrics());
                recordButton.setPadding(paddingPx, 0, paddingPx, 0);
                // The quick-recording tutorial is requested only for the single-off icon, and it
                // is requested again on each update that reaches this branch.
                if (resourceId == R.drawable.recording_single_off) {
                    final Activity activity = PrivirelApplication.getInstance().getCurrentActivity();
                    TutorialManager.showTutorialDelayed(activity, recordButton, TutorialManager.TutorialId.EpgQuickRecording, R.string.tutorial_epg_quick_recording, "epg-view");
                }
            }
        }

        // reminders holds program ids, and the icon shows only when this program's id is in the
        // set.
        reminder.setVisibility(reminders.contains(program.getProgramId()) ? View.VISIBLE : View.GONE);
    }
}
