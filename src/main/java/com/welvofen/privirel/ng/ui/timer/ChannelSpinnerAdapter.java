/*
 * Backs a spinner with a list of Channel objects. It starts in a loading state, in which getCount
 * reports zero and getItem and getItemId return placeholders. setChannels swaps in the list and
 * clears that state. The closed spinner view reuses a holder kept in the view's tag, while
 * drop-down rows are inflated fresh on each call.
 */
package com.welvofen.privirel.ng.ui.timer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Channel;

public class ChannelSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Raw list that setChannels replaces as a whole; after construction or setChannels it is never
     * null.
     */
    private List channels;
    private boolean loading;

    public ChannelSpinnerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        channels = new ArrayList();
        // The spinner shows no entries until setChannels is called.
        setLoading(true);
    }

    /**
     * Returns null for positions outside the list, for example -1 or channels.size().
     */
    public Channel getChannel(int objectPosition) {
        Channel channel = null;
        if (channels != null && objectPosition >= 0 && objectPosition < channels.size()) {
            channel = (Channel) channels.get(objectPosition);
        }
        return channel;
    }

    public int getCount() {
        return loading ? 0 : channels.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every drop-down row is a newly inflated view.
        View view = inflater.inflate(R.layout.channel_spinner_item_view, parent, false);
        TextView channelNameView = (TextView) view.findViewById(R.id.channel_name);
        channelNameView.setText(((Channel) channels.get(position)).getName());
        return view;
    }

    public Object getItem(int i) {
        return loading ? null : channels.get(i);
    }

    public long getItemId(int position) {
        // Special case for outside list
        if (position < 0) {
            // Long.MIN_VALUE + 1 is the shared placeholder id for negative positions and for the
            // loading state.
            return Long.MIN_VALUE + 1;
        }
        // Ids come from the channel itself, which is what hasStableIds() promises.
        return loading ? Long.MIN_VALUE + 1 : ((Channel) channels.get(position)).getChannelId();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public int getObjectPosition(Channel channel) {
        // Uses Channel.equals and returns -1 when the channel is absent.
        return channels.indexOf(channel);
    }

    public synchronized View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.channel_spinner_view, parent, false);
            convertView.setTag(new ChannelItemHolder(convertView));
        }

        ChannelItemHolder holder = (ChannelItemHolder) convertView.getTag();
        holder.update((Channel) channels.get(position));
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setChannels(List channels) {
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.channels = channels == null ? new ArrayList() : channels;
        setLoading(false);
    }

    public void setLoading(boolean loading) {
        // Only stores the flag and does not notify observers, so the caller must refresh the
        // spinner.
        this.loading = loading;
    }

    public static class ChannelItemHolder {

        private TextView channelName;

        public ChannelItemHolder(View view) {
            channelName = (TextView) view.findViewById(R.id.channel_name);
        }

        public void update(Channel channel) {
            channelName.setText(channel.getName());
        }
    }
}
