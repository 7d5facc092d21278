/*
 * Keeps one process-wide tracker of the Google Cast session and relays its events to session,
 * content and volume listeners held in three sets. Session callbacks store the session in a shared
 * field; start and resume attach this object to the remote media client and a volume listener,
 * guarded by a flag, while ending detaches them. When the receiver's metadata changes, the current
 * item is matched against the application's play content or, failing that, fetched by type and
 * installed as a one-item playlist. Status callbacks time playback from the first PLAYING state
 * and save bookmarks and watch time when playback goes idle or the session ends. Session-manager
 * listening starts only with the first session listener and stops when the last is removed.
 */
package com.welvofen.privirel.cast;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.welvofen.privirel.MobileServicesUtil;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.player.Playlist;
import com.welvofen.privirel.ui.LogoutEvent;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;

/**
 * Acts both as the session-manager listener for CastSession and as the remote media client
 * listener, so one instance sees connection and playback events.
 */
@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
public class CastConnectionManager implements SessionManagerListener<CastSession>, RemoteMediaClient.Listener {

    private static final String TAG = "CastConnectionManager";

    // Created lazily on the first getInstance call and never cleared afterwards, so the EventBus
    // registration made in the constructor happens once.
    private static CastConnectionManager instance = null;

    private final Context context;
    // Hash sets store each listener once by equals, so adding the same listener twice gives a
    // single callback, and iteration order is not the order of registration.
    private final Set<ChromecastListener.SessionStatus> sessionListeners = new HashSet<>();
    private final Set<ChromecastListener.ContentStatus> contentListeners = new HashSet<>();
    private final Set<ChromecastListener.Volume> volumeListeners = new HashSet<>();

    // Overwritten by every session callback, including the ended, failed and suspended ones, so a
    // non-null value does not mean connected; isCastConnected also checks isConnected.
    private CastSession session = null;

    // True while this object is attached to the remote media client and volume listener; it
    // prevents a second attach in connected() and is cleared in onSessionEnding and
    // onSessionEnded.
    private boolean listening = false;

    // -1 means no playback is being timed; set to the wall-clock time of the first PLAYING status,
    // and saveWatched refuses to save unless it is positive.
    private long castStartTimestamp = -1L;

    // Registering on the default EventBus is what routes LogoutEvent to onLogout.
    private CastConnectionManager(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
    }

    public static CastConnectionManager getInstance() {
        if ( instance == null ) {
            instance = new CastConnectionManager(PrivirelApplication.getInstance());
        }
        return instance;
    }

    /**
     * <p>Call when a cast session has started or resumed.</p>
     * <p>Starts listening for media content and volume changes and notifies the session
     * listeners.</p>
     */
    private void connected(boolean reconnected) {
        Utility.Log.v(TAG, "connected: called, reconnected: %b", reconnected);
        // Listeners are attached only when a remote media client exists, yet session listeners are
        // notified below either way.
        if (session != null && session.getRemoteMediaClient() != null) {
            if (!listening) {
                Utility.Log.v(TAG, "connected: add listeners");
                session.getRemoteMediaClient().addListener(this);
                session.addCastListener(volumeListener);
                listening = true;
            }
        }

        notifyConnection(reconnected ? ListenerSessionOperation.Reconnected : ListenerSessionOperation.Connected);
    }

    // Reads the volume from the session on each change; getVolume may throw IllegalStateException,
    // which is logged and stops delivery to the remaining volume listeners for that change.
    private final Cast.Listener volumeListener = new Cast.Listener() {
        @Override
        public void onVolumeChanged() {
            if (session != null && session.isConnected()) {
                try {
                    final double volume = session.getVolume();
                    for (ChromecastListener.Volume listener : volumeListeners) {
                        listener.volumeChanged(volume);
                    }
                } catch (IllegalStateException e) {
                    Utility.Log.e(TAG, "onVolumeChanged:", e);
                }
            }
        }
    };

