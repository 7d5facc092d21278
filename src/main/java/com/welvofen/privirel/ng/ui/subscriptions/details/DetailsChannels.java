/*
 * Renders a titled grid of channel logos on a subscription's detail page. bind builds a fresh
 * inner adapter over the given list, sets the title and the optional description, and attaches a
 * vertical grid whose column count comes from a screen-size boolean resource. The private adapter
 * inflates one logo cell per channel and loads each image through Picasso.
 */
package com.welvofen.privirel.ng.ui.subscriptions.details;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.Channel;

public class DetailsChannels extends RecyclerView.ViewHolder {

    private ChannelAdapter adapter;

    private TextView channelsTitle;
    private TextView channelsDescription;
    private RecyclerView channelsList;

    public DetailsChannels(@NonNull View itemView) {
        super(itemView);
        channelsTitle = itemView.findViewById(R.id.channels_details_title);
        channelsDescription = itemView.findViewById(R.id.channels_details_description);
        channelsList = itemView.findViewById(R.id.channel_list);
        // Nested scrolling is turned off so the grid does not scroll on its own inside the outer
        // details list; the parent list moves it instead.
        channelsList.setNestedScrollingEnabled(false);
    }

    /**
     * A null description hides its label, while the title is always set as given.
     */
    public void bind(List<Channel> channels, String title, String description) {
        // A new adapter and layout manager are created on every bind, so a recycled holder never
        // shows the previous product's channels.
        adapter = new ChannelAdapter();
        adapter.setChannels(channels);
        channelsTitle.setText(title);
        if (description != null) {
            channelsDescription.setText(description);
            channelsDescription.setVisibility(View.VISIBLE);
        } else {
            channelsDescription.setVisibility(View.GONE);
        }
        int spanCount;
        // Example: with small_screen true, twelve channels fill four rows of three; otherwise they
        // fill three rows of four.
        if (itemView.getResources().getBoolean(R.bool.small_screen)) {
            spanCount = 3;
        } else {
            spanCount = 4;
        }
        channelsList.setLayoutManager(new GridLayoutManager(itemView.getContext(), spanCount, RecyclerView.VERTICAL, false));
        channelsList.setAdapter(adapter);
    }

    private static class ChannelAdapter extends RecyclerView.Adapter {

        /**
         * Starts empty, so getItemCount returns zero until setChannels runs.
         */
        private List<Channel> channels = new ArrayList<>();

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.channel_item, parent, false);
            return new ChannelHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Channel channel = channels.get(position);
            // The check guards the cast. onCreateViewHolder only creates ChannelHolder, so this
            // branch runs for every item.
            if (holder instanceof ChannelHolder) {
                String logoUrl = channel.getLogo();
                RequestCreator creator = Picasso.get().load(logoUrl);
                // The channel name becomes the image's content description, so accessibility
                // services have text for the logo.
                creator.into(((ChannelHolder) holder).logo);
                ((ChannelHolder) holder).logo.setContentDescription(channel.getName());
            }
        }

        public void setChannels(List<Channel> channels) {
            // The given list is kept by reference. notifyDataSetChanged makes every cell rebind
            // against it.
            this.channels = channels;
            notifyDataSetChanged();
        }

        private static class ChannelHolder extends RecyclerView.ViewHolder {

            ImageView logo;

            public ChannelHolder(@NonNull View itemView) {
                super(itemView);
                logo = itemView.findViewById(R.id.logo);
            }
        }
    }
}
