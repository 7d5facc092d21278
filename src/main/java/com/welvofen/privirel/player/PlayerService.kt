/*
 * Runs ExoPlayer playback inside an Android service so that audio and video can go on after the
 * player screen is left. onStartCommand takes the content and VideoModel from the application
 * singleton and starts Mux analytics when allowed. initPlayer then builds a media source through
 * createFactory, which also creates the DRM session manager and callback that receive the
 * entitlement data, and prepares the single ExoPlayer made in onCreate. Bound clients get the
 * player through PlayerServiceBinder; while no client is bound, PlayerNotificationManager shows a
 * media notification that moves the service to the foreground. Player errors are sorted into
 * PlayerError values and shown by starting PlayerActivity.
 */
package com.welvofen.privirel.player

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaCodec
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.view.SurfaceView

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.model.RemoteConfig
import com.welvofen.privirel.ng.model.SettingsUtil
import com.welvofen.privirel.player.drm.DrmTodayMediaDrmCallback
import com.welvofen.privirel.player.drm.Merchant
import com.welvofen.privirel.player.drm.WidevineUtil
import com.welvofen.privirel.player.model.ListenerConnection
import com.welvofen.privirel.player.model.OfflineVideoModel
import com.welvofen.privirel.player.model.TrackModel
import com.welvofen.privirel.player.model.VideoModel
import com.welvofen.privirel.ui.MainActivity
import com.welvofen.privirel.ui.PrivirelApplication
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mux.stats.sdk.core.model.CustomerData
import com.mux.stats.sdk.core.model.CustomerPlayerData
import com.mux.stats.sdk.core.model.CustomerVideoData
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection

import privirel.model.CredentialManager
import privirel.model.Utility
import privirel.ng.data.Playable
import privirel.ng.mediamorph.data.Entitlement

class PlayerService : Service(), Player.Listener, PlayerEventSource {

    private val TAG = PlayerService::class.java.simpleName

    /**
     * Buffer limits come from remote config when the service instance is built, and are narrowed
     * from Long to Int; onCreate passes the four values, in this order, to DefaultLoadControl.
     */
    private val MIN_BUFFER_MS = RemoteConfig.getInstance().getLong("player_min_buffer_ms").toInt()
    private val MAX_BUFFER_MS = RemoteConfig.getInstance().getLong("player_max_buffer_ms").toInt()
    private val BUFFER_FOR_PLAYBACK_MS = RemoteConfig.getInstance().getLong("player_buffer_for_playback_ms").toInt()
    private val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = RemoteConfig.getInstance().getLong("player_buffer_for_playback_after_rebuffer_ms").toInt()

    /**
     * Created in onCreate and given to the DefaultTrackSelector; clean sets it back to null.
     */
    private var trackSelectionFactory: ExoTrackSelection.Factory? = null
    /**
     * Set by initPlayer before any media source is built; createFactory dereferences it with !!,
     * so it must be non-null whenever a factory is created.
     */
    private var mediaDataSourceFactory: DataSource.Factory? = null

    private var exoPlayer: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Created as a side effect of buildElisaDrmSessionManager for DRM content; initPlayer then
     * fills it with the entitlement data.
     */
    private var drmCallback: DrmTodayMediaDrmCallback? = null

    private var videoModel: VideoModel? = null
    private var currentPlayable: Playable? = null

    private var muxStats: MuxStatsExoPlayer? = null

    /**
     * Wall-clock time in milliseconds of the last initPlayer call; -1 until then.
     */
    private var resumedTime = -1L
    /**
     * A seek target in milliseconds that waits until the player reaches PLAYING; -1 means no seek
     * is pending.
     */
    private var delayedSeekPos = -1L

    private var listener: PlayerListener? = null
    private var eventListener: PlayerEventListener? = null

    /**
     * The content taken from the application in onStartCommand; its disconnectedPosition is reset
     * to 0 on each start.
     */
    private var content: CurrentPlayContent? = null

    private var playbackUrlListenerConnection: ListenerConnection? = null

    private val PLAYERNAME = "android-exoplayer-service"
    /**
     * Holds the playWhenReady value used by the last initPlayer call.
     */
    private var autoplay = false

    private val CHANNEL_ID = "privirel_player_service_channel"
    private val NOTIFICATION_ID = 1
    private var playerNotificationManager: PlayerNotificationManager? = null

    /**
     * State saved when the notification is cancelled; onStartCommand reads it to choose
     * playWhenReady and then clears it to null.
     */
    private var previousState : PlayerControlInterface.PlayerState? = null

    /**
     * Fixed at STOPPED. onNotificationCancelled stores it into previousState, so a following start
     * sees STOPPED rather than PAUSED and plays.
     */
    private val playerState = PlayerControlInterface.PlayerState.STOPPED

    /**
     * Maps the live player's flags to a PlayerState, or gives STOPPED when no player exists, for
     * example after clean.
     */
    private fun getPlayerState(): PlayerControlInterface.PlayerState {
        val exoPlayer : Player? = exoPlayer

        var state = PlayerControlInterface.PlayerState.STOPPED

        if (exoPlayer != null) {
            state = getPlayerState(exoPlayer.playWhenReady, exoPlayer.playbackState)
        }

        return state
    }

    /**
     * Lets bound clients reach the service and the player directly; the service is held through a
     * WeakReference, so getService can return null once it has been collected.
     */
    inner class PlayerServiceBinder : Binder() {
        private var service: WeakReference<PlayerService>? = WeakReference(this@PlayerService)

        val exoPlayerInstance: ExoPlayer?
            get() = exoPlayer

        fun getService(): PlayerService? = service?.get()
    }