    /**
     * Create a playable with the current content
     *
     * @param item the content
     */
    private void createContentItem(Playable item) {
        // A null item leaves the existing play content untouched, but content listeners are still
        // told about a metadata update so they can refresh from it.
        if (item != null) {
            List<Playable> items = new ArrayList<>();
            items.add(item);

            // Wraps the single playable in a new playlist, replacing any earlier playlist held by
            // the application.
            final Playlist playlist = new Playlist(items);
            PrivirelApplication.getInstance().setPlayContent(new CurrentPlayContent(playlist));
        }

        notifyStatus(ListenerStatusOperation.MetadataUpdate);
    }

    private enum ListenerSessionOperation {
        Connected,
        Reconnected,
        Disconnected
    }

    private enum ListenerStatusOperation {
        StatusUpdate,
        MetadataUpdate,
        FinishedQueue
    }

    /**
     * Notify to session connection listeners.
     *
     * @param operation operation
     */
    private void notifyConnection(ListenerSessionOperation operation) {
        // Connected calls readyToCast(false) and Reconnected calls readyToCast(true); Disconnected
        // calls castDisconnected.
        for (ChromecastListener.SessionStatus listener : sessionListeners) {
            if (operation == ListenerSessionOperation.Connected || operation == ListenerSessionOperation.Reconnected) {
                listener.readyToCast(operation == ListenerSessionOperation.Reconnected);
            } else if (operation == ListenerSessionOperation.Disconnected) {
                listener.castDisconnected();
            }
        }
    }

    /**
     * Notify the status to status listeners.
     *
     * @param operation operation
     */
    private void notifyStatus(ListenerStatusOperation operation) {
        String contentId = null;
        CurrentPlayContent currentPlayContent;
        // The content id is only looked up for MetadataUpdate and stays null when there is no play
        // content or no current playable; listeners then receive castContentChanged(null).
        if (operation == ListenerStatusOperation.MetadataUpdate && (currentPlayContent = PrivirelApplication.getInstance().getPlayContent()) != null) {
            if (currentPlayContent.getCurrentPlayable() != null) {
                contentId = currentPlayContent.getCurrentPlayable().getContentId();
            }
        }

        for (ChromecastListener.ContentStatus listener : contentListeners) {
            if (operation == ListenerStatusOperation.StatusUpdate) {
                listener.castStatusUpdated();
            } else if (operation == ListenerStatusOperation.MetadataUpdate) {
                listener.castContentChanged(contentId);
            } else if (operation == ListenerStatusOperation.FinishedQueue) {
                listener.castFinished();
            }
        }
    }

    // Saves only when there is local content, a client, a positive start timestamp, and the
    // receiver's current item carries the same content id, so progress is never written against a
    // different item.
    private void saveWatched(RemoteMediaClient client, long watchedPosition, long duration) {
        final Playable content = PrivirelApplication.getInstance().getPlayContent() != null ?
                PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable() : null;
        if (content != null && client != null && castStartTimestamp > 0) {
            MediaQueueItem currentItem = client.getCurrentItem();
            if (currentItem != null && content.getContentId().equals(CastUtils.getMediaInfoContentId(currentItem.getMedia()))) {
                // The bookmark takes position and duration as given. Watched data takes elapsed
                // wall time in ms plus position and stream duration in seconds, each cast to int
                // before dividing; a position of 125000 becomes 125.
                PlayerUtility.setBookmark(content, (int) watchedPosition, (int) duration, context);
                PlayerUtility.saveWatched(content, System.currentTimeMillis() - castStartTimestamp, (int) watchedPosition / 1000, (int) client.getStreamDuration() / 1000, context);
            }
        }
    }

