/*
 * Fills the cells of the horizontal program grid. Here programs holds one array per column indexed
 * by row, and channelMap maps a channel id to a pair whose second item is the Channel. Binding
 * happens in two passes: onBindViewHolder sets tags, title, the recording status strip and the
 * highlight, and onPostBindViewHolder, which receives the cell's width and the scrolling and touch
 * state, decides which buttons fit. Play, record and reminder are considered in that order, and
 * each shown button uses up buttonWidth of the remaining width, so narrow cells lose the reminder
 * first.
 */
package com.welvofen.privirel.ng.ui.epg.horizontal;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightManager;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightOption;
import com.welvofen.privirel.ng.ui.epg.common.EpgDataAdapter;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording;
import privirel.ng.data.rapi.Recording.RecordingState;

class HorizontalEpgDataAdapter extends EpgDataAdapter implements ReminderManager.ReminderListener {
    private final int recordingFinishedColor;
    private final int recordingScheduledColor;
    private final int recordingReminderColor;
    /**
     * This is the minimum pixel width for showing any buttons at all, and also the width that must
     * still remain before the record button and the reminder icon are shown.
     */
    private final int buttonCutOff;
    /**
     * Pixel width taken from the remaining cell width by each visible play or record button.
     */
    private final int buttonWidth;
    private EpgHighlightManager highlightManager;

    public HorizontalEpgDataAdapter(Resources resources) {
        recordingFinishedColor = ResourcesCompat.getColor(resources, R.color.epg_recording_finished, null);
        recordingScheduledColor = ResourcesCompat.getColor(resources, R.color.epg_recording_scheduled, null);
        recordingReminderColor = ResourcesCompat.getColor(resources, R.color.epg_recording_reminder, null);
        buttonCutOff = resources.getDimensionPixelSize(R.dimen.epg_guide_program_buttons_cut_off);
        buttonWidth = resources.getDimensionPixelSize(R.dimen.epg_guide_program_button_width);
        setHasStableIds(true);
        // The highlight manager is looked up once here from the application object and used for
        // every bind.
        highlightManager = PrivirelApplication.getInstance().getEpgHighlightManager();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int column, int row) {
        // The cast relies on every holder coming from onCreateViewHolder below, which only builds
        // this class's ViewHolder.
        onBindViewHolder((ViewHolder) holder, column, row);
    }

