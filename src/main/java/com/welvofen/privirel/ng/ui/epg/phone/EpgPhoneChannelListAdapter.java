/*
 * Renders one channel's program guide as a list that mixes program rows, day-header rows and an
 * optional loading row. The day headers are inserted wherever two consecutive programs start on
 * different days. setPrograms rebuilds the rows from a program array. setReminders,
 * updateProgramReminderState and removeReminders maintain a set of program ids that is handed to
 * every program row at bind time, and setLoading switches the loading row. While a row for an
 * ongoing program is attached, a Runnable posted on the handler refreshes it every 15 seconds.
 * cleanup cancels every refresh still pending.
 */
package com.welvofen.privirel.ng.ui.epg.phone;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.Remindable;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightManager;
import com.welvofen.privirel.ng.ui.epg.common.EpgViewHolder;
import com.welvofen.privirel.ng.ui.epg.common.PlayClickHandler;
import com.welvofen.privirel.ng.ui.epg.common.ProgramClickHandler;
import com.welvofen.privirel.ng.ui.epg.common.RecordClickHandler;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.model.TimeTools;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;

/**
 * Adapter for rendering the EPG channel listing.
 */
class EpgPhoneChannelListAdapter extends RecyclerView.Adapter {

    /**
     * Passed to each program row when it is bound.
     */
    private Channel channel;
    private EpgHighlightManager highlightManager;

    /**
     * Stored rows only; the loading row is never stored here, only counted in getItemCount.
     */
    private final List<ChannelListContent> contentItems = new ArrayList<>();
    /**
     * Program ids that have a reminder. Every program row receives this set at bind time.
     */
    private final Set<Long> reminders = new HashSet<>();
    private final ColorStateList normalProgramTextColor;
    private final ColorStateList pastProgramTextColor;
    private final int ongoingBackgroundColor;
    private final int liveProgramTextColor;
    /**
     * Built from the pattern in the date_format_time resource and the application locale.
     */
    private final SimpleDateFormat timeFormat;
    private final int liveColor;
    private final int ongoingRecordingColor;
    // Cleanup logic
    private final List<Runnable> callbacks = new ArrayList<>();
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so the adapter
     * must be created on a thread that has one. Every refresh Runnable runs on that thread.
     */
    private final Handler handler;

    // Is loading?
    private LoadingDirection loading;

    // Click handlers
    private ProgramClickHandler programClickHandler = new ProgramClickHandler();
    /**
     * One handler instance of each kind is shared by all program view holders. A listener set
     * later through the setters therefore reaches holders that were created earlier.
     */
    private RecordClickHandler recordClickHandler = new RecordClickHandler();
    private PlayClickHandler playClickHandler = new PlayClickHandler();
    private final DateFormatter dateFormatter;

    @SuppressWarnings("ResourceType")
    EpgPhoneChannelListAdapter(Context context, Channel channel) {
        this.channel = channel;
        highlightManager = PrivirelApplication.getInstance().getEpgHighlightManager();
        // Always require ids for RecyclerView
        setHasStableIds(true);
        // Resolve colors
        this.ongoingBackgroundColor = ContextCompat.getColor(context, R.color.epg_ongoing_background);
        this.normalProgramTextColor = ContextCompat.getColorStateList(context, R.color.primary_text_selector);
        this.pastProgramTextColor = ContextCompat.getColorStateList(context, R.color.epg_past_program_text_selector);
        this.liveProgramTextColor = ContextCompat.getColor(context, R.color.link_color);
        this.liveColor = ContextCompat.getColor(context, R.color.link_color);
        this.ongoingRecordingColor = ContextCompat.getColor(context, R.color.title_text_recordings);
        // Create time formatter
        this.timeFormat = new SimpleDateFormat(context.getString(R.string.date_format_time), PrivirelApplication.getLocale());
        this.handler = new Handler();
        this.dateFormatter = new DateFormatter(context);
    }

    /**
     * Cleanup rendering progress updaters
     */
    public void cleanup() {
        // Removes each tracked refresh from the handler, then forgets them. Holders keep their
        // updater field, so a holder that is detached afterwards only performs harmless removals.
        for (Runnable r : callbacks) {
            handler.removeCallbacks(r);
        }
        callbacks.clear();
    }

    ChannelListContent getItem(int position) {
        // Only out-of-range positions return null.
        if (position < 0 || position >= contentItems.size()) {
            return null;
        }

        return contentItems.get(position);
    }

