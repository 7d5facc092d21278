/*
 * An abstract holder for detail-screen buttons, with one update overload for each kind of button:
 * a recording, a plain enabled flag, a watchable, a video, a trailer, a VOD purchasable and a
 * subscription list. Every overload also takes the button's click listener.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

abstract class WatchableButtonViewHolder extends RecyclerView.ViewHolder {
    WatchableButtonViewHolder(View itemView) {
        super(itemView);
    }

    abstract void update(boolean lastRecording, String recordingStartDate, String lastRecordingLastPlayedPosition, View.OnClickListener listener);

    abstract void update(boolean enabled, View.OnClickListener listener);

    abstract void update(Watchable watchable, View.OnClickListener listener);

    abstract void update(Video video, View.OnClickListener listener);

    abstract void update(WatchableTrailer trailer, View.OnClickListener listener);

    /**
     * The layout can be null, so implementations must handle a missing value.
     */
    abstract void updateVodHolder(Purchasable purchasable, @Nullable Integer layout, View.OnClickListener listener, Watchable watchable);

    abstract void updateSvodHolder(List<Purchasable> purchasables, View.OnClickListener listener);
}