    /**
     * Set the currently playing content
     */
    @SuppressLint("CheckResult")
    private void setCatchupContent(String catchupId) {
        // A non-numeric id makes parseLong throw; the catch ignores it, so no metadata
        // notification is sent in that case.
        try {
            // Fetches the program for this id, applies bookmarks, flattens the list and takes its
            // first element. An empty list completes the Maybe without calling either lambda, so
            // nothing is installed or notified.
            PrivirelApplication.getInstance().getEpgImpl().getPlayPrograms(
                    Collections.singletonList(Long.parseLong(catchupId))).compose(PlayPager::getBookmarks)
                    .flattenAsObservable(list -> list)
                    .firstElement()
                    .subscribe(program -> createContentItem((Playable) program), throwable -> {
                        Utility.Log.e(TAG, "setCurrentContent: failed to get program details");
                        notifyStatus(ListenerStatusOperation.MetadataUpdate);
                    });
        } catch (Exception ignore) {
        }
    }

    /**
     * Set the currently playing content
     */
    private void setCurrentContent() {
        Utility.Log.v(TAG, "setCurrentContent: called");
        // Without a session or remote media client, no listener is notified at all.
        if (session != null && session.getRemoteMediaClient() != null) {
            final MediaQueueItem currentItem = session.getRemoteMediaClient().getCurrentItem();

            if (currentItem != null) {
                final String contentId = CastUtils.getMediaInfoContentId(currentItem.getMedia());
                final String contentType = CastUtils.getMediaInfoContentType(currentItem.getMedia());
                Utility.Log.v(TAG, "setCurrentContent: id: %s, type: %s", contentId, contentType);

                // Each known type hands off to a fetcher and returns, because the fetcher notifies
                // when its result or error arrives; unknown types, missing ids and a missing item
                // fall through to the notification below.
                if (contentId != null && contentType != null) {
                    if ("live".equals(contentType)) {
                        setLiveContent(contentId);
                        return;
                    } else if ("recording".equals(contentType)) {
                        setRecordingContent(contentId);
                        return;
                    } else if ("watchable".equals(contentType)) {
                        setWatchableContent(contentId);
                        return;
                    } else if ("catchUp".equals(contentType)) {
                        setCatchupContent(contentId);
                        return;
                    } else {
                        Utility.Log.e(TAG, "setCurrentContent: unknown type: %s", contentType);
                    }
                } else {
                    Utility.Log.e(TAG, "setCurrentContent: missing identifiers");
                }
            } else {
                Utility.Log.e(TAG, "setCurrentContent: no current content");
            }

            notifyStatus(ListenerStatusOperation.MetadataUpdate);
        }
    }

