/*
 * Static entry points that start playback. Single items are wrapped in a Playlist and put in an
 * Intent for PlayerActivity with the "playlist" and "key_start_new_playlist" extras, a
 * start-playback engagement event is logged for item 0, and the activity is started. Recording and
 * audio-only paths can first run a pin-code check and start only from its callback.
 * startChromecastPlayback instead loads the application's current play content onto a connected
 * Cast receiver, refreshing authentication first when the token is near expiry. Partner VOD
 * content opens an external URL rather than the in-app player.
 */
package com.welvofen.privirel.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.CastUtils;
import com.welvofen.privirel.ng.Constants;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.ui.partner.ExternalAppUtil;
import com.welvofen.privirel.ng.ui.recordings.PinDialog;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Folder;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.VodContent;
import privirel.ng.data.kirja.AudioBook;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.data.rapi.Recording;

/**
 * Helper class to run analytic calls for player initialization reasons
 */
public abstract class PlayerHelper {

  /**
   * Builds the Cast load request: a queue that starts at startIndex, autoplay set from
   * forceStartPlayback, and a start time where a null position becomes 0. The access token is sent
   * as credentials only when includeCredentials is true and CredentialManager has an
   * Authentication; otherwise the credentials are null.
   */
  private static MediaLoadRequestData createMediaLoadRequestData(
      List<MediaQueueItem> queueItems,
      Context context,
      int startIndex,
      Long currentPosition,
      boolean forceStartPlayback,
      boolean includeCredentials) {
    // When includeCredentials is false, authentication stays null, so the request carries no
    // token.
    Authentication authentication = null;
    if (includeCredentials) {
      authentication = CredentialManager.getInstance(context).getAuthentication();
    }
    MediaQueueData queueData = createMediaQueueData(queueItems, startIndex);
    return new MediaLoadRequestData.Builder()
        .setQueueData(queueData)
        .setAutoplay(forceStartPlayback)
        .setCurrentTime(currentPosition != null ? currentPosition : 0L)
        .setCredentials(authentication != null ? authentication.getAccessToken() : null)
        .build();
  }

  private static MediaQueueData createMediaQueueData(List<MediaQueueItem> queueItems, int startIndex) {
    // repeat mode 0: no repeat
    return new MediaQueueData.Builder()
        .setItems(queueItems)
        .setRepeatMode(0)
        .setStartIndex(startIndex)
        .build();
  }

  /**
   * Float division, then the int cast truncates toward zero. Example: 45 of 120 gives 0.375 * 100
   * = 37.5, which becomes 37. With totalTime 0, a positive currentTime gives Infinity, which casts
   * to Integer.MAX_VALUE, and 0/0 gives NaN, which casts to 0.
   */
  public static int getPlaybackPercentage(long currentTime, long totalTime) {
    return (int) ((float) currentTime / totalTime * 100.0F);
  }

  /**
   * Works on the position's second values, so the percentage is computed at whole-second
   * precision.
   */
  public static int getPlaybackPercentage(PlayerFragment.PlayerPosition position) {
    return getPlaybackPercentage(position.getCurrentTimeSeconds(), position.getTotalTimeSeconds());
  }

  /**
   * Method for opening Vod player for LiveStreams
   *
   * @param livestream
   * @param context
   */
  public static void openLiveStreamPlayer(LiveStream livestream, Context context) {
    // A null livestream does nothing. The player is opened with a null container, so the analytics
    // event has no container.
    if (livestream != null) {
      List<LiveStream> list = new ArrayList<LiveStream>();
      list.add(livestream);
      openVodPlayer(new Playlist(list), null, context);
    }
  }

  /**
   * Method for opening Vod player for LiveStreams with start intent (with extras)
   *
   * @param livestream
   * @param context
   * @param startIntent
   */
  public static void openLiveStreamPlayer(LiveStream livestream, Context context, Intent startIntent) {
    // Reuses the caller's intent, so any extras already on it are kept next to the playlist extras
    // added by openVodPlayer.
    if (livestream != null) {
      List<LiveStream> list = new ArrayList<LiveStream>();
      list.add(livestream);
      openVodPlayer(new Playlist(list), null, context, startIntent);
    }
  }


