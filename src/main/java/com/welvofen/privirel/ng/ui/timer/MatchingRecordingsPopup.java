/*
 * Shows the upcoming programs that match a wildcard on one channel, as a dialog or as a
 * full-screen page. newInstance puts the wildcard and channel id into the arguments, and onCreate
 * reads them back and picks the style from the small_screen resource. onCreateView builds a
 * RecyclerView whose adapter starts the EPG query as soon as it is constructed. While the query
 * runs, the adapter shows a single progress row (view type 0). When the result arrives, it wraps
 * each Program in a ProgramItem and shows recording rows (view type 1). Tapping a row expands it
 * and collapses any row expanded before, so at most one row is expanded at a time.
 */
package com.welvofen.privirel.ng.ui.timer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.TodayChecker;
import com.welvofen.privirel.ng.ui.ItemViewHolderBase;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Program;

/**
 * Class that shows upcoming recordings that would match a given wildcard.
 */

public class MatchingRecordingsPopup extends BaseDialogFragment {

    /**
     * Filled from the fragment arguments in onCreate.
     */
    private String wildcard;
    private int channelId;
    private boolean showAsDialog;
    /**
     * Shared by every recording holder, and must exist before the adapter binds rows.
     */
    private TodayChecker todayChecker;

    public MatchingRecordingsPopup() {
        super("upcoming_recordings_popup");
    }

