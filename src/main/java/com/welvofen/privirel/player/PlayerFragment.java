/*
 * Plays the item the application holds as current play content. Playback runs on one of three
 * controllers: a local player, a player running in a bound background service, or a Cast session.
 * onCreateView reads that shared content, builds the video model and a child PlayerViewFragment.
 * onStart registers listeners and calls initPlayer, which either hands playback to a connected
 * Cast session or fetches a playback URL and builds a local controller; entitlement then completes
 * initialization through onPlayerInitialized. A self-rescheduling updateUI runnable polls the
 * controller every 500 ms and updates the PlayerPosition object it shares with the view fragment.
 * That tick also applies preferred tracks, bookmarks, delayed seeks, progress analytics and
 * entitlement expiry. onStop reverses the registrations, closes the controller and saves watch
 * data, and pauseReason records why playback paused so audio-focus changes resume only the right
 * pauses.
 */
package com.welvofen.privirel.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.CastController;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.ChannelProgramList;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.Settings;
import com.welvofen.privirel.ng.model.program.TimerChangedEvent;
import com.welvofen.privirel.ng.model.program.TimersChangedEvent;
import com.welvofen.privirel.ng.ui.livetv.LiveChannelListFragment;
import com.welvofen.privirel.player.analytics.PlayerAnalytics;
import com.welvofen.privirel.player.drm.WidevineInfo;
import com.welvofen.privirel.player.drm.WidevineUtil;
import com.welvofen.privirel.player.model.DrmTodayDrmModel;
import com.welvofen.privirel.player.model.ListenerConnection;
import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.VideoModel;
import com.welvofen.privirel.player.model.VideoModelFactory;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;
import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;
import privirel.ng.data.rapi.Recording;