  /**
   * Method for opening Vod player for a Channel
   *
   * @param channel
   * @param context
   */
  public static void openLiveStreamPlayer(Channel channel, Context context) {
    // The channel is dereferenced and must not be null. Only its name, scrambled flag and channel
    // id are carried into the LiveStream.
    LiveStream livestream = new LiveStream(channel.getName(), channel.isScrambled(), channel.getChannelId());
    openLiveStreamPlayer(livestream, context);
  }

  /**
   * Method for opening catchup player for a Playlist
   *
   * @param context
   * @param contentList
   * @param container
   */
  public static void openCatchupPlayer(Context context, Playlist contentList, Container container) {
    // Catchup always passes startFromStart as true, so no pin check runs, and the analytics event
    // and activity start happen at once.
    openRecordingPlayer(contentList, true, context, container);
  }

  /**
   * Method for opening catchup player for a PlayProgram
   *
   * @param context
   * @param playProgram
   * @param container
   */
  public static void openCatchupPlayer(Context context, PlayProgram playProgram, Container container) {
    Playlist contentList = new Playlist(Collections.singletonList(playProgram));
    openRecordingPlayer(contentList, true, context, container);
  }


  /**
   * Method for sending ui event to analytics when a playable item is clicked from UI and player is started
   *
   * @param playable
   * @param container
   * @param context
   */
  public static void openPlayablePlayer(Playable playable, Container container, Context context) {
    // The playable is not checked here; the list always has one entry, so openVodPlayer's count
    // check passes.
    List<Playable> list = new ArrayList<>();
    list.add(playable);
    Playlist contentList = new Playlist(list);

    openVodPlayer(contentList, container, context);
  }

  /**
   * Reads the content from the application's shared play state, not from parameters. Each missing
   * prerequisite (content, playable or a connected session) is logged and ends the call without
   * loading anything.
   */
  public static void startChromecastPlayback(Context context, Long currentPosition, boolean forceStartPlayback) {
    CurrentPlayContent currentPlayContent = PrivirelApplication.getInstance().getPlayContent();
    if (currentPlayContent == null) {
      Utility.Log.e(AppUtility.TAG, "startChromecastPlayback: current content not set!");
      return;
    }
    Playable currentPlayable = currentPlayContent.getCurrentPlayable();
    if (currentPlayable == null) {
      Utility.Log.e(AppUtility.TAG, "startChromecastPlayback: playable set to null!");
      return;
    }

    CastConnectionManager castConnectionMgr = CastConnectionManager.getInstance();
    CastSession castSession = castConnectionMgr.getCurrentCastSession();
    if (castSession == null || !castSession.isConnected()) {
      Utility.Log.e(AppUtility.TAG, "startChromecastPlayback: cast session not available!");
      return;
    }
    Utility.getChromecastUserAgentString(context);

    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
    // Without a remote media client nothing can be loaded, so the current Cast session is ended;
    // false means the receiver app is not stopped.
    if (remoteMediaClient == null) {
      Utility.Log.e(AppUtility.TAG, "startChromecastPlayback: missing remote media client!");
      CastContext castContext = CastContext.getSharedInstance(context);
      SessionManager sessionMgr = castContext.getSessionManager();
      sessionMgr.endCurrentSession(false);
      return;
    }
    // The receiver queue starts at the same playlist index that is currently playing locally.
    int startIndex = currentPlayContent.getCurrentIndex();
    // Only these eight content types are cast; any other type is logged and nothing is sent to the
    // receiver.
    if (currentPlayable.getContentType() == Playable.ContentType.WATCHABLE || currentPlayable.getContentType() == Playable.ContentType.WATCHABLE_TV_PROGRAM ||
        currentPlayable.getContentType() == Playable.ContentType.WATCHABLE_TRAILER ||
        currentPlayable.getContentType() == Playable.ContentType.WATCHABLE_EVENT ||
        currentPlayable.getContentType() == Playable.ContentType.RECORDING ||
        currentPlayable.getContentType() == Playable.ContentType.CATCHUP ||
        currentPlayable.getContentType() == Playable.ContentType.LIVE_FTA ||
        currentPlayable.getContentType() == Playable.ContentType.LIVE_PAYTV
    ) {
      Authentication authentication = CredentialManager.getInstance(context).getAuthentication();
      // The threshold 10*60*60 is 36000 seconds, which is 10 hours. When the token expires within
      // that window, authentication is refreshed before loading; otherwise loading starts
      // immediately.
      if (authentication != null && authentication.isExpiringInSeconds(10*60*60)) {
        // Building this log message reads playlist item 0, so the playlist must not be empty on
        // this path.
        Utility.Log.d("PlayerHelper", "starting vod stream on CC after token update " + currentPlayContent + currentPlayContent + " " + currentPlayContent.getPlaylist().getItem(0).getContentUrl());
        Single<Authentication> authenticationSingle = PrivirelApplication.getInstance().getAuthenticator().authenticate(false);
        // final, used in lambda expressions
        CurrentPlayContent cpc = currentPlayContent;
        int currentIndex = startIndex;
        Long startPosition = currentPosition;
        boolean autoplay = forceStartPlayback;
        RemoteMediaClient finalRemoteMediaClient = remoteMediaClient;
        // The emitted Authentication is not used directly: handleCasting reads the credentials
        // again from CredentialManager when it builds the request. The returned Disposable is not
        // kept, so this subscription cannot be cancelled here.
        authenticationSingle.subscribe(authentication1 -> {
          handleCasting(cpc, context, currentIndex, startPosition, autoplay, finalRemoteMediaClient);
        }, throwable -> {
          // continue with old authentication if update failed
          handleCasting(cpc, context, currentIndex, startPosition, autoplay, finalRemoteMediaClient);
        });
      } else {
        Utility.Log.d("PlayerHelper", "starting stream on CC " + currentPlayContent + " " + currentPlayContent.getPlaylist().getItem(0).getContentUrl());
        handleCasting(currentPlayContent, context, startIndex, currentPosition, forceStartPlayback, remoteMediaClient);
      }
    } else {
      Utility.Log.e("AppUtility", "startChromecastPlayback: unsupported content type");
    }

  }

