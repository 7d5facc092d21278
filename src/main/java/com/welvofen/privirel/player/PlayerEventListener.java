/*
 * Callbacks for playback start and stop, each given the context, the reporting player as a
 * PlayerEventSource and its VideoModel.
 */
package com.welvofen.privirel.player;

import android.content.Context;

import com.welvofen.privirel.player.model.VideoModel;

public interface PlayerEventListener {

  void onPlaybackStarted(Context ctx, PlayerEventSource player, VideoModel videoModel, Integer playbackLatencyInMillis);

  void onPlaybackStopped(Context ctx, PlayerEventSource player, VideoModel videoModel, long playbackEndMillis, long duration);

}