    /**
     * Passing values through the arguments Bundle lets them survive when the fragment is
     * re-created.
     */
    public static MatchingRecordingsPopup newInstance(String wildcard, int channelId) {
        MatchingRecordingsPopup fragment = new MatchingRecordingsPopup();
        Bundle arguments = new Bundle();
        arguments.putString("wildcard", wildcard);
        arguments.putInt("channel_id", channelId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Larger screens get the dialog style, and small screens get the full-screen Holo Light
        // theme.
        showAsDialog = !getResources().getBoolean(R.bool.small_screen);

        int style = showAsDialog ?
                R.style.fragmentDialog :
                android.R.style.Theme_Holo_Light;

        setStyle(STYLE_NO_FRAME, style);

        Bundle bundle = getArguments();
        wildcard = bundle.getString("wildcard");
        channelId = bundle.getInt("channel_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        initialize(inflater, container, R.layout.generic_recycler_view);
        if (showAsDialog) {
            // The minimum height is applied only in dialog mode.
            mParentViewGroup.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.upcoming_recordings_popup_minimum_height));
        }
        mParentViewGroup.setBackgroundResource(R.color.white);

        // Created before the adapter is attached, so later binds can pass it to
        // formatRecordingTime.
        todayChecker = new TodayChecker();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Constructing the adapter starts the wildcard query right away.
        recyclerView.setAdapter(new MatchingRecordingsAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        return mParentViewGroup;
    }

    /**
     * Pairs a Program with a per-row expanded flag, which lasts across rebinds because the adapter
     * keeps the same ProgramItem instances.
     */
    private class ProgramItem {
        private Program program;
        private boolean isExpanded;

        ProgramItem(Program program) {
            this.program = program;
        }

        public void toggleExpanded() {
            isExpanded = !isExpanded;
        }
    }

    /**
     * Holder for the progress row; onBindViewHolder never calls update on it.
     */
    private class ProgressItemViewHolder extends ItemViewHolderBase<ProgramItem> {

        public ProgressItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class MatchingRecordingViewHolder extends ItemViewHolderBase<ProgramItem> {

        private ImageView channelLogo;
        private TextView titleView;
        private TextView timeView;
        private TextView durationView;
        private TextView descriptionView;
        /**
         * Kept so the click listener can read the item bound at the moment of the click.
         */
        private ProgramItem item;
        private final DateFormatter dateFormatter;

        public MatchingRecordingViewHolder(View itemView) {
            super(itemView);
            channelLogo = (ImageView) itemView.findViewById(R.id.rec_channel_logo);
            titleView = (TextView) itemView.findViewById(R.id.rec_title);
            timeView = (TextView) itemView.findViewById(R.id.rec_date);
            durationView = (TextView) itemView.findViewById(R.id.rec_duration);
            descriptionView = (TextView) itemView.findViewById(R.id.rec_description);
            dateFormatter = new DateFormatter(itemView.getContext());
        }

        @Override
        public void update(ProgramItem item) {

            this.item = item;
            Context ctx = getContext();
            Program program = item.program;
            SolidBackgroundTransformation transformation = new SolidBackgroundTransformation(ctx.getResources().getColor(R.color.channel_logo_background));
            AppUtility.loadChannelLogo(program.getChannelId(), channelLogo, null, ctx, transformation);

            titleView.setText(program.getName());
            // Collapsed rows keep the title and description to one line each; an expanded row lets
            // them wrap.
            titleView.setSingleLine(!item.isExpanded);
            timeView.setText(dateFormatter.formatRecordingTime(program.getStartTime(), todayChecker));
            durationView.setText(AppUtility.getFormattedDuration(ctx, program.getDuration()));
            descriptionView.setText(program.getDescription());
            descriptionView.setSingleLine(!item.isExpanded);
        }
    }

    public class MatchingRecordingsAdapter extends RecyclerView.Adapter<ItemViewHolderBase> {
        private ArrayList<ProgramItem> matches;
        private boolean isLoading;
        /**
         * The one item that is currently expanded; it may still point at an item that was
         * collapsed by a second tap.
         */
        private ProgramItem expandedItem;

        public MatchingRecordingsAdapter() {
            updateWildcardMatches();
        }

        private void updateWildcardMatches() {
            // Switches to the single progress row before the request is made.
            isLoading = true;
            notifyDataSetChanged();

            PrivirelApplication.getInstance().getEpgImpl().getWildcardMatches(wildcard, channelId)
                    .subscribe(programs -> {
                        // Cleared before the visibility check, so the flag is correct even when
                        // the result is dropped.
                        isLoading = false;
                        // As it's possible to close this view while waiting, we need to check against isVisible here
                        if (!isVisible())
                            return;

                        if (programs != null) {
                            matches = new ArrayList<>(programs.size());
                            // The result arrives untyped and is cast to a list of Program.
                            for (Program p : (List<Program>) programs) {
                                matches.add(new ProgramItem(p));
                            }
                        } else {
                            // A null result leaves zero rows.
                            matches = null;
                        }
                        notifyDataSetChanged();
                    }, onError -> {
                        // We couldn't fetch anything. don't act on this.
                        isLoading = false;
                        // On error, matches keeps its previous value (null on the first load), so
                        // the list shows no rows rather than a progress row.
                        notifyDataSetChanged();
                    });
        }

        @Override
        public int getItemCount() {
            // Loading item count is one when loading. Otherwise 0 or matches count.
            if (isLoading) {
                return 1;
            }
            return matches != null ? matches.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends only on the loading flag, not on the position; 0 maps to the
            // progress layout and 1 to the recording layout in onCreateViewHolder.
            return !isLoading ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(ItemViewHolderBase holder, int position) {

            if (position < 0 || position >= getItemCount()) {
                return;
            }

            // The progress holder fails this test, so it is never bound and matches is never read
            // while loading.
            if (holder instanceof MatchingRecordingViewHolder) {
                holder.update(matches.get(position));
                final MatchingRecordingViewHolder upcomingRecordingViewHolder = (MatchingRecordingViewHolder) holder;
                // The listener is set again on every bind and reads the holder's item at click
                // time, so recycled views toggle the right item.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (upcomingRecordingViewHolder.item != null) {
                            toggleItemExpanded(upcomingRecordingViewHolder.item);
                        }
                    }
                });
            }
        }

        @Override
        public ItemViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View loadingView = LayoutInflater.from(getContext()).inflate(R.layout.loading_progress_bar, parent, false);
                return new ProgressItemViewHolder(loadingView);
            }
            View item = LayoutInflater.from(getContext()).inflate(R.layout.matching_recording_item, parent, false);
            return new MatchingRecordingViewHolder(item);
        }

        public void toggleItemExpanded(ProgramItem item) {

            // Collapses the previously expanded item when a different one is tapped. For example,
            // with A expanded, tapping B collapses A, expands B and sets expandedItem to B.
            // Tapping B again collapses B but leaves expandedItem pointing at it, and the
            // isExpanded check then skips it.
            if (item != expandedItem && expandedItem != null && expandedItem.isExpanded) {
                expandedItem.toggleExpanded();
                expandedItem = null;
            }

            if (item != null) {
                item.toggleExpanded();
                if (item.isExpanded) {
                    expandedItem = item;
                }
            }
            // A full refresh rebinds both the collapsed row and the expanded row.
            notifyDataSetChanged();
        }
    }
}
