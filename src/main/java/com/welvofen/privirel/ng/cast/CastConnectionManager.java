/*
 * Tracks the Google Cast session lifecycle and relays session, playback, metadata and volume
 * changes to the app's registered listeners. A lazily created singleton registers with the Cast
 * session manager only while at least one session listener exists. Session callbacks store the
 * latest CastSession; on start or resume it attaches itself to the remote media client and adds a
 * volume listener, with a flag that stops it attaching twice. When the receiver's current item is
 * not in the app's play content, the item's id and type are resolved through the REST, channel or
 * watchable APIs into a one-item playlist, and listeners are then told the metadata changed. A
 * start timestamp times playback for start and end events and for the bookmark and watch time
 * saved when the session ends, and a LogoutEvent closes the session.
 */
package com.welvofen.privirel.ng.cast;

import android.annotation.SuppressLint;
import android.content.Context;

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
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import io.reactivex.android.schedulers.AndroidSchedulers;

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

public class CastConnectionManager
        implements SessionManagerListener<CastSession>, RemoteMediaClient.Listener
{
    private final static String TAG = "CastConnectionManager";

    /**
     * Built once by getInstance from the object returned by PrivirelApplication.getInstance(), and
     * then kept in this static field for good.
     */
    @SuppressLint("StaticFieldLeak")
    private static CastConnectionManager instance;

    private final Context context;

    /**
     * The size of this set decides whether this object is registered with the session manager. The
     * first add registers it and removing the last one unregisters it. Because it is a HashSet,
     * adding the same listener twice keeps one entry.
     */
    private final Set<ChromecastListener.SessionStatus> sessionListeners = new HashSet<>();
    /**
     * Told about status, metadata and queue-finished events, but only while this object is
     * attached to a remote media client.
     */
    private final Set<ChromecastListener.ContentStatus> contentListeners = new HashSet<>();
    /**
     * Told by volumeListener, which is only attached to the session while listening is true.
     */
    private final Set<ChromecastListener.Volume> volumeListeners = new HashSet<>();

    /**
     * Every session callback overwrites this, including start-failed, suspended and ended. A
     * non-null value therefore does not mean connected; isCastConnected checks that.
     */
    private CastSession session = null;
    /**
     * Stops connected from adding this object and volumeListener a second time when start or
     * resume runs again. onSessionEnding and onSessionEnded set it back to false.
     */
    private boolean listening = false;
    /**
     * Wall-clock milliseconds when PLAYING was first seen, or -1 when no playback is being timed.
     * saveWatched only writes when it is greater than zero.
     */
    private long castStartTimestamp = -1;

    private enum ListenerStatusOperation
    {
        StatusUpdate,
        MetadataUpdate,
        FinishedQueue
    }

    private enum ListenerSessionOperation
    {
        Connected,
        Reconnected,
        Disconnected
    }

    private CastConnectionManager(Context context)
    {
        this.context = context;
        // This registration lets onLogout receive LogoutEvent for as long as the singleton lives.
        EventBus.getDefault().register(this);
    }

    public static CastConnectionManager getInstance()
    {
        // Created on first use and never replaced afterwards.
        if (instance == null)
        {
            instance = new CastConnectionManager(PrivirelApplication.getInstance());
        }
        return instance;
    }

    public boolean isGoogleApiSupported()
    {
        return Utility.hasPlayServices();
    }

    public void addSessionListener(ChromecastListener.SessionStatus listener)
    {
        try
        {
            // Start listening to the session manager when the first listener is added
            if(sessionListeners.size() == 0)
            {
                SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
                Utility.Log.v(TAG, "addSessionListener: start session listening");
                sessionManager.addSessionManagerListener(this, CastSession.class);
            }
            sessionListeners.add(listener);
        }
        catch (Exception e)
        {
            Utility.Log.d(TAG, "Error adding cast session listener", e);
        }
    }

    public void removeSessionListener(ChromecastListener.SessionStatus listener)
    {
        try
        {
            // The unregister below runs after any remove that leaves the set empty, even when the
            // listener was not in it.
            sessionListeners.remove(listener);

            // Remove session listener if no active listeners
            if(sessionListeners.size() == 0)
            {
                SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
                Utility.Log.v(TAG, "removeSessionListener: stop session listening");
                sessionManager.removeSessionManagerListener(this, CastSession.class);
            }
        }
        catch (Exception e)
        {
            Utility.Log.d(TAG, "Error removing cast session listener", e);
        }
    }

    public void addContentListener(ChromecastListener.ContentStatus listener)
    {
        contentListeners.add(listener);
    }

    public void removeContentListener(ChromecastListener.ContentStatus listener)
    {
        contentListeners.remove(listener);
    }

    public void addVolumeListener(ChromecastListener.Volume listener)
    {
        volumeListeners.add(listener);
    }

    public void removeVolumeListener(ChromecastListener.Volume listener)
    {
        volumeListeners.remove(listener);
    }

    /**
     * Maps each operation to a callback: Connected calls readyToCast(false), Reconnected calls
     * readyToCast(true), Disconnected calls castDisconnected.
     */
    private void notifyConnection(final ListenerSessionOperation operation)
    {
        for (ChromecastListener.SessionStatus listener : sessionListeners)
        {
            if(operation == ListenerSessionOperation.Connected)
            {
                listener.readyToCast(false);
            }
            else if(operation == ListenerSessionOperation.Reconnected)
            {
                listener.readyToCast(true);
            }
            else if(operation == ListenerSessionOperation.Disconnected)
            {
                listener.castDisconnected();
            }
        }
    }

    private void notifyStatus(ListenerStatusOperation operation)
    {
        // Read once before the loop and only for MetadataUpdate. It stays null when no playable is
        // current, and listeners then receive null.
        String contentId = null;

        if (operation == ListenerStatusOperation.MetadataUpdate) {
            CurrentPlayContent currentContent = PrivirelApplication.getInstance().getPlayContent();
            if (currentContent != null && currentContent.getCurrentPlayable() != null) {
                contentId = currentContent.getCurrentPlayable().getContentId();
            }
        }

        for (ChromecastListener.ContentStatus listener : contentListeners)
        {
            if(operation == ListenerStatusOperation.StatusUpdate)
            {
                listener.castStatusUpdated();
            }
            else if(operation == ListenerStatusOperation.MetadataUpdate)
            {
                listener.castContentChanged(contentId);
            }
            else if(operation == ListenerStatusOperation.FinishedQueue)
            {
                listener.castFinished();
            }
        }
    }

    public CastSession getCurrentCastSession()
    {
        return session;
    }

    public boolean isCastConnected()
    {
        return session != null && session.isConnected();
    }

    private void connected(boolean reconnected)
    {
        Utility.Log.v(TAG, "connected: called, reconnected: %b", reconnected);
        // Listeners are only attached when a remote media client exists. The notification below is
        // sent either way, so listeners can get readyToCast while no client is attached.
        if(session != null && session.getRemoteMediaClient() != null && !listening)
        {
            Utility.Log.v(TAG, "connected: add listeners");
            session.getRemoteMediaClient().addListener(this);
            session.addCastListener(volumeListener);
            listening = true;
        }
        notifyConnection(reconnected ? ListenerSessionOperation.Reconnected : ListenerSessionOperation.Connected);
    }

    /**
     * Called when the receiver's current item is not found in the local play content. It
     * dispatches on the type string in the media info. Each failure branch still sends
     * MetadataUpdate with whatever content is current. If there is no session or client, nothing
     * is sent.
     */
    private void setCurrentContent()
    {
        Utility.Log.v(TAG, "setCurrentContent: called");
        if(session != null && session.getRemoteMediaClient() != null)
        {
            MediaQueueItem item = session.getRemoteMediaClient().getCurrentItem();
            if(item != null)
            {
                String id = CastUtils.getMediaInfoContentId(item.getMedia());
                String type = CastUtils.getMediaInfoContentType(item.getMedia());

                Utility.Log.v(TAG, "setCurrentContent: id: %s, type: %s", id, type);
                if(id != null && type != null)
                {
                    // The type is compared as a literal string; any value not matched here goes to
                    // the unknown-type branch.
                    if("live".equals(type))
                    {
                        setLiveContent(id);
                    }
                    else if("recording".equals(type))
                    {
                        setRecordingContent(id);
                    }
                    else if("watchable".equals(type))
                    {
                        setWatchableContent(id);
                    }
                    else if("catchUp".equals(type))
                    {
                        setCatchupContent(id);
                    }
                    else
                    {
                        Utility.Log.e(TAG, "setCurrentContent: unknown type: %s", type);
                        notifyStatus(ListenerStatusOperation.MetadataUpdate); // Notify at least the empty metadata
                    }

                }
                else
                {
                    Utility.Log.e(TAG, "setCurrentContent: missing identifiers");
                    notifyStatus(ListenerStatusOperation.MetadataUpdate); // Notify at least the empty metadata
                }
            }
            else
            {
                Utility.Log.e(TAG, "setCurrentContent: no current content");
                notifyStatus(ListenerStatusOperation.MetadataUpdate); // Notify at least the empty metadata
            }
        }
    }

    private void setCatchupContent(String id)
    {
        try
        {
            // A non-numeric id throws here and is swallowed below, so no MetadataUpdate is sent
            // for it.
            final long catchupId = Long.parseLong(id);
            // firstElement yields a Maybe. If no program comes back, it completes without success
            // or error, and neither callback runs, so listeners are not notified.
            PrivirelApplication.getInstance().getRestAPI().getPlayPrograms(Collections.singletonList(catchupId))
                    .compose(PlayPager::getBookmarks).flattenAsObservable(program -> program).firstElement()
                    .subscribe(this::createContentItem, (throwable) -> {
                        Utility.Log.e(TAG, "setCurrentContent: failed to get program details");
                        notifyStatus(ListenerStatusOperation.MetadataUpdate); // Notify at least the empty metadata
                    });
        }
        catch (Exception ignored) {}
    }

    private void setLiveContent(final String id)
    {
        try
        {
            final int channelId = Integer.parseInt(id);
            final ChannelManager channelManager = PrivirelApplication.getInstance().getChannelManager();
            // A non-null return counts as channel data already being available, and that case is
            // handled right after the call. Otherwise the listener builds the item once
            // onChannelListAvailable fires.
            boolean availableNow = channelManager.getChannelData(channelId, new ChannelManager.ChannelListListener()
            {
                @Override
                public void onChannelListAvailable()
                {
                    // The second lookup passes a null listener because the channel list is known
                    // to be loaded when this callback runs.
                    createContentItem(new LiveStream(channelManager.getChannelData(channelId, null)));
                }

                @Override
                public void onChannelListError()
                {
                    Utility.Log.e(TAG, "setCurrentContent: failed to get channel info");
                    notifyStatus(ListenerStatusOperation.MetadataUpdate); // Notify at least the empty metadata
                }
            }) != null;

            if(availableNow)
            {
                createContentItem(new LiveStream(channelManager.getChannelData(channelId, null)));
            }
        }
        catch (Exception ignored) {}
    }

    private void setRecordingContent(final String id)
    {
        try
        {
            // As with catch-up ids, a parse failure is swallowed silently and sends no
            // notification.
            final long recordingId = Long.parseLong(id);
            PrivirelApplication.getInstance().getRestAPI().getRecording(recordingId)
                    .subscribe(this::createContentItem, (throwable) -> {
                        Utility.Log.e(TAG, "setCurrentContent: failed to get recording details");
                        notifyStatus(ListenerStatusOperation.MetadataUpdate); // Notify at least the empty metadata
                    });
        }
        catch (Exception ignored) {}
    }

    private void setWatchableContent(final String id)
    {
        final String watchableId = id;
        // The id is passed as a string, unparsed. observeOn moves the result to the Android main
        // thread before createContentItem runs.
        PrivirelApplication.getInstance().getWatchableApi().getTitle(watchableId)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::createContentItem, (throwable) -> {
            Utility.Log.e(TAG, "setCurrentContent: failed to get watchable");
            notifyStatus(ListenerStatusOperation.MetadataUpdate); // Notify at least the empty metadata
        });
    }

    /**
     * Replaces the app's play content with a playlist holding just this playable. A null item
     * leaves the current content alone, but MetadataUpdate is still sent.
     */
    private void createContentItem(Playable item)
    {
        if(item != null)
        {
            List<Playable> playables = new ArrayList<>();
            playables.add(item);
            Playlist playlist = new Playlist(playables);
            PrivirelApplication.getInstance().setPlayContent(new CurrentPlayContent(playlist));
        }
        notifyStatus(ListenerStatusOperation.MetadataUpdate);
    }

    public void refreshConnectionStatus()
    {
        Utility.Log.v(TAG, "refreshConnectionStatus: called");
        // Needs both a connected session and a remote media client. This path always reports
        // Connected, which is readyToCast(false), and never Reconnected.
        if(isCastConnected() && session.getRemoteMediaClient() != null)
        {
            Utility.Log.v(TAG, "refreshConnectionStatus: connected");
            notifyConnection(ListenerSessionOperation.Connected);
        }
        else
        {
            Utility.Log.v(TAG, "refreshConnectionStatus: disconnected");
            notifyConnection(ListenerSessionOperation.Disconnected);
        }
    }

    /**
     * Writes only while playback is being timed and the receiver's current item has the same
     * content id as the local playable, so progress is not stored against other content. For
     * example, position 125000 and length 3600000 give a bookmark of 125000/3600000, and watch
     * time of now minus the start, 125 s of 3600 s. The cast to int happens before dividing by
     * 1000.
     */
    private void saveWatched(RemoteMediaClient rmc, long position, long length)
    {
        Playable item = null;
        if(PrivirelApplication.getInstance().getPlayContent() != null)
        {
            item = PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable();
        }

        if(item != null && rmc != null && castStartTimestamp > 0)
        {
            MediaQueueItem queueItem = rmc.getCurrentItem();
            if(queueItem != null && item.getContentId().equals(CastUtils.getMediaInfoContentId(queueItem.getMedia())))
            {
                PlayerUtility.setBookmark(item, (int) position, (int) length, context);
                PlayerUtility.saveWatched(item, System.currentTimeMillis() - castStartTimestamp, (int) position / 1000, (int) rmc.getStreamDuration() / 1000, context);
            }
        }
    }

    @Override
    public void onSessionStarting(CastSession session)
    {
        Utility.Log.v(TAG, "onSessionStarting: called");
        // Start, start-failed, resuming, resume-failed and suspended only record the session;
        // listeners are told only on start, resume and end.
        this.session = session;
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId)
    {
        Utility.Log.v(TAG, "onSessionStarted: called");
        this.session = session;
        connected(false);
    }

    @Override
    public void onSessionStartFailed(CastSession session, int errorCode)
    {
        Utility.Log.v(TAG, "onSessionStartFailed: called");
        this.session = session;
    }

    @Override
    public void onSessionEnding(CastSession session)
    {
        Utility.Log.v(TAG, "onSessionEnding: called");
        this.session = session;
        // This work has to happen here, while the remote media client can still be reached.
        // Position and duration are read once and shared by the end event and saveWatched.
        // castEndedEvent is sent whenever a playable is current, even if playback was never timed.
        // castStartTimestamp is not reset here; onSessionEnded resets it.
        if(session != null && session.getRemoteMediaClient() != null)
        {
            Playable item = null;
            if(PrivirelApplication.getInstance().getPlayContent() != null)
            {
                item = PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable();
            }

            long position = session.getRemoteMediaClient().getApproximateStreamPosition();
            long duration = session.getRemoteMediaClient().getStreamDuration();

            if(item != null)
            {
                CastUtils.castEndedEvent(item, position, duration);
            }
            saveWatched(session.getRemoteMediaClient(), position, duration);

            session.getRemoteMediaClient().removeListener(this);
            session.removeCastListener(volumeListener);
            listening = false;
        }
    }

    @Override
    public void onSessionEnded(CastSession session, int error)
    {
        Utility.Log.v(TAG, "onSessionEnded: called");
        this.session = session;
        // Resetting to -1 lets the next session's first PLAYING status start a new timing.
        castStartTimestamp = -1;
        // Normally already false from onSessionEnding. If not, only the flag is cleared, because
        // the client it was attached to is gone.
        if(listening)
        {
            Utility.Log.d(TAG, "onSessionEnded: listening for RMC that no longer exists");
            listening = false;
        }
        notifyConnection(ListenerSessionOperation.Disconnected);
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId)
    {
        Utility.Log.v(TAG, "onSessionResuming: called");
        this.session = session;
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended)
    {
        Utility.Log.v(TAG, "onSessionResumed: called");
        this.session = session;
        connected(true);
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int errorCode)
    {
        Utility.Log.v(TAG, "onSessionResumeFailed: called");
        this.session = session;
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason)
    {
        Utility.Log.v(TAG, "onSessionSuspended: called");
        this.session = session;
    }

    @Override
    public void onStatusUpdated()
    {
        Utility.Log.v(TAG, "onStatusUpdated: called");

        // Listeners are notified before the playback-state tracking below.
        notifyStatus(ListenerStatusOperation.StatusUpdate);

        RemoteMediaClient rmc = session.getRemoteMediaClient();
        if(rmc != null)
        {
            int playerState = rmc.getPlayerState();
            Playable item = null;
            if(PrivirelApplication.getInstance().getPlayContent() != null)
            {
                item = PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable();
            }

            // Two transitions matter. With no timing running, PLAYING starts the timer and sends
            // the start event. With timing running, IDLE sends the end event and stops the timer.
            // Paused or buffering states change nothing, so time spent paused counts toward watch
            // time.
            if(castStartTimestamp == -1 && playerState == MediaStatus.PLAYER_STATE_PLAYING && item != null)
            {
                Utility.Log.v(TAG, "onStatusUpdated: playback started: %s", item.getContentName());
                castStartTimestamp = System.currentTimeMillis();
                CastUtils.castStartedEvent(item);
            }
            else if(castStartTimestamp != -1 && playerState == MediaStatus.PLAYER_STATE_IDLE && item != null)
            {
                Utility.Log.v(TAG, "onStatusUpdated: playback ended: %s", item.getContentName());
                CastUtils.castEndedEvent(item, session.getRemoteMediaClient().getApproximateStreamPosition(), session.getRemoteMediaClient().getStreamDuration());
                castStartTimestamp = -1;
            }
        }
    }

    @Override
    public void onMetadataUpdated()
    {
        Utility.Log.v(TAG, "onMetadataUpdated: called");

        String id = null;
        // The id stays null when there is no session, client or current item, and that null is
        // still passed to setCurrentPlayable.
        if(session != null && session.getRemoteMediaClient() != null && session.getRemoteMediaClient().getCurrentItem() != null)
        {
            MediaQueueItem item = session.getRemoteMediaClient().getCurrentItem();
            id = CastUtils.getMediaInfoContentId(item.getMedia());
        }

        Playable item = null;
        if(PrivirelApplication.getInstance().getPlayContent() != null)
        {
            item = PrivirelApplication.getInstance().getPlayContent().setCurrentPlayable(id);
        }
        // When no local playable could be selected for the receiver's item, the content is fetched
        // through setCurrentContent, which sends MetadataUpdate itself, often later.
        if(item == null)
        {
            setCurrentContent();
        }
        else
        {
            notifyStatus(ListenerStatusOperation.MetadataUpdate);
        }
    }

    @Override
    public void onQueueStatusUpdated()
    {
        Utility.Log.v(TAG, "onQueueStatusUpdated: called");

        RemoteMediaClient rmc = session != null ? session.getRemoteMediaClient() : null;

        // Treated as finished only when there is neither a current nor a loading item and the idle
        // reason is FINISHED.
        if(rmc != null && rmc.getCurrentItem() == null && rmc.getLoadingItem() == null && rmc.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
        {
            Utility.Log.v(TAG, "onQueueStatusUpdated: finished playback");

            notifyStatus(ListenerStatusOperation.FinishedQueue);
            // Cleared after the notification, so castFinished listeners still see the content that
            // just ended.
            PrivirelApplication.getInstance().setPlayContent(null);
        }
    }

    @Override
    public void onPreloadStatusUpdated()
    {
        Utility.Log.v(TAG, "onPreloadStatusUpdated: called");
    }

    @Override
    public void onSendingRemoteMediaRequest()
    {
        Utility.Log.v(TAG, "onSendingRemoteMediaRequest: called");
    }

    @Override
    public void onAdBreakStatusUpdated()
    {
        Utility.Log.v(TAG, "onAdBreakStatusUpdated: called");
    }

    /**
     * Added to the session in connected and removed in onSessionEnding.
     */
    private final Cast.Listener volumeListener = new Cast.Listener()
    {
        @Override
        public void onVolumeChanged()
        {
            if(session != null && session.isConnected())
            {
                try
                {
                    // getVolume can throw IllegalStateException; it is caught below and logged,
                    // and no listener is told.
                    double volume = session.getVolume();
                    for (ChromecastListener.Volume listener : volumeListeners)
                    {
                        listener.volumeChanged(volume);
                    }
                }
                catch (IllegalStateException e)
                {
                    Utility.Log.e(TAG, "onVolumeChanged:", e);
                }
            }
        }
    };

    @Subscribe
    public void onLogout(LogoutEvent event)
    {
        // Runs on LogoutEvent through the EventBus registration made in the constructor, and
        // closes the cast session for the stored application context.
        CastUtils.closeCastSession(context);
    }
}
