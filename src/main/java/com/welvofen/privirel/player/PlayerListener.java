/*
 * Receives a player's error, initialization, connection, playback-finished and bitrate-change
 * notifications.
 */
package com.welvofen.privirel.player;

public interface PlayerListener {


  void onError(PlayerError errorType, String errorCode);

  void onPlayerInitialized();

  void onPlaybackFinished();

  void onBitrateChanged(int bitrateInMbps);

  void onPlayerConnected();
}