    /**
     * Builds the data source chain for media: a DefaultDataSource over HTTP, wrapped in a
     * read-only cache over the download cache when one exists. Downloaded segments are then read
     * from disk and anything else goes to the network.
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        val httpDataSourceFactory: HttpDataSource.Factory = buildHttpDataSourceFactory()
        var cacheDataSourceFactory : DataSource.Factory = DefaultDataSource.Factory(this, httpDataSourceFactory)

        val downloadCache = PrivirelApplication.getInstance().privirelDownloadManager.downloadCache

        if (downloadCache != null) {
            val cacheDataSourceFactoryCandidate : CacheDataSource.Factory? = buildReadOnlyCacheDataSource(
                    cacheDataSourceFactory, downloadCache)

            if (cacheDataSourceFactoryCandidate != null) {
                cacheDataSourceFactory = cacheDataSourceFactoryCandidate
            }
        }
        return cacheDataSourceFactory
    }

    private fun buildDataSourceFactory(isStreaming: Boolean): DataSource.Factory {
        return buildDataSourceFactory()
    }

    /**
     * Builds a Widevine session manager with the framework MediaDrm for DRM content, or
     * DRM_UNSUPPORTED otherwise. For an item in the download manager, MODE_PLAYBACK with the
     * stored license lets decryption use the offline keys.
     */
    private fun buildElisaDrmSessionManager(): DrmSessionManager {
        val drmSessionManager: DrmSessionManager

        if (videoModel!!.isDRMRequired) {
            drmCallback = DrmTodayMediaDrmCallback(
                buildHttpDataSourceFactory(false),
            )

            val newlyBuiltDrmSessionManager = DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(drmCallback!!)

            drmSessionManager = newlyBuiltDrmSessionManager

            val privirelDownloadManager = PrivirelApplication.getInstance().privirelDownloadManager

            if (privirelDownloadManager.isAvailable(videoModel!!.playable)) {
                val downloadData = privirelDownloadManager.getDownloadData(videoModel!!.playable)

                // setMode must come before the manager is used for playback; a null license from
                // missing download data is passed through unchanged.
                newlyBuiltDrmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, downloadData?.license)
            }
        } else {
            drmSessionManager = DrmSessionManager.DRM_UNSUPPORTED
        }

