/*
 * Feeds a RecyclerView with watchable events grouped by day. Each event becomes a row, and a date
 * header row goes before the first event and wherever the start date changes from one event to the
 * next. Callers add events through addEventsToBeginning or addEventsToEnd. Both update the event
 * list, then rebuild the flat row list in createContentItems, which reports only the inserted
 * range. Enum ordinals serve as view types, so the matching holder is chosen, and tapping an event
 * row opens its details screen.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.EventInfo;
import privirel.ng.mediamorph.data.EventMetadata;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;

public class WatchableEventVerticalListAdapter extends RecyclerView.Adapter {

    /**
     * Events in display order. After addEventsToBeginning this is the caller's own list object, so
     * later appends go into that list.
     */
    private List<WatchableEvent> watchables = new ArrayList<>();
    private final DateFormatter dateFormatter;
    private final ThemeEvaluator themeEvaluator;

    /**
     * Flat rows built from watchables, one entry per event plus the date headers, indexed by
     * adapter position.
     */
    private List<EventVerticalListContent> contentItems = new ArrayList<>();

    /**
     * Reads the event stored as the row's tag during binding and passes no container, theme or
     * result launcher. The details screen is therefore started with startActivityForResult on the
     * activity behind the view's context.
     */
    private View.OnClickListener clickAction = v -> {
        WatchableUtil.openWatchableDetails((Watchable)v.getTag(), null, v.getContext(), null, null);
    };

    public WatchableEventVerticalListAdapter(final Context context, ThemeEvaluator themeEvaluator) {
        this.dateFormatter = new DateFormatter(context);
        this.themeEvaluator = themeEvaluator;
    }
    /**
     * One row: event is set only for Event rows and date only for DateIndicator rows; the other
     * stays null.
     */
    static class EventVerticalListContent {
        public EventVerticalListContent(WatchableEventVerticalListAdapter.EventVerticalListContentType type, WatchableEvent event, Date date) {
            this.type = type;
            this.event = event;
            this.date = date;
        }

        WatchableEventVerticalListAdapter.EventVerticalListContentType type;
        WatchableEvent event;
        Date date;
    }
    /**
     * Ordinals double as RecyclerView view types, Event as 0 and DateIndicator as 1, and every
     * type check compares against ordinal().
     */
    public enum EventVerticalListContentType {
        Event,
        DateIndicator
    }

    /**
     * Rebuilds every row from newWatchableEvents and notifies only the growth. For example, with 5
     * rows before and 8 after, adding to the end reports rows 5 to 7 inserted, adding to the
     * beginning reports rows 0 to 2. Appended rows are exactly a suffix of the old ones; prepended
     * rows may merge away the old first date header, so the row at the join is also reported
     * changed.
     */
    private void createContentItems(List<WatchableEvent> newWatchableEvents, boolean toEndOfList) {
        // The row count before rebuilding is kept because the notifications below report only the
        // difference. An empty input clears the rows and returns without any notification.
        int oldSize = contentItems.size();
        contentItems.clear();

        if (Utility.isEmpty(newWatchableEvents)) {
            return;
        }

        // The index advances inside the body so the lookahead below compares each event with the
        // one after it. For example, events on Mon 10:00, Mon 14:00 and Tue 09:00 give five rows:
        // Mon header, two events, Tue header, one event.
        for (int i = 0; i < newWatchableEvents.size(); ) {
            WatchableEvent current = newWatchableEvents.get(i);

            if (i == 0) {
                // Add date indicator for first item
                Date date = DateFormatter.dateTimeToBareDate(current.getStartTime());
                contentItems.add(new EventVerticalListContent(WatchableEventVerticalListAdapter.EventVerticalListContentType.DateIndicator, null, date));
            }

            // Add event
            contentItems.add(new EventVerticalListContent(WatchableEventVerticalListAdapter.EventVerticalListContentType.Event, current, null));

            i++;
            if (i < newWatchableEvents.size()) {
                WatchableEvent next = newWatchableEvents.get(i);
                // Both sides are reduced to bare dates so different times on the same day compare
                // equal. Headers merge only for neighbouring events, so input not in start-time
                // order repeats a day's header.
                Date prevDate = DateFormatter.dateTimeToBareDate(current.getStartTime());
                Date nextDate = DateFormatter.dateTimeToBareDate(next.getStartTime());

                // If next date differs from previous add new date indicator
                if (!prevDate.equals(nextDate)) {
                    contentItems.add(new EventVerticalListContent(WatchableEventVerticalListAdapter.EventVerticalListContentType.DateIndicator, null, nextDate));
                }
            }
        }

        // Do not notify too much
        if (toEndOfList) {
            notifyItemRangeInserted(oldSize, contentItems.size() - oldSize);
        } else {
            notifyItemRangeInserted(0, contentItems.size() - oldSize);
            // An adapter that was empty has no old first row to refresh, so only the insertion is
            // reported.
            if (oldSize > 0) {
                notifyItemChanged(contentItems.size() - oldSize);
            }
        }
    }

    /**
     * The incoming list receives the current events after its own and then replaces watchables, so
     * the caller's list is modified and kept. The growth is reported at the top of the list.
     */
    public void addEventsToBeginning(List<WatchableEvent> events) {
        events.addAll(watchables);
        watchables = events;

        // Create content
        createContentItems(watchables, false);
    }

    /**
     * Appending leaves every existing row in place and only adds headers and events after the last
     * one, so the growth is reported at the old end.
     */
    public void addEventsToEnd(List<WatchableEvent> events) {
        watchables.addAll(events);

        // Create content
        createContentItems(watchables, true);
    }

    @Override
    public int getItemCount() {
        return Utility.isEmpty(contentItems) ? 0 : contentItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's enum ordinal, which onCreateViewHolder maps back to a date or event
        // holder.
        return contentItems.get(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final WatchableEventVerticalListAdapter.EventVerticalListContent content = contentItems.get(position);

        if (getItemViewType(position) == WatchableEventVerticalListAdapter.EventVerticalListContentType.Event.ordinal()) {
            WatchableEvent event = content.event;

            WatchableEventVerticalListAdapter.EventViewHolder eventHolder = (WatchableEventVerticalListAdapter.EventViewHolder)holder;

            // Set name
            eventHolder.eventName.setText(event.getEventName());

            // Set series (if found)
            String series = null;
            EventMetadata meta = event.getEventMetadata();
            if (meta != null) {
                EventInfo info = meta.getSeries();
                if (info != null) {
                    series = info.getName();
                }
            }
            // A null series clears text left by a previously bound row, since holders are reused.
            eventHolder.eventSeries.setText(series);

            WatchableEvent.State state = event.getState();

            String stateText = "";
            // The -1 defaults never reach the views, because every branch below assigns both
            // colors.
            int textColor = -1;
            int bkgdColor = -1;

            Resources resources = eventHolder.eventName.getContext().getResources();
            Context context = eventHolder.eventName.getContext();

            // Set event state and color
            if (state == WatchableEvent.State.LIVE) {
                stateText = context.getString(R.string.event_state_live);
                textColor = ContextCompat.getColor(context, R.color.white);
                bkgdColor = ContextCompat.getColor(context, R.color.sport_live_background_color);
            } else if (state == WatchableEvent.State.PAST) {
                stateText = context.getString(R.string.event_state_past);
                textColor = ContextCompat.getColor(context, R.color.white);
                bkgdColor = ContextCompat.getColor(context, R.color.sport_recording_background_color);
            } else if (state == WatchableEvent.State.UPCOMING) {
                stateText = context.getString(R.string.event_state_upcoming);
                textColor = ContextCompat.getColor(context, R.color.black);
                bkgdColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
            } else {
                // Any other state, including null, shows no label but takes the upcoming colors.
                textColor = ContextCompat.getColor(context, R.color.black);
                bkgdColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
            }

            eventHolder.eventStatus.setText(stateText);
            eventHolder.eventStatus.setTextColor(textColor);
            // The start time takes the same text color as the state label.
            eventHolder.eventTime.setTextColor(textColor);
            eventHolder.statusBackground.setBackgroundColor(bkgdColor);

            Date startTime = event.getStartTime();
            // A missing start time sets null text, clearing the value from the previous binding.
            String startTimeStr = startTime != null ? dateFormatter.formatTime(startTime) : null;

            eventHolder.eventTime.setText(startTimeStr);

            // Resolve image
            eventHolder.eventImage.setImageDrawable(null);
            // The drawable was cleared just before this. A row whose event has no cover image or
            // no scaler URL therefore shows nothing rather than a recycled picture.
            Image image = event.getDefaultCoverImage();

            if (image != null) {
                // The scaler URL is requested at the row image's pixel size from resources, and
                // Picasso loads it into the view asynchronously.
                String scalerUrl = image.getScalerImage(
                        resources.getDimensionPixelSize(R.dimen.event_vertical_list_image_width),
                        resources.getDimensionPixelSize(R.dimen.event_vertical_list_image_height));

                if (scalerUrl != null) {
                    Picasso.get()
                            .load(scalerUrl)
                            .into(eventHolder.eventImage);
                }
            }

            // The tag carries the event to clickAction, which casts it back to Watchable.
            eventHolder.itemView.setTag(event);

            updateProgressBar(eventHolder, event);

        } else if (getItemViewType(position) == WatchableEventVerticalListAdapter.EventVerticalListContentType.DateIndicator.ordinal()) {
            WatchableEventVerticalListAdapter.DateViewHolder dateHolder = (WatchableEventVerticalListAdapter.DateViewHolder)holder;
            // Header text is the bare date stored in the row, formatted through dateFormatter.
            dateHolder.dateInfo.setText(dateFormatter.getDayNameWithDateAndTodayTomorrowSpecialHandling(content.date));
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Theme colors are applied once, when a holder is created. Binding only changes content,
        // so recycled holders keep their tint.
        if (viewType == WatchableEventVerticalListAdapter.EventVerticalListContentType.DateIndicator.ordinal()) {
            WatchableEventVerticalListAdapter.DateViewHolder dateViewHolder = new WatchableEventVerticalListAdapter.DateViewHolder(inflater.inflate(R.layout.event_vertical_list_date, parent, false));
            themeEvaluator.apply(
                    ThemeDefinition.Color.NEUTRAL_700,
                    dateViewHolder.dateInfo);
            return dateViewHolder;
        } else {
            WatchableEventVerticalListAdapter.EventViewHolder eventViewHolder = new WatchableEventVerticalListAdapter.EventViewHolder(inflater.inflate(R.layout.event_vertical_list_item, parent, false));
            themeEvaluator.apply(
                    ThemeDefinition.Color.NEUTRAL_700, eventViewHolder.eventName,
                    eventViewHolder.eventSeries);
            // The whole event row's background drawable is tinted NEUTRAL_100, while the state
            // colors go to statusBackground at bind time.
            themeEvaluator.applyColor(ThemeDefinition.Color.NEUTRAL_100, eventViewHolder.itemView.getBackground());
            return eventViewHolder;
        }
    }

    static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateInfo;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateInfo = itemView.findViewById(R.id.date_info);
        }
    }

    /**
     * Not static, because the constructor attaches the adapter's clickAction to every event row.
     */
    private class EventViewHolder extends RecyclerView.ViewHolder {
        View statusBackground;
        TextView eventStatus;
        TextView eventTime;
        ImageView eventImage;
        TextView eventName;
        TextView eventSeries;
        ProgressBar progressBar;

        public EventViewHolder(View itemView) {
            super(itemView);

            statusBackground = itemView.findViewById(R.id.event_status_time_layout);
            eventStatus = itemView.findViewById(R.id.event_status);
            eventTime = itemView.findViewById(R.id.event_time);
            eventImage = itemView.findViewById(R.id.event_image);
            eventName = itemView.findViewById(R.id.event_name);
            eventSeries = itemView.findViewById(R.id.event_series);
            progressBar = itemView.findViewById(R.id.progress_bar);

            itemView.setOnClickListener(clickAction);
        }
    }

    /**
     * Update Progress Bar for event instance
     */
    private void updateProgressBar(WatchableEventVerticalListAdapter.EventViewHolder eventHolder, WatchableEvent event) {
        PlayPosition playPosition = event.getPlayPosition();
        RunningTime runningTime = event.getRuntime();

        // Without a play position the bar is hidden; INVISIBLE rather than GONE keeps its space in
        // the layout.
        if (playPosition != null) {
            // in ms
            int currentTime = playPosition.getPositionMs().intValue();
            // try running time first and then play position
            // In case both null set total time to 1 to avoid divide by zero.
            // User have not seen this event at all then.
            float totalTime = runningTime != null ? (float) runningTime.getTotalMs() : (playPosition.getTotalMs() != null ? playPosition.getTotalMs().intValue() : 1);

            // progress in %
            float progress = ((float)currentTime / totalTime) * 100.0f;

            // Worked example: 30000 ms watched of a 120000 ms running time gives 25.0, shown as
            // 25, since the cast drops any fraction.
            eventHolder.progressBar.setProgress((int)progress);
            eventHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            eventHolder.progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