  /**
   * Converts the whole playlist, not just the current item, into Cast queue items. It always asks
   * for credentials, then sends the load to the receiver without observing its result.
   */
  private static void handleCasting(
      CurrentPlayContent currentPlayContent,
      Context context,
      int startIndex,
      Long currentPosition,
      boolean forceStartPlayback,
      RemoteMediaClient remoteMediaClient) {
    List<MediaQueueItem> queueItems = CastUtils.createMediaQueueItems(currentPlayContent.getPlaylist(), context);
    MediaLoadRequestData mediaLoadRequestData = createMediaLoadRequestData(queueItems, context, startIndex, currentPosition,
        forceStartPlayback, true);
    remoteMediaClient.load(mediaLoadRequestData);
  }

  /**
   * Checks whether a Playable may be cast. Shows a toast if it may not.
   *
   * @param context
   * @param pl
   * @return true if the content is castable
   */
  public static boolean isContentCastable(Context context, Playable pl) {
    // A null playable or a content type missing from CHROMECAST_ALLOWED_CONTENT shows a long toast
    // and returns false, so a negative answer always has this visible side effect.
    if (pl == null || !Arrays.asList(Constants.CHROMECAST_ALLOWED_CONTENT).contains(pl.getContentType())) {
      Utility.Log.v(AppUtility.TAG, "isContentCastable: not castable content");
      Toast.makeText(context, R.string.error_toast_casting_not_allowed, Toast.LENGTH_LONG).show();
      return false;
    }
    return true;
  }


  /**
   * same as below, but automatically checks if user is casting and uses that as predicate parameter
   *
   * @param d
   * @return
   */
  public static RecordingPlayability isRecordingPlayable(Recording d) {
    // Uses the live Cast connection state at the moment of the call.
    CastConnectionManager castConnectionMgr = CastConnectionManager.getInstance();
    boolean castConnected = castConnectionMgr.isCastConnected();
    return isRecordingPlayable(d, castConnected);
  }