    @Override
    public int getItemCount() {
        int count = contentItems.size();
        // Only forward loading adds a row. Example: 10 stored rows with Forwards gives 11, and
        // position 10 is the loading row.
        if (loading != null && loading.equals(LoadingDirection.Forwards)) {
            count += 1;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // The loading row has no stored item, so it gets a fixed id to keep stable ids working.
        if (getItemViewType(position) == ChannelListContentType.Progress.ordinal()) {
            return Long.MAX_VALUE;
        }

        return contentItems.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        ChannelListContentType type;
        // With Backwards loading, position 0 reports the loading type. With Forwards loading, the
        // extra last position does, and it equals contentItems.size().
        if (loading != null && ((loading.equals(LoadingDirection.Backwards) && position == 0) ||
                (loading.equals(LoadingDirection.Forwards) && position == getItemCount() - 1))) {
            type = ChannelListContentType.Progress;
        } else {
            type = contentItems.get(position).type;
        }

        return type.ordinal();
    }

    /**
     * Returns the adapter's own list, so any change a caller makes to it alters the adapter
     * without a notify call.
     */
    List<ChannelListContent> getItems() {
        return contentItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == ChannelListContentType.Progress.ordinal()) {
            // no need for more work
            return;
        }

        // Any position that is not the loading row indexes contentItems directly.
        ChannelListContent p = contentItems.get(position);
        if (p.type.equals(ChannelListContentType.DateInfo)) {
            DateViewHolder dateHolder = (DateViewHolder) holder;
            Context context = dateHolder.itemView.getContext();

            TimeTools.RelativeDay relativeDay = TimeTools.getRelativeDay(p.date);
            int colorId = TimeTools.RelativeDay.Today.equals(relativeDay) ? R.color.link_color : R.color.primary_text;

            dateHolder.dateTextView.setTextColor(ContextCompat.getColor(context, colorId));
            dateHolder.dateTextView.setText(dateFormatter.getDayNameWithDateAndTodayTomorrowSpecialHandling(p.date));
        } else {
            EpgViewHolder vh = (EpgViewHolder) holder;
            // The row's look is driven by the program, the resolved colors and the reminder set.
            // The reminder set is passed by reference, so later changes show after the next
            // notify.
            vh.update(p.program, this.channel, this.highlightManager,
                    this.ongoingBackgroundColor,
                    this.pastProgramTextColor,
                    this.liveProgramTextColor,
                    this.liveColor,
                    this.ongoingRecordingColor,
                    this.normalProgramTextColor,
                    this.reminders,
                    this.timeFormat,
                    4.0F,
                    2.0F);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // View types are enum ordinals, matching what getItemViewType returns.
        if (viewType == ChannelListContentType.DateInfo.ordinal()) {
            View layout = LayoutInflater.from(context).inflate(R.layout.epg_phone_date_item, parent, false);
            return new DateViewHolder(layout);
        } else if (viewType == ChannelListContentType.Progress.ordinal()) {
            View layout = LayoutInflater.from(context).inflate(R.layout.epg_phone_progress_item, parent, false);
            return new ProgressViewHolder(layout);
        } else {
            View layout = LayoutInflater.from(context).inflate(R.layout.epg_phone_program_item, parent, false);
            return new EpgViewHolder(layout, programClickHandler, playClickHandler, recordClickHandler);
        }
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        if (holder instanceof EpgViewHolder) {
            final EpgViewHolder epgHolder = (EpgViewHolder) holder;
            // A detached or removed holder has no adapter position.
            final int position = holder.getAdapterPosition();
            // If there's no adapter position, the view has been removed and
            // we should do no more work
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // An updater is created only for a program that is ongoing at attach time, and at most
            // one per holder.
            RestProgram item = contentItems.get(position).program;
            // Attach update on attach if missing
            if (item != null && item.isOngoing() && epgHolder.updater == null) {
                // Create holder callback and bind to holder for cleanup
                epgHolder.updater = new Runnable() {
                    // The runnable looks up the holder's current position on each run, so it
                    // follows the program even if the list is replaced.
                    @Override
                    public void run() {
                        final int current = epgHolder.getAdapterPosition();
                        // Update and reschedule program if still ongoing
                        if (current == RecyclerView.NO_POSITION) {
                            // The position can be missing while the list is being laid out again,
                            // so the refresh keeps retrying until the holder has a position or is
                            // detached.
                            handler.postDelayed(this, 15 * 1000);
                        } else if (current >= contentItems.size()) {
                            // The position points past the stored rows, so the refresh stops
                            // without rescheduling.
                            return;
                        } else {
                            RestProgram pi = contentItems.get(current).program;
                            if (pi != null && pi.isOngoing()) {
                                // Rebinding the row updates its live display; the refresh then
                                // repeats in 15 seconds.
                                notifyItemChanged(current);
                                handler.postDelayed(this, 15 * 1000);
                            } else {
                                // The program has ended, so every row is rebound and the refresh
                                // is not rescheduled.
                                notifyDataSetChanged();
                            }
                        }
                    }
                };
                // Tracked so that cleanup can cancel it even if the holder is never detached.
                callbacks.add(epgHolder.updater);
                handler.postDelayed(epgHolder.updater, 15 * 1000);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        if (holder instanceof EpgViewHolder) {
            final EpgViewHolder epgHolder = (EpgViewHolder) holder;
            if (epgHolder.updater != null) {
                // On detach, cancel callback
                handler.removeCallbacks(epgHolder.updater);
                // Remove seen callbacks
                callbacks.remove(epgHolder.updater);
                // Clearing the field lets the next attach of this holder create a fresh updater.
                epgHolder.updater = null;
            }
        }
    }

    /**
     * Only Program instances carry an id that is held in the reminder set; any other Remindable is
     * ignored.
     */
    void removeReminders(List<Remindable> ris) {
        for (Remindable ri : ris) {
            if (ri instanceof Program) {
                reminders.remove(((Program) ri).getProgramId());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A null direction removes the loading row; a direction shows it at the matching end.
     */
    void setLoading(LoadingDirection loadingDirection) {
        this.loading = loadingDirection;
        notifyDataSetChanged();
    }

    void setOnPlayClickedListener(PlayClickHandler.OnPlayClickedListener listener) {
        this.playClickHandler.setListener(listener);
    }

    void setOnProgramClickedListener(ProgramClickHandler.OnProgramClickedListener listener) {
        this.programClickHandler.setListener(listener);
    }

    void setOnRecordClickedListener(RecordClickHandler.OnRecordClickedListener listener) {
        this.recordClickHandler.setListener(listener);
    }

    /**
     * Replaces every row. Example: programs A starting Monday 22:00 and B starting Tuesday 00:30
     * give the rows A, DateInfo(Tuesday 00:00), B. Each reminder that matches a program is removed
     * from the caller's list, so one reminder marks at most one program. The reminders argument
     * must be modifiable.
     */
    void setPrograms(Program[] epgData, List<RestProgram> reminders) {
        contentItems.clear();

        for (int i = 0; i < epgData.length; ++i) {
            Program pi = epgData[i];

            ChannelListContent listContent = new ChannelListContent(ChannelListContentType.Program, pi, null);

            for(RestProgram ri : reminders) {
                if (ri.getProgramId() == pi.getProgramId()) {
                    listContent.hasReminder = true;
                    // The break right after the removal keeps the for-each iterator from advancing
                    // over the changed list.
                    reminders.remove(ri);
                    break;
                }
            }

            contentItems.add(listContent);

            // Insert a date header where the next program starts on another day
            if (i + 1 < epgData.length) {
                RestProgram nextPi = epgData[i + 1];
                // Both start times are cut to their bare dates. A header carries the later
                // program's day, and no header is placed before the first program.
                Date nextPiDate = DateFormatter.dateTimeToBareDate(pi.getStartTime());
                Date nextNextPiDate = DateFormatter.dateTimeToBareDate(nextPi.getStartTime());
                if (!nextPiDate.equals(nextNextPiDate)) {
                    ChannelListContent content = new ChannelListContent(ChannelListContentType.DateInfo, null, nextNextPiDate);
                    contentItems.add(content);
                }
            }
        }
        // New data ends any loading state, so the loading row disappears.
        loading = null;
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole reminder set with the given programs' ids.
     */
    void setReminders(List<RestProgram> reminders) {
        this.reminders.clear();
        for (RestProgram ri : reminders) {
            this.reminders.add(ri.getProgramId());
        }
        notifyDataSetChanged();
    }

    /**
     * Adding an id that is already present, or removing one that is absent, leaves the set
     * unchanged, but all rows are still rebound.
     */
    void updateProgramReminderState(Program epgItem, boolean hasReminder) {
        if (hasReminder) {
            reminders.add(epgItem.getProgramId());
        } else {
            reminders.remove(epgItem.getProgramId());
        }
        notifyDataSetChanged();
    }

    /**
     * The header row's root must be a TextView.
     */
    private static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateTextView;

        public DateViewHolder(View itemView) {
            super(itemView);

            dateTextView = (TextView) itemView;
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        View progressView;

        public ProgressViewHolder(View itemView) {
            super(itemView);

            progressView = itemView;
        }
    }

    /**
     * A row is either a program (type Program, program set) or a day header (type DateInfo, date
     * set). The field not used by the type stays null.
     */
    static class ChannelListContent {
        ChannelListContentType type;
        Program program;
        Date date;
        boolean hasReminder = false;

        ChannelListContent(ChannelListContentType type, Program pi, Date d) {
            this.type = type;
            this.program = pi;
            this.date = d;
        }

        /**
         * Program rows use the program id and header rows use the header's midnight timestamp;
         * both feed the stable ids.
         */
        long getId() {
            if (type.equals(ChannelListContentType.Program)) {
                return program.getProgramId();
            } else {
                return date.getTime();
            }
        }

        /**
         * Program rows give their start time and header rows give their day, so every row can be
         * ordered by time.
         */
        Date getTime() {
            return type.equals(ChannelListContentType.Program) ? program.getStartTime() : date;
        }
    }

    /**
     * The ordinals double as RecyclerView view types, so reordering these constants changes those
     * values.
     */
    public enum ChannelListContentType {
        Program,
        DateInfo,
        Progress,
    }

    public enum LoadingDirection {
        Backwards,
        Forwards
    }
}
