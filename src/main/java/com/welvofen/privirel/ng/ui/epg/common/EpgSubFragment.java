/*
 * A fragment contract for EPG views that accept a channel list and can scroll to a single channel.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import androidx.fragment.app.Fragment;

import java.util.List;

import privirel.ng.data.Channel;

public abstract class EpgSubFragment extends Fragment {
    public abstract void setChannels(List<Channel> channelList);
    public abstract void scrollToChannel(Channel channel);
}
