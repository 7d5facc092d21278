/*
 * Shows a titled vertical list of events inside a single section item, with buttons that load
 * earlier and later pages. When the view is created, the block's content resource is split into
 * two. The forward resource covers now onward in ascending order, and a copy, the backward
 * resource, covers the past in descending order. The first forward page loads at once. Each fetch
 * hides its direction's button once a page comes back shorter than PAGE_SIZE. Backward pages are
 * reversed and prepended so the list stays in chronological order. The view holder and adapter are
 * created in onCreateViewHolder, and every fetch callback writes to them, so fetching only starts
 * from there.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableEventVerticalListAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.ViewDefinitionBlock;
import privirel.ng.mediamorph.data.WatchableEventContentAsyncResource;
import privirel.ng.mediamorph.data.WatchableEventVerticalListBlock;
import privirel.ng.restapi.ApiUtils;

public class EventVerticalListBlock extends SectionAdapter.Section implements ViewDefinitionBlock {
    private WatchableEventVerticalListBlock blockDefinition;
    private WatchableEventVerticalListAdapter adapter;
    private EventVerticalListBlockViewHolder viewHolder;
    private ThemeEvaluator themeEvaluator;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Both are set only when the block's content is a WatchableEventContentAsyncResource; the
     * button handlers read them when clicked.
     */
    private WatchableEventContentAsyncResource forwardResource;
    private WatchableEventContentAsyncResource backwardResource;

    /**
     * Both the page size requested from each resource and the threshold below which a direction
     * counts as exhausted.
     */
    private static int PAGE_SIZE = 10;

    public EventVerticalListBlock(WatchableEventVerticalListBlock blockDefinition, ThemeDefinition theme, Context ctx) {
        this.blockDefinition = blockDefinition;

        themeEvaluator = new ThemeEvaluator(theme, blockDefinition != null ? blockDefinition.getTheme() : null, ctx);
    }

    /**
     * A non-static inner class, so the click handlers can call fetchData and use the block's
     * current resources.
     */
    private class EventVerticalListBlockViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView previousEvents;
        TextView nextEvents;
        RecyclerView recyclerView;
        ProgressBar previousEventsProgressIndicator;
        ProgressBar nextEventsProgressIndicator;

        EventVerticalListBlockViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            previousEvents = view.findViewById(R.id.previous_events);
            nextEvents = view.findViewById(R.id.next_events);
            recyclerView = view.findViewById(R.id.recycler);
            previousEventsProgressIndicator = view.findViewById(R.id.previous_events_progress_indicator);
            nextEventsProgressIndicator = view.findViewById(R.id.next_events_progress_indicator);

            previousEvents.setOnClickListener(v -> {
                previousEventsProgressIndicator.setVisibility(View.VISIBLE);
                fetchData(backwardResource, false);
            });

            nextEvents.setOnClickListener(v -> {
                nextEventsProgressIndicator.setVisibility(View.VISIBLE);
                fetchData(forwardResource, false);
            });
        }
    }

    /**
     * Every emission, including an error turned into an empty list, hides both progress
     * indicators. The page is then appended or prepended according to which resource was passed
     * in.
     */
    private void fetchData(WatchableEventContentAsyncResource resource, boolean initial) {
        disposables.add(resource.forceRequest()
                .flatMap(Content::getData)
                .toObservable()
                .compose(ApiUtils.addPlayPositionsToWatchables())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturnItem(new ArrayList<>())
                .subscribe(data -> {
                    viewHolder.nextEventsProgressIndicator.setVisibility(View.GONE);
                    viewHolder.previousEventsProgressIndicator.setVisibility(View.GONE);

                    // Both buttons stay hidden until the first response, then the short-page check
                    // below may hide one again.
                    if (initial) {
                        viewHolder.nextEvents.setVisibility(View.VISIBLE);
                        viewHolder.previousEvents.setVisibility(View.VISIBLE);
                    }

                    // For example, an initial forward page of 4 events shows both buttons, then
                    // hides "next" because 4 < 10, and appends the 4 events.
                    if (Utility.isEmpty(data) || data.size() < PAGE_SIZE) {
                        if (resource == forwardResource) {
                            viewHolder.nextEvents.setVisibility(View.GONE);
                        } else if (resource == backwardResource) {
                            viewHolder.previousEvents.setVisibility(View.GONE);
                        }
                    }

                    // Only the initial call can take this branch; the fallback fetch passes false,
                    // so it cannot recurse again.
                    if (Utility.isEmpty(data) && initial) {
                        // No upcoming events, fetch past events instead
                        fetchData(backwardResource, false);
                    } else if (resource == forwardResource) {
                        adapter.addEventsToEnd((List) data);
                    } else {
                        // Backward pages arrive newest first, so reversing before prepending keeps
                        // the oldest event at the top.
                        Collections.reverse(data);
                        adapter.addEventsToBeginning((List) data);
                    }
                }));
    }

    @Override
    @Nullable
    public Block getBlock() {
        return blockDefinition;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public String getTitle() {
        return blockDefinition != null ? blockDefinition.getTitle() : null;
    }

    /**
     * All setup and data loading happen in onCreateViewHolder, so binding the single item has
     * nothing to do.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.event_vertical_list_block, parent, false);

        viewHolder = new EventVerticalListBlockViewHolder(view);
        adapter = new WatchableEventVerticalListAdapter(view.getContext(), themeEvaluator);

        viewHolder.recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        viewHolder.recyclerView.setLayoutManager(layoutManager);
        viewHolder.recyclerView.setNestedScrollingEnabled(false);

        // For any other content type, no fetch runs and the list stays empty.
        AsyncResource<Content> content = this.blockDefinition.getContent();

        if (content instanceof WatchableEventContentAsyncResource) {
            forwardResource = (WatchableEventContentAsyncResource) content;
            // The copy is configured separately, so changing the backward range and direction does
            // not alter the forward resource.
            backwardResource = forwardResource.makeSourceCopy();

            // The forward window runs from now to 1000 days ahead, and the backward window runs
            // from 1001 days ago to one day ago.
            Instant now = Instant.now();
            Instant forwardEnd = now.plus(1000, ChronoUnit.DAYS);
            Instant oneDayAgo = now.minus(1, ChronoUnit.DAYS);
            Instant backwardStart = oneDayAgo.minus(1000, ChronoUnit.DAYS);

            forwardResource.setTimeRange(now, forwardEnd).setDirection("asc").setPageSize(PAGE_SIZE);
            backwardResource.setTimeRange(backwardStart, oneDayAgo).setDirection("desc").setPageSize(PAGE_SIZE);

            // Only the next-events indicator is shown, because the initial request goes forward.
            viewHolder.nextEventsProgressIndicator.setVisibility(View.VISIBLE);

            fetchData(forwardResource, true);
        }

        viewHolder.title.setText(blockDefinition.getTitle());
        viewHolder.title.setVisibility(TextUtils.isEmpty(blockDefinition.getTitle()) ?
                View.GONE :
                View.VISIBLE);
        viewHolder.recyclerView.setContentDescription(blockDefinition.getTitle());

        // The title and both buttons get the NEUTRAL_700 colour, and the button backgrounds get
        // the BUTTON colour, from the page and block themes.
        this.themeEvaluator.apply(ThemeDefinition.Color.NEUTRAL_700, viewHolder.title, viewHolder.nextEvents, viewHolder.previousEvents);
        this.themeEvaluator.applyColor(ThemeDefinition.Color.BUTTON, viewHolder.nextEvents.getBackground());
        this.themeEvaluator.applyColor(ThemeDefinition.Color.BUTTON, viewHolder.previousEvents.getBackground());
        return viewHolder;
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing disposes every pending fetch, so no callback touches the views after the
        // section stops.
        disposables.clear();
    }
}
