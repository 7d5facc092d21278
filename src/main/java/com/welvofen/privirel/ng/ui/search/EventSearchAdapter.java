/*
 * Loads event search results page by page into a RecyclerView, adding a loading row at the end
 * while a request runs. setSearchQuery resets all state for a new query and asks for the first
 * page; later pages come from loadMoreData, which the scroll listener calls, and each uses the
 * count of results already held as its offset. Each page is turned into watchable events, given
 * play positions through ApiUtils, and then appended on the main thread. A generation counter lets
 * callbacks from an earlier query return without touching the list. An empty first page, or the
 * same query set again with nothing held after paging ended, notifies the NoSearchResultsListener.
 */
package com.welvofen.privirel.ng.ui.search;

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
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.vod.RecyclerScrollListener;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;

import privirel.model.TimeTools;
import privirel.model.Utility;
import privirel.ng.data.EventSearchResult;
import privirel.ng.mediamorph.data.EventInfo;
import privirel.ng.mediamorph.data.EventMetadata;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.restapi.ApiUtils;

public class EventSearchAdapter extends RecyclerView.Adapter implements RecyclerScrollListener.DataLoader {
    private static final int ITEM_VIEW_TYPE_CONTENT = 0;
    private static final int ITEM_VIEW_TYPE_LOADING_PROGRESS_BAR = 1;

    /**
     * Null until the first non-null query arrives; loadMoreData does nothing while it is null.
     */
    private String searchQuery;
    /**
     * True while a page request is in flight; it adds the loading row to the item count and blocks
     * further requests.
     */
    private boolean loading = false;
    /**
     * Set when a page is shorter than 50 or the search fails, so no further pages are requested
     * until a new query resets it.
     */
    private boolean allDataLoaded = false;
    /**
     * Incremented for each new query; every callback compares the value it captured with this one,
     * so a late page for an older query is dropped rather than appended.
     */
    private int queryGeneration = 0;
    /**
     * Holds WatchableEvent items in server order; onBindViewHolder casts each element back to
     * WatchableEvent.
     */
    private List results;
    private Context context;
    private NoSearchResultsListener listener;

    public EventSearchAdapter(Context context, NoSearchResultsListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        results = new ArrayList();
    }