  /**
   * Checks whether recording is actually playable. Recordings from scrambled channels are restricted on mobile
   *
   * @param d             recording
   * @param castConnected indicates whether user is currently casting
   * @return recording playability
   */
  public static RecordingPlayability isRecordingPlayable(Recording d, boolean castConnected) {
    // The channel is looked up by the recording's channel id. If no channel is found, chan is null
    // and the recording counts as Playable. Only a found, scrambled channel yields
    // MobileRestricted.
    Channel chan = PrivirelApplication.getInstance().getChannelManager().getChannelData(d.getChannelId(), null);
    RecordingPlayability result = RecordingPlayability.Playable;
    if (chan != null && chan.isScrambled()) {
      result = RecordingPlayability.MobileRestricted;
    }
    return result;
  }

  /**
   * Method for opening player for a RecordingList. Checks pin codes first unless startFromStart is set.
   *
   * @param contentList
   * @param startFromStart
   * @param context
   */
  public static void openRecordingPlayer(Playlist contentList, boolean startFromStart, Context context, final Container container) {
    // A null or empty playlist shows a generic playback error popup instead of opening the player.
    // Unlike openVodPlayer, no "container" extra is put on this intent.
    if (contentList != null && contentList.getCount() != 0) {
      final Intent intent = new Intent(context, PlayerActivity.class);
      intent.putExtra("playlist", contentList);
      intent.putExtra("key_start_new_playlist", true);
      // With startFromStart the pin check is skipped. Otherwise the analytics event and the
      // activity start happen only inside onPinActionComplete, so if that callback never fires,
      // nothing is logged or opened.
      if (startFromStart) {
        PrivirelAnalytics.engagement.logContentEngagementStartPlayback(
            AnalyticsHelpers.getScreenName(container, (Playable) contentList.getItem(0)),
            AnalyticsHelpers.createPrivirelContainer(container),
            AnalyticsHelpers.createPrivirelContent((Playable) contentList.getItem(0)),
            "click"
        );
        context.startActivity(intent);
      } else {
        RecordingUtil.checkPinCodesForPlaylist(context, contentList, new PinDialog.PinDialogListener() {
          @Override
          public void onPinActionComplete(Folder folder) {
            PrivirelAnalytics.engagement.logContentEngagementStartPlayback(
                AnalyticsHelpers.getScreenName(container, (Playable) contentList.getItem(0)),
                AnalyticsHelpers.createPrivirelContainer(container),
                AnalyticsHelpers.createPrivirelContent((Playable) contentList.getItem(0)),
                "click"
            );
            context.startActivity(intent);
          }
        });
      }
    } else {
      ErrorPopup.showErrorPopup(context, R.string.error_popup_player_error_title, R.string.error_popup_generic_playback_error);
    }
  }

  /**
   * Opens player for a single recording.
   *
   * @param recording from which to start playback
   * @param context
   */
  public static void openRecordingPlayer(final Recording recording, final Context context, final Container container) {
    // Defaults startFromStart to false, so the pin-check path is taken.
    openRecordingPlayer(recording, false, context, container);
  }

  /**
   * Method for opening player for a single recording
   *
   * @param item
   * @param startFromStart
   * @param context
   * @param container
   */
  public static void openRecordingPlayer(final Recording item, boolean startFromStart, final Context context, final Container container) {
    final List<Recording> list = new ArrayList<Recording>();
    list.add(item);

    final Playlist contentList = new Playlist(list);

    // Playability uses the current Cast state. Any result other than Playable shows the prevention
    // dialog, and the player is not opened.
    RecordingPlayability playability = isRecordingPlayable(item);
    if (RecordingPlayability.Playable.equals(playability)) {
      openRecordingPlayer(contentList, startFromStart, context, container);
    } else {
      RecordingUtil.displayRecordingPlaybackPreventionDialog(context, playability);
    }
  }