    public void onBindViewHolder(ViewHolder holder, int column, int row) {
        final Program program = programs.get(column)[row];
        // channelMap must contain every program's channel id, because the returned pair is used
        // without a null check.
        final Channel channel = channelMap.get(program.getChannelId()).second;
        // These are the same tag keys EpgViewHolder uses, so the shared click handlers read both
        // layouts the same way.
        holder.itemView.setTag(program);
        holder.playButton.setTag(R.id.program_tag, program);
        holder.playButton.setTag(R.id.channel_tag, channel);
        holder.recordButton.setTag(program);
        holder.text.setText(program.getName());

        final Recording recording = program.getRecording();
        // With no usable recording, the strip shows the reminder color if a reminder exists and is
        // hidden otherwise. A finished recording gets the finished color, and any other state,
        // such as ongoing, gets the scheduled color.
        if (recording == null || recording.getState() == null) { // a recording may exist without a state
            if (!reminders.contains(program.getProgramId())) {
                holder.recordingStatus.setVisibility(View.GONE);
            } else {
                holder.recordingStatus.setVisibility(View.VISIBLE);
                holder.recordingStatus.setBackgroundColor(recordingReminderColor);
            }
        } else {
            holder.recordingStatus.setVisibility(View.VISIBLE);
            if (recording.getState() == RecordingState.finished) {
                holder.recordingStatus.setBackgroundColor(recordingFinishedColor);
            } else {
                holder.recordingStatus.setBackgroundColor(recordingScheduledColor);
            }
        }

        final EpgHighlightOption highlightOption = highlightManager.findEnabledHighlightOptionForProgram(program);
        if (highlightOption != null) {
            final int color = ContextCompat.getColor(holder.itemView.getContext(), highlightOption.getColor());
            holder.highlight.setBackgroundTintList(ColorStateList.valueOf(color));
            holder.highlight.setVisibility(View.VISIBLE);
        } else {
            holder.highlight.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The handlers are attached once per created holder; later binds only change the tags,
        // which the handlers read at click time.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_program_column, parent, false));
        holder.itemView.setOnClickListener(programClickHandler);
        holder.playButton.setOnClickListener(playClickHandler);
        holder.recordButton.setOnClickListener(recordClickHandler);
        return holder;
    }

    @Override
    public void onPostBindViewHolder(RecyclerView.ViewHolder holder, int column, int row, int width, int height, boolean scrolling, boolean touched) {
        // This uses the same cast as onBindViewHolder, relying on holders built by
        // onCreateViewHolder.
        onPostBindViewHolder((ViewHolder) holder, column, row, width, height, scrolling, touched);
    }

    public void onPostBindViewHolder(ViewHolder holder, int column, int row, int width, int height, boolean scrolling, boolean touched) {
        // Cells narrower than buttonCutOff hide the whole button area and skip the per-button
        // work; in wider cells, width then serves as a budget for the buttons.
        if (width < buttonCutOff) {
            holder.buttons.setVisibility(View.GONE);
            return;
        }
        holder.buttons.setVisibility(View.VISIBLE);

        final Program program = programs.get(column)[row];
        final Channel channel = channelMap.get(program.getChannelId()).second;

        // Set view state for the buttons
        if ((program.isOngoing() && channel.hasLiveTv()) || (program.getRecording() != null && (program.getRecording().getState() == RecordingState.finished ||
                program.getRecording().getState() == RecordingState.ongoing))) {
            // The play button uses up buttonWidth in both visible cases, but it is never checked
            // against the budget itself, since the check above has already passed.
            width -= buttonWidth;
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setImageResource(R.drawable.button_live_play);
            holder.playButton.setContentDescription(holder.playButton.getContext().getString(R.string.live_description_play));
        } else if (program.isOngoing() && !channel.hasLiveTv() && channel.isRecordable()) {
            width -= buttonWidth;
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setContentDescription(holder.playButton.getContext().getString(R.string.live_description_non_watchable));
            holder.playButton.setImageResource(R.drawable.ic_non_watchable_regular);
        } else {
            // Program is not ongoing or is not available for playing
            holder.playButton.setVisibility(View.GONE);
        }

        // Show recording if ongoing Programm or Show buttons for new recordings
        if (width >= buttonCutOff && !program.isEnded() && channel.isRecordable()) {
            width -= buttonWidth;
            holder.recordButton.setVisibility(View.VISIBLE);
            int resourceId = AppUtility.getEPGRecordingIndicatorResourceForProgram(program);
            holder.recordButton.setImageResource(resourceId);
            holder.recordButton.setContentDescription(AppUtility.getEPGRecordingIndicatorContentDescription(resourceId));

            // The quick-recording tutorial is not requested while the grid is scrolling or
            // touched, nor for icons other than recording_single_off.
            if (!scrolling && !touched) {
                if (resourceId == R.drawable.recording_single_off) {
                    final Activity activity = PrivirelApplication.getInstance().getCurrentActivity();
                    TutorialManager.showTutorialDelayed(activity, holder.recordButton, TutorialManager.TutorialId.EpgQuickRecording, R.string.tutorial_epg_quick_recording, "epg-view");
                }
            }
        } else {
            holder.recordButton.setVisibility(View.GONE);
        }

        // The reminder icon needs the budget left after play and record, so on narrow cells it is
        // hidden even when a reminder exists. The status strip set in onBindViewHolder still shows
        // the reminder color when there is no recording.
        if (width >= buttonCutOff && reminders.contains(program.getProgramId())) {
            holder.reminder.setVisibility(View.VISIBLE);
        } else {
            holder.reminder.setVisibility(View.GONE);
        }
    }

    /**
     * Holds a cell's child views, looked up once on creation; the enclosing adapter reads the
     * private fields directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View recordingStatus;
        private final ImageView playButton;
        private final ImageView recordButton;
        private final TextView text;
        private final View buttons;
        private final View highlight;
        private final ImageView reminder;

        public ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.guide_program_text);
            recordingStatus = view.findViewById(R.id.recording_status_indicator);
            playButton = view.findViewById(R.id.button_play);
            recordButton = view.findViewById(R.id.button_record);
            reminder = view.findViewById(R.id.epg_tablet_reminder);
            buttons = view.findViewById(R.id.buttons);
            highlight = view.findViewById(R.id.highlight);
        }
    }
}
