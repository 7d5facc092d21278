/*
 * Contract for a player controller. init receives the video model, the ViewGroup that hosts the
 * video surface, a PlayerListener and a PlayerEventListener. The other methods drive playback:
 * play and pause, seeking, volume ducking and restoring, aspect ratio, and audio, subtitle and
 * video track selection. close receives the player Activity, and getPlayerState reports one of the
 * four PlayerState values.
 */
package com.welvofen.privirel.player;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.VideoModel;

import java.util.List;

/**
 * Extends PlayerEventSource, so every controller also supplies getPlayerType and
 * getAnalyticsDeviceId and can be handed to PlayerEventListener callbacks as the event source.
 */
public interface PlayerControlInterface extends PlayerEventSource {


  enum PlayerState {
    OPENING,
    PAUSED,
    PLAYING,
    STOPPED
  }

  enum AspectRatio {
    KEEP_RATIO,
    ASPECT_FILL
  }

  void init(Context context, VideoModel videoModel, ViewGroup surfaceContainer,
            PlayerListener playerListener, PlayerEventListener eventListener, boolean readAuthenticationCredentialsFromDb);

  PlayerState getPlayerState();

  void play();

  void pause();

  void restoreVolume();

  void duckVolume();

  void close(Activity playerActivity);

  boolean setPosition(long startPosition);

  long getPosition();

  long getDuration();

  int getBufferedSec();

  void setAspectRatio(AspectRatio aspectRatio);

  void initializationComplete();

  void setTracks(TrackModel audioTrack, TrackModel subtitleTrack);

  void setSubtitle(TrackModel subtitle);

  void setAudioTrack(TrackModel audioTrack);

  /**
   * Check whether setPosition() can be called or whether no seek will occur or fail when seek
   * method is called.
   * @return true if seek will be successful
   */
  boolean readyToSeek();

  List getVideoTracks();

  List getAudioLanguages();

  List getSubtitleLanguages();

  boolean isAffectedByAudioFocus();

  void midStreamContentChange();

  void setVideoTrack(TrackModel videoTrack);
}