  /**
   * Partner library content is played in the partner's own service, so the content opens as a
   * Ruutu video page in its app or the browser.
   */
  public static void openVodContentPlayer(VodContent vodContent, long svodCategoryId, Context context) {
    // The URL is the fixed path followed by the content id. No analytics event is logged and
    // PlayerActivity is not used.
    ExternalAppUtil.openUri(context, Uri.parse("https://www.ruutu.fi/video/" + vodContent.getId()));
  }

  /**
   * Method for opening player for a VideoList.
   *
   * @param contentList
   * @param container
   * @param context
   */
  public static void openVodPlayer(Playlist contentList, final Container container, final Context context) {
    // A fresh intent with no extras, so only the playlist, start flag and container extras reach
    // the player.
    Intent intent = new Intent(context, PlayerActivity.class);
    openVodPlayer(contentList, container, context, intent);
  }

  /**
   * Method for opening player for a VideoList.
   *
   * @param contentList
   * @param container
   * @param context
   * @param intent
   */
  public static void openVodPlayer(Playlist contentList, final Container container, final Context context, Intent intent) {
    // A null or empty playlist, or a null intent, makes the call return silently, with no error
    // popup, unlike the recording path. The analytics event is logged before the activity is
    // started.
    if (contentList != null && contentList.getCount() > 0 && intent != null) {

      PrivirelAnalytics.engagement.logContentEngagementStartPlayback(
          AnalyticsHelpers.getScreenName(container, (Playable) contentList.getItem(0)),
          AnalyticsHelpers.createPrivirelContainer(container),
          AnalyticsHelpers.createPrivirelContent((Playable) contentList.getItem(0)),
          "click"
      );

      intent.putExtra("playlist", contentList);
      intent.putExtra("key_start_new_playlist", true);
      intent.putExtra("container", container);

      context.startActivity(intent);
    }
  }

  // opens the player with background playback allowed
  public static void openAudioOnlyPlayer(Playlist contentList, final Container container, boolean startFromStart, final Context context) {
    Utility.Log.d("PlayerHelper", "openAudioOnlyPlayer");
    if (contentList != null && contentList.getCount() != 0) {
      Utility.Log.d("PlayerHelper", "creating intent ");
      final Intent intent = new Intent(context, PlayerActivity.class);
      intent.putExtra("playlist", contentList);
      intent.putExtra("key_start_new_playlist", true);
      // Marks the playlist as background-playable for PlayerActivity. The pin-check and analytics
      // order that follows is the same as in openRecordingPlayer.
      intent.putExtra("background_playable", true);
      if (startFromStart) {
        PrivirelAnalytics.engagement.logContentEngagementStartPlayback(
            AnalyticsHelpers.getScreenName(container, (Playable) contentList.getItem(0)),
            AnalyticsHelpers.createPrivirelContainer(container),
            AnalyticsHelpers.createPrivirelContent((Playable) contentList.getItem(0)),
            "click"
        );
        context.startActivity(intent);
      } else {
        RecordingUtil.checkPinCodesForPlaylist(context, contentList, new PinDialog.PinDialogListener() {
          @Override
          public void onPinActionComplete(Folder folder) {
            PrivirelAnalytics.engagement.logContentEngagementStartPlayback(
                AnalyticsHelpers.getScreenName(container, (Playable) contentList.getItem(0)),
                AnalyticsHelpers.createPrivirelContainer(container),
                AnalyticsHelpers.createPrivirelContent((Playable) contentList.getItem(0)),
                "click"
            );
            Utility.Log.d("PlayerHelper", "sending intent");
            context.startActivity(intent);
          }
        });
      }
    } else {
      ErrorPopup.showErrorPopup(context, R.string.error_popup_player_error_title, R.string.error_popup_generic_playback_error);
    }
  }

  /**
   * Wraps the single book in a one-item Playlist and passes startFromStart through unchanged.
   */
  public static void openAudioOnlyPlayer(AudioBook book, final Container container, boolean startFromStart, final Context context) {
    List<AudioBook> list = new ArrayList<AudioBook>();
    list.add(book);
    Playlist contentList = new Playlist(list);
    openAudioOnlyPlayer(contentList, container, startFromStart, context);
  }

}