    /**
     * Shows watch progress as a percentage of the event length, or hides the bar when no play
     * position exists.
     */
    private void updateProgressBar(EventViewHolder holder, WatchableEvent event) {
        PlayPosition playPosition = event.getPlayPosition();
        RunningTime runningTime = event.getRuntime();
        if (playPosition != null) { // Hide or show progress bar.
            // The total comes from the event's runtime, else from the play position's own total,
            // else stays 1; for example, a position of 30000 ms and a runtime of 120000 ms give
            // 25.
            float totalMs = 1;
            if (runningTime != null) {
                totalMs = runningTime.getTotalMs();
            } else if (playPosition.getTotalMs() != null) {
                totalMs = playPosition.getTotalMs();
            }

            float position = playPosition.getPositionMs();
            float progressBarValue = (position / totalMs) * 100;
            // The cast truncates, so 24.9 shows as 24.
            holder.progressBar.setProgress((int) progressBarValue);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else { // Hide progressbar when there is not any playing position set.
            // INVISIBLE rather than GONE keeps the bar's space, so rows with and without progress
            // keep the same layout.
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Caches the row's views; its click listener reads the event from the item view's tag, which
     * onBindViewHolder sets.
     */
    private class EventViewHolder extends RecyclerView.ViewHolder {
        TextView eventStatus;
        TextView eventTime;
        ImageView eventImage;
        TextView eventName;
        TextView eventSeries;
        ProgressBar progressBar;

        public EventViewHolder(final View itemView) {
            super(itemView);

            eventStatus = itemView.findViewById(R.id.event_status);
            eventTime = itemView.findViewById(R.id.event_time);
            eventImage = itemView.findViewById(R.id.event_image);
            eventName = itemView.findViewById(R.id.event_name);
            eventSeries = itemView.findViewById(R.id.event_series);
            progressBar = itemView.findViewById(R.id.progress_bar);

            itemView.setOnClickListener(clickAction);
        }
    }

    @Override
    public int getItemCount() {
        // Example: with 50 results and a request running the count is 51, and position 50 is the
        // loading row.
        return results.size() + ((loading) ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the loading row, and only while a request runs.
        if (loading == true && position == getItemCount() - 1) {
            return ITEM_VIEW_TYPE_LOADING_PROGRESS_BAR;
        } else {
            return ITEM_VIEW_TYPE_CONTENT;
        }
    }

    @Override
    public void loadMoreData() {
        // The default page size of 50 matches the page length the response handler treats as full.
        loadMoreData(50);
    }

    /**
     * Only one request runs at a time for a query, nothing is requested after the last page, and nothing is
     * requested before a query is set. The offset is the number of results already held.
     */
    public void loadMoreData(int batchSize) {
        if (loading == false && allDataLoaded == false && searchQuery != null) {
            // Set before the request starts, so a second scroll callback during the request
            // returns at once.
            loading = true;
            // Captured so every callback below can tell whether the query changed while the
            // request was running.
            final int generation = queryGeneration;
            // Refreshes the list so the loading row appears.
            notifyDataSetChanged();

            PrivirelApplication.getInstance().getEventSearchProvider().search(searchQuery, results.size(), batchSize,
                    eventSearchResults -> {
                        if (generation != queryGeneration) return;
                        // A page of fewer than 50 results is taken as the last one; if it is also
                        // empty and nothing is held, the query has no results at all.
                        if (eventSearchResults.length < 50) {
                            allDataLoaded = true;
                            if (listener != null && eventSearchResults.length == 0 && results.size() == 0) {
                                listener.onNoSearchResultsReceived();
                            }
                        }

                        if (!Utility.isEmpty(eventSearchResults)) {
                            // Maps each result to its WatchableEvent, collects them into one list,
                            // adds play positions, and delivers the list on the main thread so the
                            // list and notify calls happen on the UI thread.
                            Observable.fromArray(eventSearchResults)
                                    .map(EventSearchResult::getWatchableEvent)
                                    .cast(Watchable.class)
                                    .toList()
                                    .toObservable()
                                    .compose(ApiUtils.addPlayPositionsToWatchables())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(newResults -> {
                                        // Checked again because the play-position step is a second
                                        // asynchronous stage, during which a new query may have
                                        // arrived.
                                        if (generation != queryGeneration) return;
                                        for (Watchable watchable : newResults) {
                                            results.add((WatchableEvent) watchable);
                                        }
                                        loading = false;
                                        notifyDataSetChanged();
                                    }, error -> {
                                        // Only the loading flag is cleared, so allDataLoaded stays
                                        // as set and a later scroll may request the same offset
                                        // again.
                                        if (generation != queryGeneration) return;
                                        loading = false;
                                        notifyDataSetChanged();
                                    });
                        } else {
                            // An empty page has nothing to enrich, so the loading row is removed
                            // at once.
                            loading = false;
                            notifyDataSetChanged();
                        }
                    },
                    error -> {
                        // A failed search ends paging for this query; only a new query restarts
                        // it.
                        if (generation != queryGeneration) return;
                        allDataLoaded = true;
                        loading = false;
                        notifyDataSetChanged();
                    });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind.
        if (getItemViewType(position) == ITEM_VIEW_TYPE_CONTENT) {
            WatchableEvent event = (WatchableEvent) results.get(position);
            EventViewHolder eventViewHolder = (EventViewHolder) holder;

            eventViewHolder.eventName.setText(event.getEventName());
            EventMetadata eventMetadata = event.getEventMetadata();
            String seriesName = null;
            if (eventMetadata != null) {
                EventInfo series = eventMetadata.getSeries();
                if (series != null) {
                    seriesName = series.getName();
                }
            }
            // A null series name leaves the series text empty.
            eventViewHolder.eventSeries.setText(seriesName);

            WatchableEvent.State eventState = event.getState();
            String eventStateString = "";
            int eventStatusBackgroundColor;
            int eventStatusFontColor;
            Resources resources = eventViewHolder.eventName.getContext().getResources();

            // The state picks the label and colours, for example LIVE gives the live label in
            // white on the live background.
            if (eventState == WatchableEvent.State.LIVE) {
                eventStateString = resources.getString(R.string.event_state_live);
                eventStatusFontColor = ContextCompat.getColor(context, R.color.white);
                eventStatusBackgroundColor = ContextCompat.getColor(context, R.color.sport_live_background_color);
            } else if (eventState == WatchableEvent.State.PAST) {
                eventStateString = resources.getString(R.string.event_state_past);
                eventStatusFontColor = ContextCompat.getColor(context, R.color.white);
                eventStatusBackgroundColor = ContextCompat.getColor(context, R.color.sport_recording_background_color);
            } else if (eventState == WatchableEvent.State.UPCOMING) {
                eventStateString = resources.getString(R.string.event_state_upcoming);
                eventStatusFontColor = ContextCompat.getColor(context, R.color.black);
                eventStatusBackgroundColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
            } else {
                eventStatusFontColor = ContextCompat.getColor(context, R.color.black);
                eventStatusBackgroundColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
            }

            eventViewHolder.eventStatus.setText(eventStateString);
            eventViewHolder.eventStatus.setBackgroundColor(eventStatusBackgroundColor);
            eventViewHolder.eventStatus.setTextColor(eventStatusFontColor);
            eventViewHolder.eventTime.setText(TimeTools.formatDate(eventViewHolder.eventTime.getContext().getString(R.string.date_format_full), event.getStartTime()));

            // First clear old image and then add new if found.
            eventViewHolder.eventImage.setImageDrawable(null);
            // A URL is requested at the row's image size from dimension resources, and Picasso
            // loads it only when one is found.
            Image image = event.getDefaultCoverImage();
            if (image != null) {
                String availableImageUrl = image.getScalerImage(resources.getDimensionPixelSize(R.dimen.event_vertical_list_image_width),
                        resources.getDimensionPixelSize(R.dimen.event_vertical_list_image_height));
                if (availableImageUrl != null) {
                    Picasso.get()
                            .load(availableImageUrl)
                            .into(eventViewHolder.eventImage);
                }
            }

            // Read back by clickAction to know which event was tapped.
            eventViewHolder.itemView.setTag(event);
            updateProgressBar(eventViewHolder, event);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The loading row uses an anonymous holder, since it has no views to bind.
        if (viewType == ITEM_VIEW_TYPE_LOADING_PROGRESS_BAR) {
            View loadingProgressBar = LayoutInflater.from(context).inflate(R.layout.loading_progress_bar, parent, false);
            return new RecyclerView.ViewHolder(loadingProgressBar) {};
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.event_search_item, parent, false);
            return new EventViewHolder(v);
        }
    }

    /**
     * Opens the details of the event stored in the tapped row's tag.
     */
    private View.OnClickListener clickAction = view -> {
        Watchable watchable = (Watchable) view.getTag();
        WatchableUtil.openWatchableDetails(watchable, null, view.getContext(), null);
    };

    public void setSearchQuery(String query) {
        // A new non-null query that differs from the current one starts over: the generation moves
        // on, the old results are dropped and paging flags reset.
        if (query != null && (searchQuery == null || !searchQuery.equals(query))) {
            searchQuery = query;
            queryGeneration++;
            // Cleared before loadMoreData because a request for the old query may still have left
            // loading true, which would make it return without searching.
            loading = false;
            results.clear();

            allDataLoaded = false;
            loadMoreData();
        } else if (results.size() == 0 && allDataLoaded) {
            if (listener != null) {
                listener.onNoSearchResultsReceived();
            }
        }
    }
}