        return drmSessionManager
    }

    private fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
        // All HTTP requests, including the license requests made through drmCallback, carry the
        // app's user agent string.
        return DefaultHttpDataSource.Factory()
                .setUserAgent(Utility.getUserAgentString(this))
    }

    private fun buildHttpDataSourceFactory(isStreaming: Boolean): HttpDataSource.Factory {
        return buildHttpDataSourceFactory()
    }

    /**
     * Works out the stream type from a file name and asks createFactory for the matching source.
     * With fileExt "mpd" the name is ".mpd"; with no extension the URI's last path segment is
     * used, so ".../master.m3u8" gives HLS.
     */
    private fun buildMediaSource(uri: Uri, fileExt: String?): MediaSource? {
        Utility.Log.d(TAG, "building media source from %s", uri)

        val fileExtension: String =
                if (!TextUtils.isEmpty(fileExt)) ".$fileExt" else uri.lastPathSegment!!

        val mediaSourceFactory = createFactory(Util.inferContentType(fileExtension), fileExtension)

        return mediaSourceFactory?.createMediaSource(MediaItem.fromUri(uri))
    }

    private fun buildMediaSource(videoModel: VideoModel): MediaSource? {
        // No extension is passed here, so the type always comes from the last segment of the
        // resolved content URL.
        val url: String = videoModel.resolvedContentUrl
        return buildMediaSource(url, null)
    }

    private fun buildMediaSource(url: String, fileExt: String?): MediaSource? {
        val uri: Uri = Uri.parse(url)
        return buildMediaSource(uri, fileExt)
    }

    /**
     * Reads the download cache through FileDataSource and never writes, because the write sink
     * factory is null; on a cache read error the cache is skipped and the upstream factory serves
     * the data.
     */
    private fun buildReadOnlyCacheDataSource(upstreamFactory: DataSource.Factory, cache: Cache): CacheDataSource.Factory {
        return CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setEventListener(object : CacheDataSource.EventListener {
                    override fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long) {
                        Utility.Log.d(TAG, "on cached bytes read %d %d", cacheSizeBytes, cachedBytesRead)
                    }

                    override fun onCacheIgnored(reason: Int) {
                        Utility.Log.d(TAG, "on cache ignored")
                    }
                })
    }

    /**
     * Tears down in dependency order: detach the notification, release Mux before the player it
     * watches, remove this listener before releasing the player, then drop the derived factories
     * and the URL listener connection. Called from onDestroy.
     */
    private fun clean() {
        Utility.Log.d(TAG, "clean")

        // Uses !!, so the notification manager must already exist, which onBind or onRebind
        // ensure.
        playerNotificationManager!!.setPlayer(null)

        if (muxStats != null) {
            muxStats?.release()
        }

        muxStats = null

        if (exoPlayer != null) {
            exoPlayer?.removeListener(this)
        }

        if (exoPlayer != null) {
            exoPlayer?.release()
        }

        exoPlayer = null
        trackSelector = null
        drmCallback = null

        mediaDataSourceFactory = null
        trackSelectionFactory = null

        if (playbackUrlListenerConnection != null) {
            playbackUrlListenerConnection?.kill()
            playbackUrlListenerConnection = null
        }
    }

    /**
     * Picks the media source factory for an inferred content type and attaches a DRM session
     * manager built fresh for this call. Calling it has a side effect: drmCallback is replaced for
     * DRM content, which initPlayer relies on right after buildMediaSource.
     */
    private fun createFactory(contentType: Int, encryptedFileName: String): MediaSourceFactory? {
        var mediaSourceFactory: MediaSourceFactory

        Utility.Log.d(TAG, "createFactory %d, fileName %s", contentType, encryptedFileName)

        // Mux is told the stream type before the source exists so the view is reported with the
        // right type.
        muxStats?.setStreamType(contentType)

        val drmSessionManager: DrmSessionManager = buildElisaDrmSessionManager()

        when (contentType) {
            C.TYPE_DASH -> {
                val dashChunkSourceFactory = DefaultDashChunkSource.Factory(mediaDataSourceFactory!!)
                val manifestDataSourceFactory = buildDataSourceFactory(false)

                mediaSourceFactory = DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory)
                        .setDrmSessionManagerProvider { drmSessionManager }
            }
            C.TYPE_SS -> {
                val ssChunkSourceFactory = DefaultSsChunkSource.Factory(mediaDataSourceFactory!!)
                val manifestDataSourceFactory = buildDataSourceFactory(false)

                mediaSourceFactory =
                    SsMediaSource.Factory(ssChunkSourceFactory, manifestDataSourceFactory)
                        .setDrmSessionManagerProvider { drmSessionManager }
            }
            C.TYPE_HLS -> {
                mediaSourceFactory = HlsMediaSource.Factory(mediaDataSourceFactory!!)
                        .setDrmSessionManagerProvider { drmSessionManager }
            }
            // inferContentType gives TYPE_OTHER for a bare name such as "Manifest"; such a name is
            // still treated as Smooth Streaming, and everything else falls back to a progressive
            // source.
            C.TYPE_OTHER -> {
                // Smooth streaming manifests without a recognised extension
                if (encryptedFileName.endsWith("Manifest")) {
                    val ssChunkSourceFactory = DefaultSsChunkSource.Factory(mediaDataSourceFactory!!)
                    val manifestDataSourceFactory = buildDataSourceFactory(false)

                    mediaSourceFactory =
                        SsMediaSource.Factory(ssChunkSourceFactory, manifestDataSourceFactory)
                            .setDrmSessionManagerProvider { drmSessionManager }
                } else {
                    mediaSourceFactory = ProgressiveMediaSource.Factory(mediaDataSourceFactory!!)
                        .setDrmSessionManagerProvider { drmSessionManager }
                }
            }
            else -> throw IllegalStateException("Unsupported type: $contentType")
        }

        return mediaSourceFactory
    }

    /**
     * Supplies the notification's title, text, image and tap action from currentPlayable, with
     * empty strings when nothing is playing.
     */
    private fun createMediaDescriptionAdapter(): PlayerNotificationManager.MediaDescriptionAdapter {
        return object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun getCurrentContentTitle(player: Player): String {
                return currentPlayable?.contentName ?: ""
            }

            /**
             * The tap builds a back stack of MainActivity, with its parents, under PlayerActivity.
             * The PlayerActivity extras ask it to skip the bookmark check and to reuse the
             * background playable instead of starting a new playlist.
             */
            override fun createCurrentContentIntent(player: Player): PendingIntent? {
                val intent = Intent(applicationContext, MainActivity::class.java)

                intent.putExtra("goto_tab", 0)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                val startSameIntent = Intent(applicationContext, PlayerActivity::class.java)
                startSameIntent.putExtra("skip_bookmark_check", true)
                startSameIntent.putExtra("key_start_new_playlist", false)
                startSameIntent.putExtra("background_playable", true)
                startSameIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                return TaskStackBuilder.create(applicationContext)
                        .addNextIntentWithParentStack(intent)
                        .addNextIntent(startSameIntent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }

            override fun getCurrentContentText(player: Player): String {
                return currentPlayable?.contentDescription ?: ""
            }

            /**
             * Returns null at once and hands the bitmap to the callback when Glide finishes, which
             * is how PlayerNotificationManager takes large icons that load asynchronously.
             */
            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                Glide.with(this@PlayerService).asBitmap()
                        .load(currentPlayable?.getImageUrl(0, 0)).into(object : CustomTarget<Bitmap>() {

                            override fun onLoadCleared(placeholder: Drawable?) {
                                // Do nothing.
                            }

                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                callback.onBitmap(resource)
                            }
                        })
                return null
            }
        }
    }

    /**
     * Needs videoModel to be set and exoPlayer to exist, because the Mux wrapper is attached to
     * the current player. onStartCommand therefore calls it only after the video model is loaded.
     */
    private fun createMuxStats(): MuxStatsExoPlayer {
        Utility.Log.d(TAG, "createMuxStats")

        val customerPlayerData = CustomerPlayerData()

        customerPlayerData.environmentKey = "YOUR_MUX_ENVIRONMENT_KEY"
        customerPlayerData.playerName = PLAYERNAME
        customerPlayerData.playerVersion = Utility.getAppVersionString(this)
        customerPlayerData.experimentName = RemoteConfig.getInstance().getString("player_experiment_name")

        val buid = CredentialManager.getInstance(this).entertainmentCredentialsId

        // The viewer id is left unset when no credentials id exists.
        if (buid != null) {
            customerPlayerData.viewerUserId = buid.toString()
        }

        if (videoModel!!.playable != null) {
            customerPlayerData.subPropertyId = videoModel!!.playable.playerAnalyticsSubPropertyId
        }

        val customerData = CustomerData(customerPlayerData, null, null)

        return MuxStatsExoPlayer(this, exoPlayer, PLAYERNAME, customerData)
    }

    /**
     * Gives null when the model has no playable, and every field otherwise comes from the
     * playable's analytics getters. The language code is the preferred subtitle language from
     * settings, not the language of the audio track.
     */
    private fun createMuxVideoData(): CustomerVideoData? {
        if (videoModel!!.playable == null) {
            return null
        }

        val customerVideoData = CustomerVideoData()

        customerVideoData.videoId = videoModel!!.playable.playerAnalyticsContentId
        customerVideoData.videoTitle = videoModel!!.playable.playerAnalyticsContentName
        customerVideoData.videoSeries = videoModel!!.playable.playerAnalyticsSeriesInfo

        customerVideoData.videoVariantId = videoModel!!.playable.playerAnalyticsVideoVariantId
        customerVideoData.videoVariantName = videoModel!!.playable.playerAnalyticsVideoVariantName

        customerVideoData.videoStreamType = videoModel!!.playable.playerAnalyticsStreamType
        customerVideoData.videoIsLive = PlayerUtility.isLiveTvContent(videoModel!!.playable)

        customerVideoData.videoSourceUrl = videoModel!!.resolvedContentUrl
        customerVideoData.videoLanguageCode = PrivirelApplication.getInstance().settingsManager.settings.preferredSubtitleLanguage

        return customerVideoData
    }

    /**
     * Ties the service's foreground state to the notification: posting promotes the service, and
     * cancelling demotes it and removes the notification.
     */
    private fun createNotificationListener(): PlayerNotificationManager.NotificationListener {
        return object: PlayerNotificationManager.NotificationListener {
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                Utility.Log.d(TAG, "onNotificationCancelled " + dismissedByUser)

                previousState = playerState
                stopForeground(STOP_FOREGROUND_REMOVE)
            }

            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                Utility.Log.d(TAG, "onNotificationPosted %d %s", notificationId, notification)

                // From Android 13 on, the media playback foreground service type is passed; older
                // versions use the two-argument call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    startForeground(notificationId, notification)
                } else {
                    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                }
            }
        }
    }

    /**
     * Builds the manager that posts the notification for whatever player is later given to
     * setPlayer; it is created lazily on the first bind or rebind.
     */
    private fun createPlayerNotificationManager() {
        playerNotificationManager =
            PlayerNotificationManager.Builder(
                this,
                NOTIFICATION_ID,
                CHANNEL_ID
            )
                .setChannelNameResourceId(R.string.downloading)
                .setChannelDescriptionResourceId(R.string.downloading)
                .setMediaDescriptionAdapter(createMediaDescriptionAdapter())
                .setNotificationListener(createNotificationListener())
                .setSmallIconResourceId(R.drawable.ic_notification_small)
                .build()

        playerNotificationManager?.setPriority(NotificationCompat.PRIORITY_DEFAULT)
    }

    private val audioRendererIndex: Int
        get() = getRendererIndex(C.TRACK_TYPE_AUDIO)

    /**
     * Player duration in milliseconds, with C.TIME_UNSET and the no-player case both given as 0,
     * so setPosition can treat 0 as unknown.
     */
    private val duration: Long
        get() {
            var duration: Long = 0

            if (exoPlayer != null) {
                duration = exoPlayer!!.duration

                if (duration == C.TIME_UNSET) {
                    duration = 0
                }
            }
            return duration
        }

    /**
     * Maps ExoPlayer state to PlayerState: IDLE and ENDED give STOPPED, BUFFERING gives OPENING,
     * and READY gives PLAYING only when playWhenReady is true, otherwise PAUSED. A null or unknown
     * state gives STOPPED.
     */
    private fun getPlayerState(playWhenReady: Boolean?, playbackState: Int?): PlayerControlInterface.PlayerState {
        if (playbackState != null && playbackState == Player.STATE_IDLE || playbackState != null && playbackState == Player.STATE_ENDED) {
            return PlayerControlInterface.PlayerState.STOPPED
        } else if (playbackState != null && playbackState == Player.STATE_BUFFERING) {
            return PlayerControlInterface.PlayerState.OPENING
        } else if (playbackState != null && playbackState == Player.STATE_READY) {
            return if (playWhenReady != null && playWhenReady) PlayerControlInterface.PlayerState.PLAYING else PlayerControlInterface.PlayerState.PAUSED
        }

        return PlayerControlInterface.PlayerState.STOPPED
    }

    /**
     * Returns the first renderer index of the given track type, or -1 when there is no player or
     * no renderer of that type.
     */
    private fun getRendererIndex(type: Int): Int {
        if (exoPlayer == null) {
            return -1
        }

        for (i in 0 until exoPlayer!!.rendererCount) {
            if (exoPlayer!!.getRendererType(i) == type) {
                return i
            }
        }

        return -1
    }

    private val textRendererIndex: Int
        get() = getRendererIndex(C.TRACK_TYPE_TEXT)

    /**
     * Reads the first value of the concurrent stream limit header as a number. It gives -1 when
     * the map is null, the header is missing or its value list is empty.
     */
    private fun getTooManyStreamsCount(headers: Map<String, List<String?>>?): Int {
        if (headers?.containsKey("Concurrent-Streams-Limit-Exceeded") == true) {
            val maxStreamCount = headers?.get("Concurrent-Streams-Limit-Exceeded")!!

            if (!Utility.isEmpty(maxStreamCount)) {
                return Utility.parseInt(maxStreamCount[0])
            }
        }

        return -1
    }

    private val videoRendererIndex: Int
        get() = getRendererIndex(C.TRACK_TYPE_VIDEO)

    /**
     * Sorts a 403 by its headers, with the stream-limit header checked before the geoblock header.
     * A parsed count of 3 gives MAX_CONCURRENT_STREAMS_WITH_COUNT with "3"; 0 or another
     * non-positive value other than -1 gives the generic limit error.
     */
    private fun handleHttpForbiddenError(e: HttpDataSource.InvalidResponseCodeException) {
        val maxStreamCount = getTooManyStreamsCount(e.headerFields)

        if (maxStreamCount != -1) {
            Utility.Log.e(TAG, "Too many concurrent streams! Max count: $maxStreamCount")
            Firebase.crashlytics.recordException(Exception("Too many concurrent streams! Max count: $maxStreamCount"))

            if (maxStreamCount > 0) {
                // The count is formatted with the app locale so that the number shown matches the
                // UI language.
                onError(PlayerError.MAX_CONCURRENT_STREAMS_WITH_COUNT, String.format(PrivirelApplication.getLocale(), "%d", maxStreamCount))
                return
            }

            onError(PlayerError.MAX_CONCURRENT_STREAMS_GENERIC)
            return
        }

        if (isGeoblockError(e.headerFields)) {
            Firebase.crashlytics.recordException(Exception("Geoblocked"))
            onError(PlayerError.GEOBLOCK)
            return
        }

        Firebase.crashlytics.recordException(Exception("Generic download failed, forbidden"))
        onError(PlayerError.DOWNLOAD_FORBIDDEN)
    }

    /**
     * Called for both playWhenReady and playback-state changes. The first time the state maps to
     * PLAYING, a pending seek is made and cleared, so it runs once; reaching ENDED tells the
     * listener that playback finished.
     */
    private fun handlePlaybackStateChange(playWhenReady: Boolean, playbackState: Int) {
        if (getPlayerState(playWhenReady, playbackState) == PlayerControlInterface.PlayerState.PLAYING && delayedSeekPos >= 0) {
            setPosition(delayedSeekPos)
            delayedSeekPos = -1
        }

        if (playbackState == Player.STATE_ENDED) {
            listener?.onPlaybackFinished()
        }
    }

    /**
     * Splits renderer failures into two kinds: crypto errors whose codes point to output
     * protection go to handleWidevineError, and any other crypto error is recorded and reported
     * with its numeric code. Non-crypto failures become a general playback error.
     */
    private fun handleRendererError(e: java.lang.Exception) {
        Utility.Log.e(TAG, "handleRendererError, errorCode: %s", e)

        if (e is MediaCodec.CryptoException) {
            val errorCode = (e as MediaCodec.CryptoException).errorCode

            Utility.Log.e(TAG, "onPlayerError() CryptoException, errorCode: {0}", errorCode)

            if (errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
                Utility.Log.e(TAG, "Insufficient output protection. Probably too high HDCP level required")
                handleWidevineError()
            } else if (errorCode == -2998) {
                Utility.Log.e(TAG, "Unsupported stream protection. Probably too high HDCP level required")
                handleWidevineError()
            } else {
                Firebase.crashlytics.recordException(e)
                onError(PlayerError.DRM_PLAYBACK_ERROR_WITH_DATA, Integer.toString(errorCode))
            }
            return
        }

        Firebase.crashlytics.recordException(e)
        onError(PlayerError.PLAYBACK_ERROR_GENERAL)
    }

    /**
     * A 403 gets special handling; BehindLiveWindowException restarts at the live edge without an
     * error, and every other source error is recorded and reported as a connection error.
     */
    private fun handleSourceError(e: IOException) {
        // Non-403 HTTP errors fall through to the connection error below.
        if (e is HttpDataSource.InvalidResponseCodeException) {
            if (e.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                handleHttpForbiddenError(e)
                return
            }
        } else if (e is BehindLiveWindowException) {
            // Falling behind the live window is recovered by jumping to the live edge and
            // preparing again, without showing an error.
            exoPlayer?.seekToDefaultPosition()
            exoPlayer?.prepare()
            return
        }

        Firebase.crashlytics.recordException(e)
        onError(PlayerError.PLAYBACK_CONNECTION_ERROR)
    }

    /**
     * When shouldAttemptWidevineL1Playback is true, marks L1 playback as failed and asks
     * PlayerActivity to reinitialize; otherwise a DRM playback error is reported.
     */
    private fun handleWidevineError() {
        if (WidevineUtil.shouldAttemptWidevineL1Playback()) {
            Utility.Log.d(TAG, "Widevine error received, trying L3")
            WidevineUtil.setWidevineL1PlaybackFailed(true)
            val reInitIntent = Intent(this, PlayerActivity::class.java)
            reInitIntent.action = "action_reinitialize"
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context.
            reInitIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(reInitIntent)
        } else {
            onError(PlayerError.DRM_PLAYBACK_ERROR)
        }
    }

    /**
     * The order matters. The data source factory must exist before buildMediaSource, and
     * buildMediaSource creates drmCallback, which must exist before the entitlement is copied into
     * it. The source is set and prepared only after the DRM data is in place, so license requests
     * carry it.
     */
    private fun initPlayer(autoplay: Boolean) {
        Utility.Log.d(TAG, "initPlayer")

        mediaDataSourceFactory = buildDataSourceFactory(true)

        // Mux is told about the new video before the source is loaded; with no Mux instance this
        // does nothing.
        muxStats?.videoChange(createMuxVideoData())

        val mediaSource: MediaSource = buildMediaSource(videoModel!!)!!

        Utility.Log.d(TAG, "initPlayer " + drmCallback + " " + videoModel?.drmModel?.entitlement)

        if (drmCallback != null && videoModel!!.drmModel.entitlement != null) {
            Utility.Log.d(TAG, "initPlayer: updating drm data ")
            updateDrmData(drmCallback!!, videoModel!!.drmModel.entitlement)
        }

        exoPlayer!!.setMediaSource(mediaSource)
        exoPlayer!!.prepare()
        exoPlayer!!.setPlayWhenReady(autoplay)

        // Live TV and watchable events start at the default position, which is the live edge;
        // other content starts at 0, either now if already PLAYING or through delayedSeekPos once
        // playback begins.
        if (PlayerUtility.isLiveTvContent(videoModel!!.playable) || videoModel!!.playable.contentType == Playable.ContentType.WATCHABLE_EVENT) {
            exoPlayer!!.seekToDefaultPosition()
        } else if (getPlayerState() == PlayerControlInterface.PlayerState.PLAYING) {
            setPosition(0)
        } else {
            delayedSeekPos = 0
        }

        if (eventListener != null) {
            // The start position is passed in whole seconds, so 12500 ms becomes 12.
            eventListener!!.onPlaybackStarted(this, this, videoModel, (exoPlayer!!.currentPosition / 1000).toInt())
        }

        this.autoplay = autoplay

        resumedTime = System.currentTimeMillis()
    }

    /**
     * Only the header's presence counts; its value is not read.
     */
    private fun isGeoblockError(headers: Map<String, List<String?>>?): Boolean {
        return headers?.containsKey("Stream-Playback-Geoblocked") == true
    }

    private fun onError(error: PlayerError) {
        onError(error, null)
    }

    /**
     * Shows errors by launching PlayerActivity with the error and optional text data as extras,
     * rather than through the bound listener.
     */
    private fun onError(error: PlayerError, errorData: String?) {
        Utility.Log.d(TAG, "onError: error=%s, errorData=%s", error, errorData)

        val reInitIntent = Intent(this, PlayerActivity::class.java)
        reInitIntent.putExtra("key_error", error)
        if (errorData != null) {
            reInitIntent.putExtra("key_error_data", errorData)
        }
        reInitIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(reInitIntent)
    }

    /**
     * Returns early when no track mapping exists yet, which is the case before the player has
     * prepared a source.
     */
    private fun setActiveTrack(rendererIndex: Int, targetTrack: TrackModel?) {
        if (trackSelector!!.currentMappedTrackInfo == null) {
            Utility.Log.e(TAG, "setActiveTrack() no currentMappedTrackInfo, can't set track")
            return
        }

        // Reapplies the current parameters through buildUponParameters; targetTrack and
        // rendererIndex are not applied here.
        trackSelector!!.setParameters(trackSelector!!.buildUponParameters())
    }

    /**
     * Clamps the target to the range 0 to duration when the duration is known. With a 60000 ms
     * duration, 90000 becomes 60000 and -500 becomes 0; with the duration unknown (0), only the
     * lower bound applies. When not PLAYING, the target is stored and handlePlaybackStateChange
     * seeks later.
     */
    private fun setPosition(positionMs: Long) {
        var positionMs = positionMs
        val duration = duration

        if (duration > 0) {
            positionMs = minOf(positionMs, duration)
        }

        positionMs = maxOf(0, positionMs)

        if (exoPlayer != null && getPlayerState() == PlayerControlInterface.PlayerState.PLAYING) {
            // CLOSEST_SYNC snaps the seek to the nearest sync frame, which is faster than an exact
            // seek.
            exoPlayer!!.setSeekParameters(SeekParameters.CLOSEST_SYNC)
            exoPlayer!!.seekTo(positionMs)
        } else {
            delayedSeekPos = positionMs
        }
    }

    /**
     * Copies the license server URL, upfront token, merchant identity and custom data from the
     * entitlement onto the callback that serves license requests.
     */
    private fun updateDrmData(drmCallback: DrmTodayMediaDrmCallback, entitlement: Entitlement) {
        Utility.Log.d(TAG, "updateDrmData " + entitlement.widevineLicenseServerURL)
        drmCallback.defaultLicenseServerUrl = entitlement.widevineLicenseServerURL
        drmCallback.setUpfrontAuthenticationToken(entitlement.upFrontAuthToken)

        val merchant = Merchant()
        merchant.merchant = entitlement.merchant
        merchant.sessionId = entitlement.sessionId
        merchant.userId = entitlement.userId

        drmCallback.setMerchant(merchant)
        drmCallback.setCustomData(entitlement.customData)

        Utility.Log.d(TAG, "updateDrmData " + entitlement.merchant + " " + entitlement.sessionId + " " + entitlement.userId)
    }

    /**
     * Mux runs only when all three hold: remote config enables it, the user allows analytics, and
     * a network is available at start time.
     */
    private fun useMux(): Boolean {
        return RemoteConfig.getInstance().getBoolean("mux_enabled") && SettingsUtil.isAnalyticsAllowed(this) && Utility.isNetworkAvailable(this)
    }

    override fun getAnalyticsDeviceId(): String? {
        return CredentialManager.getInstance(this).deviceId
    }

    override fun getPlayerType(): String {
        return "exoplayer_service"
    }

    /**
     * Sends new video metadata to Mux as a program change within the current view, using the
     * current videoModel.
     */
    fun midStreamContentChange() {
        muxStats?.programChange(createMuxVideoData())
    }

    /**
     * While a client such as PlayerActivity is bound, the notification's player is removed so no
     * media notification shows; onUnbind puts it back.
     */
    override fun onBind(intent: Intent): IBinder? {
        Utility.Log.d(TAG, "onBind " + playerNotificationManager)

        if (playerNotificationManager == null) {
            createPlayerNotificationManager()
        }

        playerNotificationManager!!.setPlayer(null)

        return binder
    }

    /**
     * Builds the one ExoPlayer this service uses, with Finnish preferred for audio and text and
     * buffer sizes from remote config. initPlayer later reuses it for each new source.
     */
    override fun onCreate() {
        super.onCreate()

        Utility.Log.d(TAG, "onCreate")

        trackSelectionFactory  =  AdaptiveTrackSelection.Factory()

        trackSelector = DefaultTrackSelector(this,  trackSelectionFactory!!)
        trackSelector!!.parameters = DefaultTrackSelector.ParametersBuilder(this)
                .setPreferredTextLanguage("fi")
                .setPreferredAudioLanguage("fi")
                .build()

        val loadControl =
                DefaultLoadControl.Builder()
                        .setBufferDurationsMs(MIN_BUFFER_MS,
                                MAX_BUFFER_MS,
                                BUFFER_FOR_PLAYBACK_MS,
                                BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build()

        val renderersFactory = DefaultRenderersFactory(this)

        exoPlayer = ExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector!!)
                .setLoadControl(loadControl)
                .setReleaseTimeoutMs(2000)
                .build()

        exoPlayer?.addListener(this)
        exoPlayer?.addAnalyticsListener(ExoPlayerAnalyticsListener())
    }

    override fun onDestroy() {
        super.onDestroy()

        Utility.Log.d(TAG, "onDestroy")

        clean()
    }

    /**
     * Once a DRM stream that is not an offline model actually plays, the stored L1 failure flag is
     * written back to false, but only while shouldAttemptWidevineL1Playback is true.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Utility.Log.d(TAG, "onIsPlayingChanged() " + isPlaying)

        if (isPlaying &&
                videoModel!!.isDRMRequired &&
                videoModel !is OfflineVideoModel) {

            if (WidevineUtil.shouldAttemptWidevineL1Playback()) {
                // Reset the flag if the current selected player is playing.
                WidevineUtil.writeWidevineL1PlaybackFailed(false)
            }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Both state callbacks read the other value from the player, so handlePlaybackStateChange
        // always sees the current pair.
        handlePlaybackStateChange(playWhenReady, exoPlayer!!.playbackState)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        handlePlaybackStateChange(exoPlayer!!.playWhenReady, playbackState)
    }

    /**
     * Only ExoPlaybackException of the source or renderer type is sorted further; every other
     * error is recorded and reported as a general failure.
     */
    override fun onPlayerError(error: PlaybackException) {
        Utility.Log.e(TAG, "onPlayerError()", error)

        if (error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_SOURCE) {
            handleSourceError(error.sourceException)
        } else if (error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_RENDERER) {
            handleRendererError(error.rendererException)
        } else {
            Firebase.crashlytics.recordException(error)
            onError(PlayerError.PLAYBACK_ERROR_GENERAL)
        }
    }

    /**
     * Called on later binds because onUnbind returns true; it again removes the player from the
     * notification.
     */
    override fun onRebind(intent: Intent) {
        Utility.Log.d(TAG, "onRebind " + playerNotificationManager)

        if (playerNotificationManager == null) {
            createPlayerNotificationManager()
        }

        playerNotificationManager!!.setPlayer(null)
    }

    /**
     * Starts playback only when there is no player, or when it is not playing and still at or
     * before 0. A playback already in progress, such as one moved from the UI, is left alone, and
     * the command returns START_NOT_STICKY so the system does not restart the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Utility.Log.d(TAG, "onStartCommand, isPlaying " + (exoPlayer?.isPlaying ?: false) + " " + (exoPlayer?.currentPosition ?: 0))
        Utility.Log.d(TAG, "onStartCommand, exoPlayer " + exoPlayer + " intent " + intent + " playbackState " + exoPlayer?.playbackState)

        if (exoPlayer == null || !exoPlayer!!.isPlaying && (exoPlayer!!.currentPosition <= 0)) {
            // Start playback only when nothing has been started yet; an ongoing playable is left as it is
            if (intent != null) {
                // Content and model come from the application singleton, not from intent extras;
                // if either is missing, the service clears its playable and returns without
                // playing.
                content = PrivirelApplication.getInstance().playContent

                videoModel = PrivirelApplication.getInstance().videoModelForBackgroundPlay

                if (content == null || videoModel == null) {
                    Utility.Log.d(TAG, "onStartCommand, content ==  " + content + "videoModel " + videoModel)
                    currentPlayable = null
                    videoModel = null
                    return START_NOT_STICKY
                }

                currentPlayable = content?.currentPlayable

                // Mux is created only after videoModel is set, because createMuxStats reads it.
                if (useMux()) {
                    muxStats = createMuxStats()
                }
            }

            // With a null intent, initPlayer uses the videoModel kept from an earlier start.
            Utility.Log.d(TAG, "onStartCommand, videoModel " + videoModel)

            if (content?.disconnectedPosition != 0L) {
                content?.disconnectedPosition = 0
            }

            // Playback starts paused only when the last recorded state was PAUSED; a null state or
            // any other state plays.
            val playWhenReady = previousState == null || previousState != PlayerControlInterface.PlayerState.PAUSED
            initPlayer(playWhenReady)

            previousState = null
        }

        return START_NOT_STICKY
    }

    /**
     * When the app's task is swiped away, a position greater than 0 is saved as a bookmark in
     * milliseconds with the duration, and then the service stops, which reaches clean through
     * onDestroy.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        Utility.Log.d(TAG, "onTaskRemoved")

        val currentPosition = exoPlayer?.currentPosition ?: 0
        val totalLength = exoPlayer?.duration ?: 0

        if (currentPosition > 0) {
            PlayerUtility.setBookmark(currentPlayable, currentPosition.toInt(), totalLength.toInt(), this)
        }

        stopSelf()
    }

    /**
     * When the last client unbinds, the player is handed to the notification manager, whose posted
     * notification then moves the service to the foreground. Returning true makes the system call
     * onRebind on later binds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Utility.Log.d(TAG, "onUnbind")

        playerNotificationManager!!.setPlayer(exoPlayer)

        return true
    }

    fun setAudioTrack(audioTrack: TrackModel) {
        setActiveTrack(audioRendererIndex, audioTrack)
    }

    fun setMuxUi(playerView: SurfaceView, width: Int, height: Int) {
        muxStats?.setPlayerView(playerView)
        muxStats?.setScreenSize(width, height)
    }

    fun setPlayerEventListener(eventListener: PlayerEventListener?) {
        this.eventListener = eventListener
    }

    fun setPlayerListener(listener: PlayerListener?) {
        this.listener = listener
    }

    /**
     * A null track or the "_no_subtitles" language code turns the text renderer off; any other
     * track turns it on and then goes through setActiveTrack.
     */
    fun setSubtitle(subtitle: TrackModel?) {
        Utility.Log.d(TAG, "setSubtitle() subtitle: %s", subtitle)

        val disabled = subtitle == null || "_no_subtitles" == subtitle.languageCode
        val rendererIndex = textRendererIndex

        trackSelector!!.setParameters(trackSelector!!.buildUponParameters().setRendererDisabled(rendererIndex, disabled))

        if (!disabled) {
            setActiveTrack(rendererIndex, subtitle)
        }
    }

    fun setVideoTrack(videoTrack: TrackModel) {
        setActiveTrack(videoRendererIndex, videoTrack)
    }

    /**
     * Watches dropped frames and lowers the video bitrate cap after repeated bursts. It also logs
     * load events and forwards video bitrate changes to the listener.
     */
    private inner class ExoPlayerAnalyticsListener : AnalyticsListener {
        private var lastLowFramesEventTime: AnalyticsListener.EventTime? = null
        private var lowFramesEvents = 0

        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
            Utility.Log.d(TAG, "Dropped frames %d %d", droppedFrames, elapsedMs)

            if (exoPlayer == null) {
                return
            }

            val videoFormat : Format = exoPlayer!!.videoFormat ?: return
            // Drops are turned into a rate per second: 20 frames dropped over 2000 ms gives 10 per
            // second.
            val dropsPerSecond = droppedFrames / (elapsedMs / 1000f)

            // A low frame rate event is counted when more than a quarter of the frame rate is dropped per second
            if (dropsPerSecond > videoFormat.frameRate * 0.25f) {
                // Start counting again when the previous event is more than 10 seconds old
                if (lastLowFramesEventTime != null && (eventTime.realtimeMs - lastLowFramesEventTime!!.realtimeMs > 10000)) {
                    lowFramesEvents = 0
                }

                lowFramesEvents += 1
                lastLowFramesEventTime = eventTime
            }

            // After four counted events, none more than 10 seconds after the one before, the cap
            // is set one bit per second below the current format. A 3000000 stream gives 2999999,
            // which makes the selector pick a lower track.
            if (lowFramesEvents >= 4) {
                // The counter is reset so the next cap needs four new events.
                lowFramesEvents = 0

                val parameters = trackSelector!!.buildUponParameters()
                val maxBitrate = videoFormat.bitrate - 1

                Utility.Log.d(TAG, "set max bitrate to %d due to low fps", maxBitrate)
                parameters.setMaxVideoBitrate(maxBitrate)

                trackSelector!!.setParameters(parameters)
            }
        }

        override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime,
                                    loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            Utility.Log.d(TAG, "onLoadCanceled " + loadEventInfo.uri)
        }

        override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime,
                                     loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            Utility.Log.d(TAG, "onLoadCompleted " + loadEventInfo.uri)
        }

        override fun onLoadError(eventTime: AnalyticsListener.EventTime,
                                 loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData,
                                 ioexception: IOException, flag: Boolean) {
            Utility.Log.d(TAG, "onLoadError " + loadEventInfo.uri)
        }

        override fun onLoadStarted(eventTime: AnalyticsListener.EventTime,
                                   loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            Utility.Log.d(TAG, "onLoadStarted " + loadEventInfo.uri)
        }

        override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
            Utility.Log.d(TAG, "sample mime type %s, format bitrate: %d, %dx%dp%f", format.sampleMimeType, format.bitrate, format.width, format.height, format.frameRate)

            // Only video formats are reported, and only when a listener is set.
            if (listener != null) {
                if (MimeTypes.isVideo(format.sampleMimeType)) {
                    Utility.Log.d(
                        TAG,
                        "onVideoInputFormatChanged width %d  height %d bitrate %d",
                        format.width,
                        format.height,
                        format.bitrate
                    )
                    listener!!.onBitrateChanged(format.bitrate)
                }
            }
        }
    }

    /**
     * Created with the service and returned from onBind; its weak reference points back to this
     * instance.
     */
    private val binder = PlayerServiceBinder()
}
