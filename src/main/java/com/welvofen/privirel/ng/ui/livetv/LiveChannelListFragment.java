/*
 * Shows channels in a list fed by LiveEPGDataManager. onStart registers for data changes, asks for
 * the current data and for a refresh if one is due; onStop unregisters. Each data change is
 * filtered and copied into the adapter, which looks up the on-air program for each row when it
 * binds it. A scroll state comes in through the arguments and is applied once the first non-empty
 * list arrives. On dismiss the state goes back to a listening parent fragment, which can pass it
 * to newMyChannelsInstance again.
 */
package com.welvofen.privirel.ng.ui.livetv;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelProgramList;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;

/**
 * Popup list of the user's live channels (not hidden, with live TV access), each with the program
 * now on air. Picking a channel starts its live stream. When the list is dismissed, the parent
 * fragment gets the list's scroll state so the next popup can open at the same place.
 */
public class LiveChannelListFragment extends DialogFragment implements LiveEPGDataManager.LiveEPGDataListener {

    /**
     * Argument keys, read back in onCreate and onCreateView.
     */
    private static final String ARG_HIGHLIGHT_PLAYING = "highlight_playing_channel";
    private static final String ARG_LAYOUT_STATE = "layout_manager_state";

    /**
     * Implemented by a parent fragment to receive the scroll state; any other parent gets nothing.
     */
    public interface LiveChannelListListener {
        void onDismiss(Parcelable layoutManagerState);
    }

    /**
     * Created in onCreateView and null before that, which onDismiss checks.
     */
    private LinearLayoutManager layoutManager;
    private ChannelAdapter adapter;
    /**
     * Scroll state not yet restored; cleared once applied, so later data changes keep the user's
     * own position.
     */
    private Parcelable layoutState;

    /**
     * @param highlightPlayingChannel mark the channel now playing in the player
     * @param layoutManagerState      scroll state from an earlier list, or null
     */
    public static LiveChannelListFragment newMyChannelsInstance(boolean highlightPlayingChannel, Parcelable layoutManagerState) {
        // The options travel in the arguments bundle, so they survive fragment recreation.
        LiveChannelListFragment fragment = new LiveChannelListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HIGHLIGHT_PLAYING, highlightPlayingChannel);
        args.putParcelable(ARG_LAYOUT_STATE, layoutManagerState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme for the no-title style.
        setStyle(STYLE_NO_TITLE, 0);
        // requireArguments throws if the fragment was created without arguments, e.g. through the
        // default constructor.
        layoutState = requireArguments().getParcelable(ARG_LAYOUT_STATE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_channel_list, container, false);
        RecyclerView list = view.findViewById(R.id.live_channel_list);
        layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);

        // -1 marks no highlighted channel. It stays -1 when highlighting is off, when nothing
        // plays, or when the playable is not a live stream.
        int playingChannelId = -1;
        CurrentPlayContent playContent = PrivirelApplication.getInstance().getPlayContent();
        if (requireArguments().getBoolean(ARG_HIGHLIGHT_PLAYING) && playContent != null) {
            Playable playable = playContent.getCurrentPlayable();
            if (playable instanceof LiveStream) {
                playingChannelId = ((LiveStream) playable).getChannelId();
            }
        }
        // The playing channel is fixed when the view is created; a later channel change does not
        // move the highlight.
        adapter = new ChannelAdapter(playingChannelId);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LiveEPGDataManager manager = LiveEPGDataManager.getInstance();
        manager.registerListener(this);
        // Hands this listener the current data; refreshIfNeeded may then bring a later
        // onDataChanged.
        manager.getData(this);
        manager.refreshIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        // No data arrives while the list is stopped; the next onStart registers again and reloads.
        LiveEPGDataManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onDataChanged(List<Channel> channelList, TimeRange timeRange, List<ChannelProgramList> epgData) {
        // Data can arrive before the view exists (adapter still null) or without a channel list;
        // both cases are skipped without changes.
        if (adapter == null || channelList == null) {
            return;
        }
        // A new list is built, so the manager's list stays untouched; e.g. of 40 channels, 5
        // hidden and another 3 without access leave 32 rows.
        List<Channel> channels = new ArrayList<>();
        for (Channel channel : channelList) {
            if (channel.hasLiveTvAccess() && !channel.isHiddenByUser()) {
                channels.add(channel);
            }
        }
        adapter.setChannels(channels);

        // The earlier scroll position is applied once, when the first channels arrive.
        if (layoutState != null && !channels.isEmpty()) {
            // Restored after setChannels, and only for a non-empty list, so the saved position has
            // rows to land on.
            layoutManager.onRestoreInstanceState(layoutState);
            layoutState = null;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a parent that implements the listener is told. Once the view exists, the current
        // scroll state is saved; otherwise the unused incoming state is handed back.
        if (getParentFragment() instanceof LiveChannelListListener) {
            ((LiveChannelListListener) getParentFragment()).onDismiss(
                    layoutManager != null ? layoutManager.onSaveInstanceState() : layoutState);
        }
    }

    /**
     * An inner class, so a row click can dismiss the enclosing fragment.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
        private final List<Channel> channels = new ArrayList<>();
        private final int playingChannelId;

        ChannelAdapter(int playingChannelId) {
            this.playingChannelId = playingChannelId;
        }

        /**
         * Copies the given list and redraws every row, without computing a diff.
         */
        void setChannels(List<Channel> channels) {
            this.channels.clear();
            this.channels.addAll(channels);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.live_channel_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Channel channel = channels.get(position);
            AppUtility.loadChannelLogo(channel, holder.logo, holder.itemView.getContext(), null);
            holder.name.setText(channel.getName());

            // Looked up at bind time with the current clock, so a row shows what is on air when it
            // is drawn; the text is empty when no program is known.
            Program program = LiveEPGDataManager.getInstance().getProgramAt(channel.getChannelId(), new Date());
            holder.program.setText(program != null ? program.getName() : null);

            // The selected state marks the channel that was playing when the list opened.
            holder.itemView.setSelected(channel.getChannelId() == playingChannelId);
            holder.itemView.setOnClickListener(v -> {
                PlayerHelper.openLiveStreamPlayer(channel, v.getContext());
                // When the fragment is embedded rather than shown as a dialog, getShowsDialog is
                // false and the list stays open after playback starts.
                if (getShowsDialog()) {
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView logo;
            final TextView name;
            final TextView program;

            ViewHolder(View view) {
                super(view);
                logo = view.findViewById(R.id.live_channel_logo);
                name = view.findViewById(R.id.live_channel_name);
                program = view.findViewById(R.id.live_channel_program);
            }
        }
    }
}