    /**
     * Set the given live content.
     *
     * @param channelId id of the channel
     */
    private void setLiveContent(String channelId) {
        try {
            // The channel id must parse as an int; otherwise the exception is caught below and no
            // notification is sent.
            final int id = Integer.parseInt(channelId);
            final ChannelManager cm = PrivirelApplication.getInstance().getChannelManager();
            // getChannelData returns the channel if it is already available; the listener is what
            // installs the content or reports an error once the channel list loads.
            final Object channel = cm.getChannelData(id, new ChannelManager.ChannelListListener() {
                @Override
                public void onChannelListAvailable() {
                    createContentItem(new LiveStream(cm.getChannelData(id, null)));
                }

                @Override
                public void onChannelListError() {
                    Utility.Log.e(TAG, "setCurrentContent: failed to get channel info");
                    notifyStatus(ListenerStatusOperation.MetadataUpdate);
                }
            });

            if (channel != null) {
                // When the channel was returned immediately, the content is built from a second
                // getChannelData call, this time without a listener.
                createContentItem(new LiveStream(cm.getChannelData(id, null)));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Set the currently playing content
     */
    @SuppressLint("CheckResult")
    private void setRecordingContent(String recordingId) {
        try {
            // The recording id must parse as a long; the subscription installs the result or
            // notifies on error, with no thread switch applied here.
            PrivirelApplication.getInstance().getRestAPI().getRecording(Long.parseLong(recordingId))
                    .subscribe(recording -> createContentItem((Playable) recording), throwable -> {
                Utility.Log.e(TAG, "setCurrentContent: failed to get recording details");
                notifyStatus(ListenerStatusOperation.MetadataUpdate);
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Set the currently playing content
     */
    @SuppressLint("CheckResult")
    private void setWatchableContent(String watchableId) {
        // No parsing is needed here since the watchable id is used as a string; results are
        // observed on the main thread before the content is installed.
        PrivirelApplication.getInstance().getWatchableApi().getTitle(watchableId)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(watchable -> createContentItem((Playable) watchable), throwable -> {
            Utility.Log.e(TAG, "setCurrentContent: failed to get watchable");
            notifyStatus(ListenerStatusOperation.MetadataUpdate);
        });
    }

    @SuppressWarnings("UnusedReturnValue")
    public CastSession getCurrentCastSession() {
        return session;
    }

    /**
     * Whether Google Cast API has library support and Google Play Services availability
     *
     * @return has support
     */
    public boolean isCastApiSupported() {
        // Returns false without touching Cast when mobile services are missing; getSharedInstance
        // throwing also yields false, and that exception is recorded in Crashlytics.
        if (!MobileServicesUtil.INSTANCE.hasMobileServices()) {
            return false;
        }
        try {
            CastContext.getSharedInstance(context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return MobileServicesUtil.INSTANCE.hasMobileServices();
    }

    public boolean isCastConnected() {
        return session != null && session.isConnected();
    }

    /**
     * Called when the remote ad break status is updated. This is usually called at least once
     * whenever a media item is loaded.
     */
    @Override
    public void onAdBreakStatusUpdated() {
        Utility.Log.v(TAG, "onAdBreakStatusUpdated: called");
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        // A logout closes any active cast session through CastUtils.
        CastUtils.closeCastSession(context);
    }

    /**
     * Called when the remote media metadata is updated. This is usually called at least once at
     * the beginning of remote playback on a new media item.
     */
    @Override
    public void onMetadataUpdated() {
        Utility.Log.v(TAG, "onMetadataUpdated: called");
        String id = null;
        if (session != null && session.getRemoteMediaClient() != null) {
            if (session.getRemoteMediaClient().getCurrentItem() != null) {
                id = CastUtils.getMediaInfoContentId(session.getRemoteMediaClient().getCurrentItem().getMedia());
            }
        }
        // A non-null result from setCurrentPlayable for the receiver's content id is taken to mean
        // the item is already in the local playlist; a null id or missing play content leads to
        // resolving it afresh.
        Playable found = PrivirelApplication.getInstance().getPlayContent() != null ?
                PrivirelApplication.getInstance().getPlayContent().setCurrentPlayable(id) : null;
        if (found == null) {
            // previously no content, or somehow wrong content
            setCurrentContent();
        } else {
            notifyStatus(ListenerStatusOperation.MetadataUpdate);
        }
    }

    /**
     * Called when the preload status is updated.
     */
    @Override
    public void onPreloadStatusUpdated() {
        Utility.Log.v(TAG, "onPreloadStatusUpdated: called");
    }

    @Override
    public void onQueueStatusUpdated() {
        Utility.Log.v(TAG, "onQueueStatusUpdated: called");
        final RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
        // Playback counts as finished only when there is neither a current nor a loading item and
        // the idle reason is FINISHED; listeners are notified before the play content is cleared,
        // so castFinished still sees it.
        if (client != null &&
                client.getCurrentItem() == null &&
                client.getLoadingItem() == null &&
                client.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
            Utility.Log.v(TAG, "onQueueStatusUpdated: finished playback");
            notifyStatus(ListenerStatusOperation.FinishedQueue);
            PrivirelApplication.getInstance().setPlayContent(null);
        }
    }

    /**
     * Called when a request has been sent to the remote media player.
     */
    @Override
    public void onSendingRemoteMediaRequest() {
        Utility.Log.v(TAG, "onSendingRemoteMediaRequest: called");
    }

    /**
     * Session has ended fully.
     *
     * @param castSession session
     * @param error       error
     */
    @Override
    public void onSessionEnded(CastSession castSession, int error) {
        Utility.Log.v(TAG, "onSessionEnded: called");
        // Resetting the timestamp makes the next session start its timing anew; listeners are not
        // detached here, since onSessionEnding is where they are removed.
        session = castSession;
        castStartTimestamp = -1;
        if (listening) {
            Utility.Log.d(TAG, "onSessionEnded: listening for RMC that no longer exists");
            listening = false;
        }
        notifyConnection(ListenerSessionOperation.Disconnected);
    }

    /**
     * Called when the current CastSession is ending.
     * <p>
     * This method is called before the {@link CastSession} ends.
     * <p>
     * A Cast Session will end when it is stopped by the sender or if the receiver application stops.
     * Ending the CastSession also stops the current application on the receiver device.
     * <p>
     * En route to a Session ending, the CastSession may be suspended temporarily due to network or
     * connectivity issues and the sender will try to reconnect. If the sender does not reconnect
     * within the timeout period, the session ends.
     * You can use this callback to do any work before the Session ends.
     *
     * @param castSession the session
     */
    @Override
    public void onSessionEnding(CastSession castSession) {
        Utility.Log.v(TAG, "onSessionEnding: called");
        session = castSession;
        // Watched progress is saved from the last known position before the client listeners are
        // detached.
        if (session != null && session.getRemoteMediaClient() != null) {
            // update watched
            final Playable previousContent = PrivirelApplication.getInstance().getPlayContent() != null ?
                    PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable() : null;
            long time = session.getRemoteMediaClient().getApproximateStreamPosition();
            long duration = session.getRemoteMediaClient().getStreamDuration();

            saveWatched(session.getRemoteMediaClient(), time, duration);

            // Detaching stops further events from this client; clearing the flag lets connected()
            // attach again for the next session.
            session.getRemoteMediaClient().removeListener(this);
            session.removeCastListener(volumeListener);
            listening = false;
        }
    }

    /**
     * Session method is called when a session is being resumed and failed.
     *
     * @param castSession session
     * @param error       error
     */
    @Override
    public void onSessionResumeFailed(CastSession castSession, int error) {
        Utility.Log.v(TAG, "onSessionResumeFailed: called");
        // Only the session is stored here; listeners are not notified of the failure.
        session = castSession;
    }

    /**
     * Session has been resumed.
     *
     * @param castSession session
     * @param wasSuspended was suspended
     */
    @Override
    public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
        Utility.Log.v(TAG, "onSessionResumed: called");
        session = castSession;
        // A resumed session is reported to listeners as a reconnect.
        connected(true);
    }

    /**
     * Session is in the process of resuming.
     *
     * @param castSession     session
     * @param previousCastApp previous app
     */
    @Override
    public void onSessionResuming(CastSession castSession, String previousCastApp) {
        Utility.Log.v(TAG, "onSessionResuming: called");
        // Only the session is stored while resuming; connection is reported once onSessionResumed
        // arrives.
        session = castSession;
    }

    /**
     * Session method is called when a session failed to start.
     *
     * @param castSession session
     * @param error       error
     */
    @Override
    public void onSessionStartFailed(CastSession castSession, int error) {
        Utility.Log.v(TAG, "onSessionStartFailed: called");
        session = castSession;
    }

    /**
     * Session has started.
     *
     * @param castSession session
     * @param sessionId   session id
     */
    @Override
    public void onSessionStarted(CastSession castSession, String sessionId) {
        Utility.Log.v(TAG, "onSessionStarted: called");
        session = castSession;
        // A newly started session is reported to listeners as a fresh connect.
        connected(false);
    }

    /**
     * Session is starting.
     *
     * @param castSession session
     */
    @Override
    public void onSessionStarting(CastSession castSession) {
        Utility.Log.v(TAG, "onSessionStarting: called");
        session = castSession;
    }

    /**
     * Session has been suspended.
     *
     * @param castSession session
     * @param reason      reason
     */
    @Override
    public void onSessionSuspended(CastSession castSession, int reason) {
        Utility.Log.v(TAG, "onSessionSuspended: called");
        // Only the session is stored; listeners stay attached and no disconnect is reported while
        // suspended.
        session = castSession;
    }

    /**
     * Called when the status of remote playback is updated. This is usually called at the beginning
     * of playback of a media item, then periodically as the playback progresses.
     */
    @Override
    public void onStatusUpdated() {
        Utility.Log.v(TAG, "onStatusUpdated: called");
        // Content listeners get a status update on every call, before the timing logic below.
        notifyStatus(ListenerStatusOperation.StatusUpdate);

        final RemoteMediaClient client = session.getRemoteMediaClient();
        if (client != null) {
            final Playable content = (PrivirelApplication.getInstance().getPlayContent() != null) ?
                    PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable() : null;

            final int state = client.getPlayerState();
            // Timing starts on the first PLAYING state with local content, and the save happens on
            // IDLE after that; PLAYING at time 1000 then IDLE at 61000 passes 60000 ms of elapsed
            // time to saveWatched.
            if (castStartTimestamp == -1L && state == MediaStatus.PLAYER_STATE_PLAYING && content != null) {
                Utility.Log.v(TAG, "onStatusUpdated: playback started: %s", content.getContentName());
                castStartTimestamp = System.currentTimeMillis();
            } else if (castStartTimestamp != -1L && state == MediaStatus.PLAYER_STATE_IDLE && content != null) {
                Utility.Log.v(TAG, "onStatusUpdated: playback ended: %s", content.getContentName());
                long time = session.getRemoteMediaClient().getApproximateStreamPosition();
                long duration = session.getRemoteMediaClient().getStreamDuration();

                saveWatched(client, time, duration);
                castStartTimestamp = -1L;
            }
        }
    }

    /**
     * Refresh the current connection status.
     */
    public void refreshConnectionStatus() {
        Utility.Log.v(TAG, "refreshConnectionStatus: called");
        // A connected session without a remote media client is reported as disconnected.
        if (isCastConnected() && (session.getRemoteMediaClient() != null)) {
            Utility.Log.v(TAG, "refreshConnectionStatus: connected");
            notifyConnection(ListenerSessionOperation.Connected);
        } else {
            Utility.Log.v(TAG, "refreshConnectionStatus: disconnected");
            notifyConnection(ListenerSessionOperation.Disconnected);
        }
    }

    public void addContentListener(@NonNull ChromecastListener.ContentStatus listener) {
        contentListeners.add(listener);
    }

    public void removeContentListener(@NonNull ChromecastListener.ContentStatus listener) {
        contentListeners.remove(listener);
    }

    public void addSessionListener(@NonNull ChromecastListener.SessionStatus listener) {
        try {
            // The first listener registers this object with the session manager; if the Cast
            // context cannot be obtained, the exception is logged and the listener is not added.
            if (sessionListeners.size() == 0) {
                SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
                Utility.Log.v(TAG, "addSessionListener: start session listening");
                sessionManager.addSessionManagerListener(this, CastSession.class);
            }
            sessionListeners.add(listener);
        } catch (Exception e) {
            Utility.Log.d(TAG, "Error adding cast session listener", e);
        }
    }

    public void removeSessionListener(@NonNull ChromecastListener.SessionStatus listener) {
        try {
            // Once the set is empty this object is unregistered, even when the removed listener
            // was never in it.
            sessionListeners.remove(listener);
            if (sessionListeners.size() == 0) {
                SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
                Utility.Log.v(TAG, "removeSessionListener: stop session listening");
                sessionManager.removeSessionManagerListener(this, CastSession.class);
            }
        } catch (Exception e) {
            Utility.Log.d(TAG, "Error removing cast session listener", e);
        }
    }

    // Volume listeners are only called while the volume listener is attached, that is, between
    // connected() and onSessionEnding.
    public void addVolumeListener(@NonNull ChromecastListener.Volume listener) {
        volumeListeners.add(listener);
    }

    public void removeVolumeListener(@NonNull ChromecastListener.Volume listener) {
        volumeListeners.remove(listener);
    }
}