public class PlayerFragment extends Fragment
        implements ChromecastListener.SessionStatus, ChromecastListener.ContentStatus, PlayerListener, PlayerVolumeInterface,
                   LiveEPGDataManager.LiveEPGDataListener, PlayerViewFragment.PlayerViewListener, LiveChannelListFragment.LiveChannelListListener {

    /**
     * Registered in onStart and unregistered in onStop, so it only acts while the fragment is
     * started. The platform sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to move
     * to the speaker, for example when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a null intent or any other action even though the registration filter
            // names only one action.
            if (intent == null || !AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                return;
            }
            Utility.Log.v(TAG, "onReceive() ACTION_AUDIO_BECOMING_NOISY intent received");
            onHeadsetDetached();
        }
    };

    /**
     * Handle for the asynchronous playback URL request started by initPlayer. It is killed in
     * closePlayer and onDestroyView so a late success callback cannot build a controller for a
     * player that is being torn down.
     */
    private ListenerConnection playbackUrlListenerConnection = null;

    private static final String TAG = "PlayerFragment";

    /**
     * Set from the attaching context in onAttach. Some paths also cast it to PlayerActivity to
     * call reinitialize, so the host must be that activity for those paths to work.
     */
    private PlayerUIListener mListener;

    private Context mContext;

    /**
     * The active controller: ExoPlayerControl, PlayerServiceControl or CastController. It is null
     * between closePlayer and the next creation, which is why most callers check it first.
     */
    private PlayerControlInterface mPlayerControl;

    /**
     * Last state seen by the updateUI tick. pausePlayer and togglePause decide from this polled
     * value, not from a fresh query of the controller.
     */
    private PlayerControlInterface.PlayerState mState = PlayerControlInterface.PlayerState.STOPPED;

    /**
     * Snapshot taken in onStop and castDisconnected. The next onStart uses it to start paused or
     * playing, then clears it to null.
     */
    private PlayerControlInterface.PlayerState previousState = null;

    private ViewGroup mPlayerViewContainer;

    private View mainLayout;

    private VideoModel videoModel;

    private PlayerViewFragment playerViewFragment;

    /**
     * One-shot flag: the first PLAYING tick posts updateTrackLists and clears it. It is re-armed
     * in onCreateView, in readyToCast, and when updateTrackLists finds no controller.
     */
    private boolean updateTracks = true;
    /**
     * One-shot flag for the bookmark lookup in updateUI. It is cleared when the lookup starts or
     * when the "skip_bookmark_check" argument is set, and re-armed by a DRM reattempt error.
     */
    private boolean checkBookmark = true;

    private AudioManager mAudioManager;
    private AudioFocusHandler audioFocusHandler;
    /**
     * Wall-clock milliseconds when the player was last created or started; -1 means never. It
     * feeds getTimeSpentInPlayer, the 3-second check in onPlaybackFinished and saveWatched in
     * onStop.
     */
    private long resumedTime = -1;
    /**
     * Time of the last progress analytics event. It starts at 0, so the first playing tick always
     * logs one.
     */
    private long messageTime;
    private CastContext castContext;

    /**
     * Entitlement expiry in epoch milliseconds, taken from onVideoEntitlementSuccess; -1 means no
     * known expiry. It survives recreation through the saved instance state, and updateUI
     * reinitializes the activity once the clock passes it.
     */
    private long entitlementValidTo = -1;

    private PlayerControlInterface.AspectRatio selectedAspectRatio = PlayerControlInterface.AspectRatio.KEEP_RATIO;

    private Playable currentPlayable;
    /**
     * Shared play content read from the application; it supplies the current item and the next
     * playlist item.
     */
    private CurrentPlayContent content = null;
    /**
     * Content published to the application just before Cast playback starts; it is set by
     * readyToCast.
     */
    private CurrentPlayContent toCastContent = null;
    /**
     * When true, the next Cast initialization stops any remote media and starts this content
     * fresh. When false, it only requests the status of the existing session. It comes from
     * arguments or saved state, or from readyToCast when resume is not possible.
     */
    private boolean newPlaylist = true;
    /**
     * Program seen on the previous live tick. A different program id on a later tick triggers an
     * EPG data reload.
     */
    private Program earlierLiveProgram = null;
    /**
     * Scroll state of the channel list dialog, handed back to it on the next open so the list
     * reopens where it was left.
     */
    private Parcelable liveChannelListLayoutManagerState;

    /**
     * Only AudioFocusTransientLoss lets an audio-focus gain resume playback automatically.
     * closePlayer resets it to None.
     */
    private PauseReason pauseReason = PauseReason.None;

    private Container analyticsContainer;

    private Disposable vodDetailDisposable;
    private final CompositeDisposable moveToNextVideoDisposable = new CompositeDisposable();

    /**
     * Cancels any pending tick before scheduling, so at most one updateUI is queued. With
     * fromTimerEnded true the loop is left stopped until something posts updateUI again.
     */
    @Override
    public void requestUiStateUpdate(boolean fromTimerEnded, long delay) {
        mainLayout.removeCallbacks(updateUI);
        if (!fromTimerEnded) {
            mainLayout.postDelayed(updateUI, delay);
        }
    }

    public Playable getCurrentPlayable() {
        return currentPlayable;
    }

    private enum PauseReason {
        None,
        User,
        AudioFocusLoss,
        AudioFocusTransientLoss,
        HeadsetDetached,
    }

    // information on a content that can be bookmarked
    class PlayerPosition {
        /**
         * Seconds played and total length in seconds. delayedPlayPosition is in milliseconds,
         * because callers store seconds times 1000 and later pass it straight to setPosition.
         */
        private int mSecondsCurrent;
        private int mSecondsTotal;
        private Integer delayedPlayPosition;

        void setCurrentTime(int sec) {
            mSecondsCurrent = sec;
        }

        void setTotalTime(int sec) {
            mSecondsTotal = sec;
        }

        void setDelayedPlayPosition(int position) {
            delayedPlayPosition = position;
        }

        void resetDelayedPlayPosition() {
            delayedPlayPosition = null;
        }

        int getCurrentTimeSeconds() {
            return mSecondsCurrent;
        }

        int getTotalTimeSeconds() {
            return mSecondsTotal;
        }

        /**
         * Unboxes the stored Integer, so callers check hasDelayedPlayPosition first; with nothing
         * stored the unboxing throws NullPointerException.
         */
        int getDelayedPlayPosition() {
            return delayedPlayPosition;
        }

        boolean hasDelayedPlayPosition() {
            return delayedPlayPosition != null;
        }

    }

    /**
     * This single instance is handed to the view fragment in onAttachFragment, so values written
     * here by updateUI are what the progress UI reads.
     */
    private PlayerPosition position = new PlayerPosition();

    /**
     * pausePlayer acts only while playing or opening, so a headset unplug during a pause changes
     * nothing. The HeadsetDetached reason keeps a later audio-focus gain from resuming playback.
     */
    public void onHeadsetDetached() {
        Utility.Log.v(TAG, "onHeadsetDetached");
        pausePlayer(PauseReason.HeadsetDetached);
    }

    @Override
    public void castContentChanged(String contentId) {
        Utility.Log.v(TAG, "castContentChanged: called, id: %s", contentId);
        // Because && binds tighter than ||, this returns when the id is null or when it matches
        // the current playable. Only a genuine content change on the receiver passes.
        if (currentPlayable != null && TextUtils.equals(currentPlayable.getContentId(), contentId) || contentId == null) {
            return;
        }
        // With no shared content left there is nothing to show locally, so the player finishes.
        // Otherwise it adopts the content's current item and refreshes the view to match the
        // receiver.
        if (PrivirelApplication.getInstance().getPlayContent() == null) {
            mListener.finished();
            return;
        } else {
            content = PrivirelApplication.getInstance().getPlayContent();
            currentPlayable = content.getCurrentPlayable();
            updateVideoInfo();
            playerViewFragment.contentChanged();
        }
    }

    /**
     * Ignored while the activity is finishing. Otherwise the volume slider goes back to the device
     * volume and the local video surface becomes visible. The current state is stored so the
     * reinitialized player starts paused if it was paused.
     */
    @Override
    public void castDisconnected() {
        if (!requireActivity().isFinishing()) {
            playerViewFragment.setVolumeHandler(this);
            mPlayerViewContainer.setVisibility(View.VISIBLE);
            previousState = mState;
            ((PlayerActivity) mListener).reinitialize();
        }
    }

    @Override
    public void castFinished() {
        mListener.finished();
    }

    @Override
    public void castStatusUpdated() {

    }

    @Override
    public void readyToCast(boolean canResume) {
        // canResume false sets newPlaylist, so initPlayer stops remote media and starts this
        // content from scratch.
        if (!requireActivity().isFinishing()) {
            newPlaylist = !canResume;
            // For an ongoing recording the position is also kept as a delayed seek. For example,
            // 125 s played becomes 125000 ms to apply once the controller can seek.
            if (PlayerUtility.isOngoingRecordingContent(currentPlayable)) {
                position.setDelayedPlayPosition(position.getCurrentTimeSeconds() * 1000);
            }
            resumedTime = System.currentTimeMillis();
            toCastContent = content;
            // Restarts on the Cast path at the current position in milliseconds, and starts
            // immediately unless the last polled state was PAUSED.
            initPlayer(mState != PlayerControlInterface.PlayerState.PAUSED, position.getCurrentTimeSeconds() * 1000);
            updateTracks = true; // Player controls have now switched, force track update
        }
    }

    @Override
    public void changeAspectRatio() {
        // Toggles between the two supported modes. The choice is kept in selectedAspectRatio so
        // completePlayerCreation reapplies it to every new controller.
        if (mPlayerControl != null) {
            selectedAspectRatio = selectedAspectRatio == PlayerControlInterface.AspectRatio.KEEP_RATIO
                    ? PlayerControlInterface.AspectRatio.ASPECT_FILL
                    : PlayerControlInterface.AspectRatio.KEEP_RATIO; // Toggle the AR
            mPlayerControl.setAspectRatio(selectedAspectRatio);
        }
    }

    @Override
    public void displayChannelSelector(View changeChannelButton, View playerControlsBg) {
        if (getChildFragmentManager().findFragmentByTag("livetv") != null) {
            Utility.Log.e(TAG, "displayChannelSelector: popup already displayed!");
            return;
        }
        // The dialog receives the saved scroll state; onDismiss stores the new state back for the
        // next opening.
        DialogFragment newFragt = LiveChannelListFragment.newMyChannelsInstance(
                true,
                liveChannelListLayoutManagerState);

        newFragt.show(getChildFragmentManager(), "live_tv_my_channels");
    }

    /**
     * Called when the channel list closes; stores its scroll state for the next
     * displayChannelSelector.
     */
    @Override
    public void onDismiss(Parcelable layoutManagerState) {
        Utility.Log.d(TAG, "onDismiss");
        liveChannelListLayoutManagerState = layoutManagerState;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Utility.Log.d(TAG, "onDestroyView ");
        // Stops a pending URL request whose callback would otherwise call createPlayer against a
        // destroyed view.
        if (playbackUrlListenerConnection != null) {
            playbackUrlListenerConnection.kill();
            playbackUrlListenerConnection = null;
        }
    }

    public boolean handleKeyDown(int keyCode) {
        Utility.Log.d(TAG, "handleKeyDown " + keyCode);
        // Back finishes the player through playerClosed, but the key is still forwarded, and the
        // view fragment's answer is what gets returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            playerClosed();
        }
        if (playerViewFragment != null) {
            return playerViewFragment.handleKeyDown(keyCode);
        }
        return false;
    }

    public boolean handleMediaKeys(int keyCode) {
        // Every play, pause, stop and headset-hook key toggles, so none of them force a direction.
        // next/fast-forward and previous/rewind seek by plus or minus 60 s through jumpPosition.
        // Assumes playerViewFragment is set.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                playerViewFragment.togglePause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                jumpPosition(60);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                jumpPosition(-60);
                return true;
            default:
                return false;
        }
    }

    public void hideControls() {
        if (playerViewFragment != null) {
            playerViewFragment.hideControls();
        }
    }

    private void onBookmarkFetch(Integer bookmark) {
        Utility.Log.d(TAG, "onBookmarkFetch " + bookmark);
        // The bookmark is in milliseconds and is compared in seconds against the total. For
        // example, 90500 ms is checked as 90 s, and if accepted the seek uses the full 90500 ms.
        if (bookmark != null && PlayerUtility
                .shouldUseBookmark(bookmark / 1000, position.getTotalTimeSeconds(), currentPlayable))
            setPosition(bookmark);
    }

    private void onBookmarkFetchFail() {
        Utility.Log.d(TAG, "onBookmarkFetchFail");
        // Falls back to the model's start margin, given in seconds. For example, 30 becomes a seek
        // to 30000 ms; with no margin the position stays untouched.
        Integer startInSec = videoModel.getMarginStart();
        if (startInSec != null)
            setPosition(startInSec * 1000);
    }

    public void setStreamVolume(int volume, int flags) {
        int type;
        // Shows the system volume UI only when the view fragment reports orientation 1, which
        // matches Configuration.ORIENTATION_PORTRAIT. In other orientations and when no view
        // fragment exists, the flag is 0.
        if ((playerViewFragment != null) && (playerViewFragment.getCurrentOrientation() == 1)) {
            type = AudioManager.FLAG_SHOW_UI;
        } else {
            type = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, type);
    }

    public int getStreamVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getStreamMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the first track, in list order, whose language code starts with matchStr, so "en"
     * also matches "en-US". A null list or no match yields null, and tracks without a code are
     * skipped.
     */
    private static TrackModel findLanguageTrack(List<TrackModel> list, String matchStr) {
        if (list == null) {
            return null;
        }
        for (TrackModel tm : list) {
            if (tm.getLanguageCode() != null && tm.getLanguageCode().startsWith(matchStr)) {
                return tm;
            }
        }
        return null;
    }

    private void completeInitialization() {
        Utility.Log.d(TAG, "completeInitialization");
        // Runs from the entitlement callback, which can arrive after detach or after closePlayer;
        // both cases are skipped.
        if (isAdded() && mPlayerControl != null) {
            mPlayerControl.initializationComplete();
        }
    }

    /**
     * The order matters. The view gets the controller before init, aspect ratio is applied once
     * the controller exists, and audio focus comes last because requestAudioFocus asks the
     * controller whether focus applies. resumedTime restarts here, so the 3-second rule in
     * onPlaybackFinished counts from creation.
     */
    private void completePlayerCreation(boolean startImmediately) {
        Utility.Log.d(TAG, "completePlayerCreation");
        playerViewFragment.setPlayerControl(mPlayerControl);
        mPlayerControl.init(mContext, videoModel, mPlayerViewContainer, this, new PlayerAnalytics(), startImmediately);
        resumedTime = System.currentTimeMillis();
        mPlayerControl.setAspectRatio(selectedAspectRatio);
        requestAudioFocus();
    }

    private void createPlayer(boolean startImmediately) {
        playerViewFragment.setVolumeHandler(this);
        Utility.Log.d(TAG, "createPlayer");

        // A new DRM model is attached to the video model on every creation.
        DrmTodayDrmModel drmModel = new DrmTodayDrmModel();

        videoModel.setDrmModel(drmModel);
        // Background playback uses the service-backed controller. Its completePlayerCreation is
        // deferred until onPlayerConnected reports the bound service. Otherwise the local
        // controller is completed at once.
        if (getActivity() instanceof PlayerActivity
                && ((PlayerActivity) getActivity()).shouldPlayInBackground()) {
            Utility.Log.d(TAG, "selecting PlayerServiceControl ");
            PlayerServiceControl controller = new PlayerServiceControl();
            mPlayerControl = controller;
            controller.bindPlayerService(getActivity(), this);
        } else {
            Utility.Log.d(TAG, "selecting ExoPlayerControl");
            mPlayerControl = new ExoPlayerControl();
            completePlayerCreation(startImmediately);
        }

    }

    private void initPlayer(boolean startImmediately) {

        // Starts from position 0.
        initPlayer(startImmediately, 0);
    }

    private void initPlayer(boolean startImmediately, long resumePosition) {
        // Clean old player
        closePlayer();

        if (currentPlayable == null) {
            // check whether currentPlayable has been set
            return;
        }
        // Both stay null when CastContext could not be obtained, which forces the local path.
        SessionManager manager = null;
        CastSession cs = null;

        if (castContext != null) {
            manager = castContext.getSessionManager();
            cs = manager.getCurrentCastSession();
        }
        // The Cast path needs a connected session and content that PlayerHelper considers
        // castable; anything else plays locally.
        if ((cs != null) && (cs.isConnected()) && PlayerHelper.isContentCastable(getActivity(), currentPlayable)) {
            playerViewFragment.setCastDeviceName(cs.getCastDevice().getFriendlyName());
            prepareChromecastUi(currentPlayable);
            CastController castController = new CastController(cs, this, requireContext());
            mPlayerControl = castController;
            playerViewFragment.setPlayerControl(castController);     // Inject the cast controller to the menu

            // Inject the cast controller to the volume slider
            playerViewFragment.setVolumeHandler(castController);
            // A failure to read the session volume is ignored so Cast setup continues; the slider
            // keeps its previous value.
            try {
                playerViewFragment.volumeChanged(cs.getVolume());
            } catch (IllegalStateException ignored) {

            }

            // A fresh playlist first stops whatever the receiver is playing. Seeking is blocked
            // until the stop result arrives, or until the 3-second timeout delivers a result, and
            // only then is the content published and remote playback started.
            if (newPlaylist) {
                // Captured before the asynchronous stop, because requireContext throws if the
                // fragment is detached when the result arrives.
                Context appCtx = requireContext().getApplicationContext();
                if (cs.getRemoteMediaClient() != null) {
                    castController.setReadyToSeek(false);
                    cs.getRemoteMediaClient().stop().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                                                   @Override
                                                   public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                                       castController.setReadyToSeek(true);
                                                       if (toCastContent != null) {
                                                           PrivirelApplication.getInstance().setPlayContent(toCastContent);
                                                       }
                                                       PlayerHelper.startChromecastPlayback(appCtx, resumePosition, startImmediately);
                                                   }
                                               },
                                               3, TimeUnit.SECONDS);
                } else {
                    if (toCastContent != null) {
                        PrivirelApplication.getInstance().setPlayContent(toCastContent);
                    }
                    PlayerHelper.startChromecastPlayback(appCtx, resumePosition, startImmediately);
                }
                // Later initializations for this content only request the session status instead
                // of restarting it.
                newPlaylist = false;
            } else {
                // Resuming an existing session just asks for a status update. If the session is in
                // an unusable state, it is ended without stopping the receiver application (the
                // false argument).
                try {
                    cs.requestStatus();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                catch (IllegalStateException e) {
                    manager.endCurrentSession(false);
                }
            }
        } else {
            // Local path: the controller is built only after the URL arrives, and only if the
            // fragment is still added.
            playbackUrlListenerConnection = videoModel.getPlaybackUrl(getContext(),
                                                                      new VideoModel.PlaybackUrlListener() {
                                                                          @Override
                                                                          public void onPlaybackUrlReceived(String url) {
                                                                              if (isAdded()) {
                                                                                  createPlayer(startImmediately);
                                                                              }
                                                                          }

                                                                          @Override
                                                                          public void onPlaybackUrlFailure(Throwable exception) {
                                                                              if (isAdded()) {
                                                                                  PlayerError playerError;
                                                                                  String errorMessage = null;

                                                                                  // A ResolveError flagged as geoblock maps to
                                                                                  // GEOBLOCK and carries its message. One flagged as
                                                                                  // an SSL handshake failure maps to DRM_CLOCK_ERROR.
                                                                                  // Every other failure maps to PLAYER_OPEN_ERROR with
                                                                                  // no detail. All of them go through onError.
                                                                                  if (exception instanceof ResolveError && ((ResolveError) exception).isGeoblockError()) {
                                                                                      playerError = PlayerError.GEOBLOCK;
                                                                                      errorMessage = ((ResolveError) exception).errorMessage;
                                                                                  } else if (exception instanceof ResolveError && ((ResolveError) exception).isSSLHandshakeError()) {
                                                                                      playerError = PlayerError.DRM_CLOCK_ERROR;
                                                                                  } else {
                                                                                      playerError = PlayerError.PLAYER_OPEN_ERROR;
                                                                                  }

                                                                                  PlayerFragment.this.onError(playerError, errorMessage);
                                                                              }
                                                                          }
                                                                      });
        }

    }

    private void closePlayer() {
        Utility.Log.d(TAG, "closePlayer ");
        // Runs first, while the controller still exists to report the position used for the
        // watched mark.
        setRecordingAsWatched();

        // stop a pending playback URL request, so its callback cannot create a second controller
        if (playbackUrlListenerConnection != null) {
            playbackUrlListenerConnection.kill();
            playbackUrlListenerConnection = null;
        }
        // close the previous controller, if any
        if (mPlayerControl != null) {
            mPlayerControl.close(getActivity());
            mPlayerControl = null;
        }
        // A new controller starts with no pause reason and releases focus, so an old transient
        // loss cannot resume the next player.
        pauseReason = PauseReason.None;
        releaseAudioFocus();
    }

    private void setRecordingAsWatched() {
        // mark recording as watched, if played
        if (mPlayerControl != null && currentPlayable instanceof Recording) {
            // Only recordings are marked, using the controller's position at the moment of
            // closing.
            PlayerUtility.setRecordingWatched(currentPlayable, mPlayerControl.getPosition());
        }
    }

    private void setStartPlayPosition() {
        Context context = this.getContext();
        if(context != null) {
            // Asynchronous; one callback seeks to the bookmark and the other falls back to the
            // start margin. Nothing happens while detached.
            PlayerUtility.getResumePosition(currentPlayable, integer -> onBookmarkFetch(integer), throwable -> onBookmarkFetchFail(), context);
        }
    }

    /**
     * Total length minus the end margin, in seconds. For example, total 3600 with margin 120 gives
     * 3480. With no model or no margin the total is returned unchanged.
     */
    private int totalWithoutEndMargin() {
        Integer marginEnd = videoModel != null ? videoModel.getMarginEnd() : null;
        int totalTimeSeconds = position.getTotalTimeSeconds();
        if (marginEnd != null) {
            return totalTimeSeconds - marginEnd;
        } else {
            return totalTimeSeconds;
        }
    }


    /**
     * Position in milliseconds; a no-op when no controller exists.
     */
    private void setPosition(long position) {
        if (mPlayerControl != null) {
            mPlayerControl.setPosition(position);
        }
    }

    /**
     * Milliseconds since resumedTime, or 0 if it was never set.
     */
    private long getTimeSpentInPlayer(){
        return resumedTime > 0 ? System.currentTimeMillis() - resumedTime : 0;
    }

    /**
     * Polling tick, first posted from onStart and removed in onStop. It always reschedules itself
     * at the end, even when there is no controller.
     */
    private final Runnable updateUI
            = new Runnable() {
        @Override
        public void run() {

            if (mPlayerControl != null) {
                PlayerControlInterface.PlayerState newState = mPlayerControl.getPlayerState();

                // For live TV the position is measured against the EPG program, not the stream.
                // For example, a program starting at 10:00, read at 10:25:30, gives current 1530
                // s; a 3600000 ms duration gives total 3600 s. Before the program start the values
                // are left as they were.
                if (PlayerUtility.isLiveTvContent(currentPlayable)) {

                    Date now = new Date();
                    Program program = LiveEPGDataManager.getInstance().getProgramAt(((LiveStream) currentPlayable).getChannelId(), now);
                    if (program != null) {
                        // A change of program id means the schedule moved on, so EPG data is
                        // requested with this fragment as listener and onDataChanged refreshes the
                        // live info.
                        if (earlierLiveProgram != null && earlierLiveProgram.getProgramId() != program.getProgramId()) {
                            LiveEPGDataManager.getInstance().getData(PlayerFragment.this);
                        }
                        earlierLiveProgram = program;
                        Date startTime = program.getStartTime();
                        long duration = program.getDuration();
                        long currentTime = (now.getTime() - startTime.getTime()) / 1000;
                        if (currentTime >= 0) {
                            position.setTotalTime((int) duration / 1000);
                            position.setCurrentTime((int) currentTime);
                        }
                    }
                } else {
                    // Non-live total comes from the controller in milliseconds. When that is still
                    // unknown (0 or less), the playable's own duration in seconds is used instead.
                    position.setTotalTime((int) (mPlayerControl.getDuration() / 1000));
                    if (position.getTotalTimeSeconds() <= 0) {
                        position.setTotalTime(currentPlayable.getDurationInSeconds());
                    }
                    // Current time is only taken while PLAYING or PAUSED and when positive, and it
                    // is clamped so it never exceeds the total.
                    if ((newState == PlayerControlInterface.PlayerState.PLAYING) || (newState == PlayerControlInterface.PlayerState.PAUSED)) {
                        long newPosition = mPlayerControl.getPosition();
                        if (newPosition > 0) {
                            position.setCurrentTime((int) (newPosition / 1000));
                            if (position.getCurrentTimeSeconds() > position.getTotalTimeSeconds()) {
                                position.setCurrentTime(position.getTotalTimeSeconds());
                            }
                        }
                    }
                }

                // Update play-pause button depending on whether the player is playing.
                boolean isPlaying = playerStateIsPlaying(newState);
                boolean wasPlaying = playerStateIsPlaying(mState);
                mState = newState;

                if (isPlaying) {
                    // Track selection waits for the first playing tick because track lists are
                    // only available from an active controller.
                    if (updateTracks) {
                        updateTracks = false;
                        mainLayout.postDelayed(updateTrackLists, 0);
                    }
                    // The bookmark check waits until the total is known and the controller accepts
                    // seeks; otherwise shouldUseBookmark and the seek would lack their inputs.
                    if (checkBookmark && position.getTotalTimeSeconds() > 0 && mPlayerControl.readyToSeek()) {
                        checkBookmark = false;
                        setStartPlayPosition();
                    }
                    // The delayed seek is retried on each tick until the controller reports
                    // success, and only then is it cleared.
                    if (position.hasDelayedPlayPosition() && position.getDelayedPlayPosition() > 0 && position.getTotalTimeSeconds() > 0 && mPlayerControl.readyToSeek()) {
                        if (mPlayerControl.setPosition(position.getDelayedPlayPosition())) {
                            position.resetDelayedPlayPosition();
                        }
                    }
                    PrivirelApplication.getInstance().getFeedbackManager().setSessionSuccessful(true);
                    long now = System.currentTimeMillis();
                    // Throttles progress events to one per 15 minutes. With messageTime at 0 the
                    // first playing tick logs, and the next one comes at the first tick after
                    // messageTime plus 900000 ms.
                    if ((now - TimeUnit.MINUTES.toMillis(15)) > messageTime) {
                        PrivirelAnalytics.INSTANCE.getPlayback().logVideoProgress(
                                "player-view",
                                position.getCurrentTimeSeconds(),
                                position.getTotalTimeSeconds(),
                                PlayerHelper.getPlaybackPercentage(position),
                                AnalyticsHelpers.getPlayableContentSource(currentPlayable),
                                currentPlayable.getContentName(),
                                null,
                                AnalyticsHelpers.getAnalyticsPlaybackLabel(currentPlayable),
                                AnalyticsHelpers.createPrivirelContent(currentPlayable)
                        );

                        messageTime = now;
                    }
                }
                // Stamped on the first OPENING tick and cleared once PLAYING is seen.
                if (mState == PlayerControlInterface.PlayerState.OPENING) {
                    if (bufferingTime == -1) {
                        bufferingTime = System.currentTimeMillis();
                    }
                } else if (mState == PlayerControlInterface.PlayerState.PLAYING) {
                    if (bufferingTime != -1) {
                        bufferingTime = -1;
                    }
                }

                if (entitlementValidTo != -1) {
                    // Fires once: the activity is reinitialized to obtain a new entitlement, and
                    // the expiry is cleared so the next tick does not repeat it.
                    if (System.currentTimeMillis() >= entitlementValidTo) {
                        Utility.Log.d(TAG, "Entitlement expired, reinitializing PlayerFragment");
                        ((PlayerActivity) mListener).reinitialize();
                        entitlementValidTo = -1;
                    }
                }

                // Both the new and old playing flags are passed so the view can react to a
                // transition between them.
                playerViewFragment.updateProgressBar(isPlaying, wasPlaying);

                // Second delayed-seek attempt, made only in PLAYING but without the total or
                // readyToSeek checks used above.
                if (position.hasDelayedPlayPosition() && mState == PlayerControlInterface.PlayerState.PLAYING) {
                    if (mPlayerControl.setPosition(position.getDelayedPlayPosition())) {
                        position.resetDelayedPlayPosition();
                    }
                }

            }

            // Next tick in 500 ms; requestUiStateUpdate and jumpPosition may replace it with an
            // earlier one.
            mainLayout.postDelayed(updateUI, 500);
        }
    };

    private void updateVideoInfo() {
        playerViewFragment.updateVideoInfo(currentPlayable);
    }

    /**
     * Live details are only meaningful for live content, so other content is ignored.
     */
    private void updateLiveInfo() {
        if (!PlayerUtility.isLiveTvContent(currentPlayable)) {
            return;
        }
        playerViewFragment.updateLiveInfo(currentPlayable);
    }

    @Override
    public void restartPlayer() {
        closePlayer();
        // Rebuilds the controller without starting playback.
        initPlayer(false);
    }

    public void resumePlayer() {
        // STOPPED means an error or the end of the stream, so a new controller is built, it starts
        // immediately, and the shown position resets to 0. Otherwise focus is requested again
        // before play.
        if (mState == PlayerControlInterface.PlayerState.STOPPED) {
            // restart because of error or end of stream
            closePlayer();
            initPlayer(true);
            position.setCurrentTime(0);
        } else if (mPlayerControl != null) {
            requestAudioFocus();
            mPlayerControl.play();
        }
    }

    private void pausePlayer(PauseReason reason) {
        Utility.Log.v(TAG, "pausePlayer");
        // Acts only when the last polled state is OPENING or PLAYING, so pauseReason changes only
        // when a pause actually happens.
        if (playerStateIsPlaying(mState) && mPlayerControl != null) {
            pauseReason = reason;
            mPlayerControl.pause();
            playerViewFragment.updateUiState();
        }
    }

    private static boolean playerStateIsPlaying(PlayerControlInterface.PlayerState state) {
        return state == PlayerControlInterface.PlayerState.OPENING
                || state == PlayerControlInterface.PlayerState.PLAYING;
    }

    public void jumpPosition(int seconds) {
        if (mPlayerControl != null) {
            // Works in milliseconds and clamps to the range 0 to total. For example, at 30 s a
            // jump of -60 gives 0, and at 3580 s of 3600 a jump of +60 gives 3600000. While the
            // total is still 0, any forward jump clamps to 0.
            long position = mPlayerControl.getPosition();
            position += seconds * 1000;
            if (position < 0) {
                position = 0;
            } else if (position > this.position.getTotalTimeSeconds() * 1000) {
                position = this.position.getTotalTimeSeconds() * 1000;
            }
            mPlayerControl.setPosition(position);
            // refresh progress bar before the periodic update
            mainLayout.removeCallbacks(updateUI);
            mainLayout.postDelayed(updateUI, 1);
        }
    }

    // move to next video
    @Override
    public Single<Boolean> moveToNextVideo() {
        // Emits false when there is no playable next item. Mapping runs on the main thread because
        // onNextVideoLoaded touches views and fragment state.
        return content.nextPlaylistItem()
                      .observeOn(AndroidSchedulers.mainThread())
                      .map(this::onNextVideoLoaded);
    }

    private Boolean onNextVideoLoaded(Optional<Playable> playable) {
        Playable nextItem = playable.orElse(null);
        // An absent item and an item that cannot be played both stop the switch, leaving the
        // current item in place.
        boolean nextVideoOk = (nextItem != null) && nextItem.canBePlayed();
        if(!nextVideoOk) {
            Utility.Log.d(TAG, "next video not available, returning");
            return false;
        }
        int position = this.position.getCurrentTimeSeconds();
        int duration = this.position.getTotalTimeSeconds();
        // The bookmark for the outgoing item is written before setCurrentPlayable replaces
        // currentPlayable and resets the position.
        PlayerUtility.setBookmark(currentPlayable, position * 1000, this.totalWithoutEndMargin() * 1000, this.getContext());
        float progress = Math.min((float) position / duration, 1.0f);
        String progressStr = String.format(Locale.ENGLISH, "%.2f", progress);
        int remaining = Math.max(duration - position, 0);
        String contentDisplayName = PlayerUtility.getPlayableName(requireContext(), currentPlayable);

        PrivirelAnalytics.INSTANCE.getEngagement().logContentEngagementStartPlayback(
            "player-view",
            AnalyticsHelpers.createPrivirelContainer(analyticsContainer),
            AnalyticsHelpers.createPrivirelContent(nextItem),
            "auto" // play trigger
        );

        // Switches to the content's new current item and zeroes the shared position so stale
        // totals and seeks do not carry over.
        setCurrentPlayable();

        Session cs = CastConnectionManager.getInstance().getCurrentCastSession();
        // When casting, the receiver is told to play the new item from 0 and start right away.
        if (cs != null && cs.isConnected()) {
            Context appCtx = requireContext().getApplicationContext();
            PlayerHelper.startChromecastPlayback(appCtx, 0L, true);
        }

        mainLayout.post(this::updateVideoInfo);

        // In video-player mode the activity rebuilds the player for the new item.
        if (playerViewFragment.getCurrentUiMode() == PlayerViewFragment.UiFeatures.VideoPlayer) {
            ((PlayerActivity) mListener).reinitialize();
        }

        return true;
    }

    private long bufferingTime = -1;

    private Runnable updateTrackLists = new Runnable() {
        @Override
        public void run() {
            // With no controller the flag is re-armed, so the next playing tick tries again.
            if (mPlayerControl == null) {
                updateTracks = true;
                return;
            }
            List<TrackModel> subs = mPlayerControl.getSubtitleLanguages();
            List<TrackModel> audios = mPlayerControl.getAudioLanguages();
            // Subtitles are only examined once audio tracks are known. A null audio list
            // reschedules the whole selection after 1 s.
            if (audios != null) {
                Settings settings = PrivirelApplication.getInstance().getSettingsManager().getSettings();
                // With no stored preference both lookups default to "fi". A preference that finds
                // nothing falls back to "fi" as well; for example, preferred audio "sv" with
                // tracks "fi" and "en" selects "fi".
                String preferedAudio = settings.getPreferredAudioTrackLanguage() != null ? settings.getPreferredAudioTrackLanguage() : "fi";
                String preferedSubtitle = settings.getPreferredSubtitleLanguage() != null ? settings.getPreferredSubtitleLanguage() : "fi";
                TrackModel audioLang = findLanguageTrack(audios, preferedAudio);
                if ((audioLang == null) && !"fi".equals(preferedAudio)) {
                    audioLang = findLanguageTrack(audios, "fi"); // in case we fail with the perfered option, try Finnish
                }
                TrackModel subLang = findLanguageTrack(subs, preferedSubtitle);
                if ((subLang == null) && !"fi".equals(preferedSubtitle)) {
                    subLang = findLanguageTrack(subs, "fi"); // in case we fail with the perfered option, try Finnish
                }

                // Both tracks found are applied together; otherwise only the one that was found is
                // applied, and with neither found the tracks are left alone.
                if ((audioLang != null) && (subLang != null)) {
                    mPlayerControl.setTracks(audioLang, subLang);
                } else  {
                    if (audioLang != null) {
                        mPlayerControl.setAudioTrack(audioLang);
                    } else if (subLang != null) {
                        mPlayerControl.setSubtitle(subLang);
                    }
                }
            } else {
                // try later, track info not yet available
                mainLayout.postDelayed(updateTrackLists, 1000);
            }
            playerViewFragment.updateUiState();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Utility.Log.d(TAG, "onAttach");
        mContext = context;
        // The host context must implement PlayerUIListener, otherwise this cast throws
        // ClassCastException.
        mListener = (PlayerUIListener) context;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Utility.Log.d(TAG, "onAttachFragment " + mPlayerControl);

        // playerViewFragment is assigned before its transaction commits, so here the field already
        // refers to the attaching child. The position object, listener and controller are all
        // wired in, and the volume handler follows a Cast controller when one is active.
        if (childFragment instanceof PlayerViewFragment && playerViewFragment != null) {

            playerViewFragment.setVolumeHandler(this);
            playerViewFragment.setPlayerViewListener(this);
            playerViewFragment.setPlayerPosition(position);
            playerViewFragment.setPlayerControl(mPlayerControl);
            //if we are already playing in Chromecast set CastHandler
            if (mPlayerControl instanceof CastController) {
                playerViewFragment.setVolumeHandler((CastController) mPlayerControl);
            } else {
                playerViewFragment.setVolumeHandler(this);
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // With no shared content, a bare layout is returned and currentPlayable stays null, so
        // onStart finishes the player.
        mainLayout = inflater.inflate(R.layout.player, container, false);
        content = PrivirelApplication.getInstance().getPlayContent();

        if (content == null) {
            currentPlayable = null;
            videoModel = null;
            return mainLayout;
        }
        currentPlayable = content.getCurrentPlayable();

        playerViewFragment = PlayerViewFragment.newInstance(PlayerViewFragment.UiFeatures.VideoPlayer);

        // The view fragment is wired to this fragment in onAttachFragment when the transaction
        // attaches it.
        getChildFragmentManager().beginTransaction().replace(R.id.ui_area, playerViewFragment).commit();
        videoModel = VideoModelFactory.createVideoModel(currentPlayable);
        if (videoModel != null) {
            videoModel.setDeviceId(CredentialManager.getInstance(getContext()).getDeviceId());
        }
        Bundle args = getArguments();

        updateTracks = true;
        // Saved state wins over arguments for newPlaylist. The analytics container is read only
        // from arguments on a fresh creation.
        if (savedInstanceState != null) {
            entitlementValidTo = savedInstanceState.getLong("key_entitlement_validto", -1);
            newPlaylist = savedInstanceState.getBoolean("key_start_new_playlist", true);
        } else {
            if (args != null) {
                newPlaylist = args.getBoolean("key_start_new_playlist", true);
                analyticsContainer = (Container) args.getSerializable("container");
            }
        }
        // CastContext can fail to initialize; castContext then stays null and initPlayer always
        // takes the local path.
        try {
            castContext = CastContext.getSharedInstance(requireContext());
        } catch (Exception e) {
            // ignore
        }
        // While casting, no local delayed seek is kept. Otherwise the saved play position in
        // milliseconds is restored; a missing key yields 0.
        if (CastConnectionManager.getInstance().isCastConnected()) {
            position.resetDelayedPlayPosition();
        } else if (savedInstanceState != null) {
            position.setDelayedPlayPosition(savedInstanceState.getInt("key_play_position"));
        }
        if(args != null && args.getBoolean("skip_bookmark_check", false)) {
            checkBookmark = false;
        }

        mPlayerViewContainer = mainLayout.findViewById(R.id.player_view_container);
        // The audio manager and focus handler used by the volume and focus methods below are
        // created only when content exists.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioFocusHandler = new AudioFocusHandler(requireContext());

        return mainLayout;
    }

    private void setCurrentPlayable() {
        // Pulls the new current item from the content and clears the shared position, including
        // any pending delayed seek.
        currentPlayable = content.getCurrentPlayable();
        position.setCurrentTime(0);
        position.setTotalTime(0);
        position.resetDelayedPlayPosition();
    }

    @Override
    public void togglePause() {
        // Pauses only while playing with a controller present; every other case goes to
        // resumePlayer, which also handles restarting a stopped player.
        if (playerStateIsPlaying(mState) && mPlayerControl != null) {
            pausePlayer(PauseReason.User);
        } else {
            resumePlayer();
        }
    }

    @Override
    public void switchChannel(int offset) {
        // Only live content can switch channels; an empty channel list or a current channel
        // missing from it leaves the player unchanged.
        if (!PlayerUtility.isLiveTvContent(currentPlayable)) {
            return;
        }
        List<Channel> channels = LiveEPGDataManager.getInstance().getPlayableChannels();
        if (Utility.isEmpty(channels)) {
            return;
        }
        int index = Channel.getListIndex(((LiveStream) currentPlayable).getChannelId(), channels);
        if (index == -1) {
            return;
        }
        long position = mPlayerControl != null ? mPlayerControl.getPosition() : 0;
        long duration = mPlayerControl != null ? mPlayerControl.getDuration() : 0;
        PrivirelAnalytics.INSTANCE.getPlayback().logVideoChangeChannel(
                "player-view",
                AnalyticsHelpers.createPrivirelContainer(analyticsContainer),
                (int) position,
                (int) duration,
                PlayerHelper.getPlaybackPercentage(position, duration),
                AnalyticsHelpers.getPlayableContentSource(currentPlayable),
                currentPlayable.getContentName(),
                null,
                AnalyticsHelpers.getAnalyticsPlaybackLabel(currentPlayable),
                AnalyticsHelpers.createPrivirelContent(currentPlayable),
                "gesture"
        );
        // wrap around the ends of the channel list
        PlayerHelper.openLiveStreamPlayer(channels.get((index + offset + channels.size()) % channels.size()), getContext());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAudioFocusChanged(AudioFocusChangedEvent event) {
        Utility.Log.d(TAG, "onAudioFocusChanged " + event.audioFocusState);
        // Controllers that report no audio-focus dependency ignore all focus changes.
        if (mPlayerControl == null || !mPlayerControl.isAffectedByAudioFocus()) {
            return;
        }

        switch (event.audioFocusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Focus gain resumes only a pause caused by a transient loss, then undoes any
                // ducking.
                if (!playerStateIsPlaying(mPlayerControl.getPlayerState())
                    && pauseReason == PauseReason.AudioFocusTransientLoss) {
                    resumePlayer();
                }
                if (mPlayerControl != null) {
                    mPlayerControl.restoreVolume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss records its own reason, so a later gain does not resume.
                pausePlayer(PauseReason.AudioFocusLoss);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayer(PauseReason.AudioFocusTransientLoss);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers volume without pausing; the next AUDIOFOCUS_GAIN restores it.
                mPlayerControl.duckVolume();
                break;
            default:
                // ignore
        }
    }

    private void requestAudioFocus() {
        // Focus is requested only for a controller that is affected by it.
        if (audioFocusHandler != null && mPlayerControl != null && mPlayerControl.isAffectedByAudioFocus()) {
            audioFocusHandler.requestFocus();
        }
    }

    private void releaseAudioFocus() {
        if (audioFocusHandler != null) {
            audioFocusHandler.releaseFocus();
        }
    }

    @Override
    public void playerClosed() {
        Utility.Log.d(TAG, "playerClosed " + mPlayerControl);
        // A background service would keep playing after the activity finishes, so it is stopped
        // explicitly before finishing.
        if (mPlayerControl instanceof PlayerServiceControl) {
            Utility.Log.d(TAG, "playerClosed stopping PlayerService " + mPlayerControl.getPosition());
            ((PlayerServiceControl) mPlayerControl).stopPlayerService();
        }
        mListener.finished();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utility.Log.d(TAG, "onPause " + currentPlayable + " " + position.getCurrentTimeSeconds() + " " + totalWithoutEndMargin() + " " + this.getContext());
        // Writes the bookmark in milliseconds against the total minus the end margin. For example,
        // 600 s of 3480 s stores 600000 against 3480000. Nothing is stored at position 0 or with a
        // zero total.
        if (currentPlayable != null && position.getCurrentTimeSeconds() > 0 && totalWithoutEndMargin() > 0) {
            PlayerUtility.setBookmark(currentPlayable, position.getCurrentTimeSeconds() * 1000, this.totalWithoutEndMargin() * 1000, this.getContext());
        }
    }

    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState) {
        Utility.Log.d(TAG, "onSaveInstanceState");
        // Only on-demand content played in the foreground keeps a resume position. It is stored
        // both as the pending delayed seek and in the bundle, in milliseconds.
        if (position.getCurrentTimeSeconds() > 0 && !PlayerUtility.isLiveTvContent(currentPlayable) && !PlayerUtility.playerServiceRunning(
                getActivity())) {
            position.setDelayedPlayPosition(position.getCurrentTimeSeconds() * 1000);
            savedInstanceState.putInt("key_play_position", position.getDelayedPlayPosition());
        }
        // Always saved, so recreation keeps the Cast restart choice and the entitlement expiry.
        savedInstanceState.putBoolean("key_start_new_playlist", newPlaylist);
        savedInstanceState.putLong("key_entitlement_validto", entitlementValidTo); // set entitlement
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onTimersChangedEvent(TimersChangedEvent event) {
        // Timer changes alter the live program info, so the live view is refreshed; other content
        // ignores them.
        if (PlayerUtility.isLiveTvContent(currentPlayable)) {
            updateLiveInfo();
        }
    }


    @SuppressWarnings("unused")
    @Subscribe
    public void onTimerChangedEvent(TimerChangedEvent event) {
        // Same refresh as onTimersChangedEvent for a single timer change.
        if (PlayerUtility.isLiveTvContent(currentPlayable)) {
            updateLiveInfo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Utility.Log.d(TAG, "onStart ");
        // EventBus and the noisy receiver are registered before the empty-content exit, so
        // onStop's unregister calls always have a matching registration.
        EventBus.getDefault().register(this);
        requireContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        if (currentPlayable == null) {
            // if we end up here there is nothing to play so exit player
            // also see private void setCurrentPlayable()
            mListener.finished();
            return;
        }

        // Starts the 500 ms polling loop.
        mainLayout.postDelayed(updateUI, 500);
        LiveEPGDataManager.getInstance().registerListener(this);

        CurrentPlayContent content = PrivirelApplication.getInstance().getPlayContent();
        // A position left over from a Cast disconnect is consumed once, as a delayed seek in
        // milliseconds, and cleared from the shared content.
        if (content.getDisconnectedPosition() != 0) {
            position.setDelayedPlayPosition((int) content.getDisconnectedPosition());
            content.setDisconnectedPosition(0);
        }
        CastConnectionManager manager = CastConnectionManager.getInstance();
        manager.addSessionListener(this);
        manager.addContentListener(this);
        // Cast listeners are added before initPlayer so session and content callbacks during setup
        // reach this fragment.
        initializeWidevineInfo();
        resumedTime = System.currentTimeMillis();
        // start immediately unless was previously paused
        initPlayer(previousState == null || previousState != PlayerControlInterface.PlayerState.PAUSED);
        previousState = null;

        // force new play start to be at ready state to start, no previous state
        mState = PlayerControlInterface.PlayerState.STOPPED;
        LiveEPGDataManager.getInstance().refreshIfNeeded();
    }

    private WidevineInfo widevineInfo;
    private boolean widevineInfoInitialized;

    /**
     * DRM information is fetched and logged once per fragment instance.
     */
    private void initializeWidevineInfo() {
        if (!widevineInfoInitialized) {
            widevineInfo = WidevineUtil.getWidevineInfo();
            Utility.Log.d(TAG, "%s", widevineInfo);
            widevineInfoInitialized = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.Log.d(TAG, "onResume");
        PrivirelAnalytics.INSTANCE.logScreenView("player-view");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.Log.d(TAG, "onStop ");
        // The background service is unbound first, and later closePlayer closes that controller.
        if (mPlayerControl instanceof PlayerServiceControl) {
            ((PlayerServiceControl) mPlayerControl).unbindPlayerService(getActivity());
        }
        EventBus.getDefault().unregister(this);
        requireContext().unregisterReceiver(noisyReceiver);

        // The state is kept so the next onStart restores paused or playing.
        previousState = mState;

        if (currentPlayable != null && position.getCurrentTimeSeconds() > 0 && !PlayerUtility.isLiveTvContent(currentPlayable) && !PlayerUtility
                .playerServiceRunning(getActivity())) {
            // set this position for continuing play in chromecast
            position.setDelayedPlayPosition(position.getCurrentTimeSeconds() * 1000);
        }
        // Both runnables are removed before the controller closes, so no tick runs against a null
        // or closed controller.
        mainLayout.removeCallbacks(updateUI);
        mainLayout.removeCallbacks(updateTrackLists);
        LiveEPGDataManager.getInstance().unregisterListener(this);

        CastConnectionManager manager = CastConnectionManager.getInstance();
        manager.removeContentListener(this);
        manager.removeSessionListener(this);
        closePlayer();
        // Watch data is saved only if playback was ever started, using milliseconds since
        // resumedTime and the current and trimmed total seconds.
        if (resumedTime != -1 && currentPlayable != null) {
            long timeSpentInPlayer = getTimeSpentInPlayer();
            PlayerUtility.saveWatched(currentPlayable, timeSpentInPlayer, position.getCurrentTimeSeconds(), this.totalWithoutEndMargin(), mContext);
        }

        if(vodDetailDisposable != null) {
            vodDetailDisposable.dispose();
        }
        // clear disposes pending next-video work but keeps the container usable for later starts.
        moveToNextVideoDisposable.clear();
    }

    @Override
    public void onError(PlayerError error, String errDetail) {
        // A DRM reattempt is handled internally: it re-arms the bookmark check so the retried
        // stream seeks again, and it is not reported to the host.
        if (error == PlayerError.DRM_PLAYBACK_ERROR_REATTEMPT) {
            checkBookmark = true;
        } else {
            mListener.onError(error, errDetail);
        }
    }

    @Override
    public void onPlayerInitialized() {
        Utility.Log.d(TAG, "onPlayerInitialized");
        // Without a video model there is nothing to entitle, so initialization never completes.
        if (videoModel == null) {
            return;
        }
        // Entitlement success stores its expiry for the updateUI check before completing
        // initialization; failure goes through onError.
        videoModel.entitleVideo(new VideoModel.EntitlementListener() {
            @Override
            public void onVideoEntitlementSuccess(long validTo) {
                entitlementValidTo = validTo;
                completeInitialization();
            }

            @Override
            public void onVideoEntitlementFailure(PlayerError playerError) {
                PlayerFragment.this.onError(playerError, null);
            }
        });

    }

    @Override
    public void onPlayerConnected() {
        Utility.Log.d(TAG, "onPlayerConnected "+ mPlayerControl.getPlayerState());
        // Only the service-backed controller waits for this callback to finish creation. It starts
        // immediately unless the service's player is already paused.
        if (mPlayerControl instanceof PlayerServiceControl) {
            completePlayerCreation(mPlayerControl.getPlayerState() != PlayerControlInterface.PlayerState.PAUSED);
        }
    }

    @Override
    public void onBitrateChanged(int bitrate) {
        Utility.Log.d(TAG, "Bitrate changed to: %d", bitrate);
        // Debug info is updated only while both the view and a controller exist.
        if (playerViewFragment != null && mPlayerControl != null) {
            playerViewFragment.updateDebugInfo(bitrate, mPlayerControl.getPlayerType(), mPlayerControl.getBufferedSec());
        }
    }

    @Override
    public void onPlaybackFinished() {
        // The local TAG shadows the class constant, so the class TAG is named explicitly for
        // logging.
        final String TAG = "onPlaybackFinished";
        Utility.Log.d(PlayerFragment.TAG, TAG);

        // if playback ended within 3 seconds of starting, rewind
        // to the beginning instead of moving to the next video
        long timeSpentInPlayer = getTimeSpentInPlayer();

        // The 3-second window is measured from resumedTime, which is reset on player creation and
        // in onStart.
        if (timeSpentInPlayer < 3000) {
            setPosition(0);
        } else {
            // At the end of the playlist a background service is stopped before finishing.
            // Otherwise the next item is loaded, and the player finishes when none can be played.
            if (content.isEndOfPlaylist()) {
                if (mPlayerControl instanceof PlayerServiceControl) {
                    Utility.Log.d(PlayerFragment.TAG, TAG + " stopping PlayerService ");
                    ((PlayerServiceControl) mPlayerControl).stopPlayerService();
                }
                mListener.finished();
            } else {
                Disposable moveToNextVideoDisposable =
                        moveToNextVideo().subscribe(moveResult -> {
                            if (!moveResult) {
                                mListener.finished();
                            }
                        }, throwable -> {
                            // Load errors are only logged; the player stays on the finished item.
                            Utility.Log.e(PlayerFragment.TAG, "Can not move to next video", throwable);
                        });
                // Kept in the composite so onStop can dispose it if it is still pending.
                this.moveToNextVideoDisposable.add(moveToNextVideoDisposable);
            }
        }
    }

    @Override
    public void onDataChanged(List<Channel> channels, TimeRange timeRange, List<ChannelProgramList> all) {
        // Only a resumed live player with a controller reacts: it refreshes the live info and
        // tells the controller the stream's content changed.
        if (PlayerUtility.isLiveTvContent(currentPlayable) && isResumed() && mPlayerControl != null) {
            updateLiveInfo();
            mPlayerControl.midStreamContentChange();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.Log.d(TAG, "onConfigurationChanged");

        if (playerViewFragment != null) {
            // Rebuilds the view fragment for the new orientation and keeps its UI mode and control
            // visibility. The replacement attaches through onAttachFragment, which rewires
            // controller, position and volume handling to the new instance.
            boolean loadControls = playerViewFragment.getControlsState() == PlayerViewFragment.ControlsState.VISIBLE;
            playerViewFragment = PlayerViewFragment.newInstance(playerViewFragment.getCurrentUiMode(),
                                                                loadControls ? View.VISIBLE : View.INVISIBLE, newConfig.orientation);
            getChildFragmentManager().beginTransaction().replace(R.id.ui_area, playerViewFragment).commit();
        }
    }
    private void prepareChromecastUi(Playable playable) {
        // The local video container is hidden while casting; castDisconnected makes it visible
        // again.
        playerViewFragment.prepareChromecastUi(playable);
        mPlayerViewContainer.setVisibility(View.INVISIBLE);
    }
}
