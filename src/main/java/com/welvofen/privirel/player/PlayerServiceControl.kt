package com.welvofen.privirel.player

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Display
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.welvofen.privirel.ng.ui.UiUtility
import com.welvofen.privirel.player.model.TrackModel
import com.welvofen.privirel.player.model.VideoModel
import com.welvofen.privirel.ui.PrivirelApplication
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.video.VideoSize
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

import java.util.Locale
import java.util.concurrent.TimeUnit

import privirel.model.CredentialManager
import privirel.model.Utility

public class PlayerServiceControl: PlayerControlInterface, Player.Listener {

    // Current video model
    private var videoModel: VideoModel? = null

    // Initialize tag for logging
    private val TAG = PlayerServiceControl::class.java.simpleName

    // Initialize Handler using the main thread's Looper.
    private val uiThreadHandler: Handler = Handler(Looper.getMainLooper())

    // BehaviorSubject for keeping current player state and notifying
    // about changes.
    private val playerStateObservable: Subject<PlayerControlInterface.PlayerState> =
        BehaviorSubject.createDefault(PlayerControlInterface.PlayerState.STOPPED)

    // Subject for available text tracks
    private val textTracksObservable: Subject<List<Any>> = BehaviorSubject.createDefault(
        emptyList()
    )

    // Subject for available audio tracks
    private val audioTracksObservable: Subject<List<Any>> = BehaviorSubject.createDefault(
        emptyList()
    )

    // Subject for available video tracks
    private val videoTracksObservable: Subject<List<Any>> = BehaviorSubject.createDefault(
        emptyList()
    )

    // Delayed position for seeking
    private var delayedSeekPos: Long = -1

    // PlayerListener for control specific callbacks
    private var listener: PlayerListener? = null

    // PlayerEventListener for public player event callbacks
    private var eventListener: PlayerEventListener? = null

    // Bound player service
    private var playerServiceInstance: PlayerService? = null

    // ExoPlayer instance bound to the service
    private var exoPlayerInstance: ExoPlayer? = null

    // Boolean variable indicating if your service is bound
    private var isBound: Boolean = false

    // ServiceConnection to control and communicate with the service
    private val serviceConnection: ServiceConnection = PlayerServiceConnection()

    // Flag indicating if playback should start automatically when
    // the player is ready.
    private var autoplay: Boolean = false

    // Flag indicating if currently scrubbing.
    private var scrubbing: Boolean = false

    // Parent ViewGroup for the VideoViews. Used in player resizing if video size changes.
    private var viewContainer: AspectRatioFrameLayout? = null

    // Current video width, measured in pixels
    private var videoWidth: Int = 0

    // Current video height, measured in pixels
    private var videoHeight: Int = 0

    // Context
    private var context: Context? = null

    // Observer for player state
    private var stateObserver: Disposable? = null

    // Class for managing player service connection
    inner class PlayerServiceConnection: ServiceConnection
    {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Utility.Log.d(TAG, "onServiceConnected " + name)
            playerServiceInstance = (service as PlayerService.PlayerServiceBinder).getService()
            exoPlayerInstance = service.exoPlayerInstance
            // When the service's player is already playing, autoplay is switched on so
            // preparePlayer's setPlayWhenReady call does not pause playback that was running
            // before the rebind.
            if (exoPlayerInstance?.isPlaying == true)
                autoplay = true
            // Listeners are handed to the service after preparePlayer, which has already called
            // onPlayerConnected on this control's own listener.
            preparePlayer(exoPlayerInstance)
            playerServiceInstance?.setPlayerEventListener(eventListener)
            playerServiceInstance?.setPlayerListener(listener)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Utility.Log.d(TAG, "onServiceDisconnected " + name)
        }
    }

    /**
     * Maps the player's state and play-when-ready flag to the control's state. Idle, ended,
     * unknown and null states all map to STOPPED, and READY is PLAYING only when playWhenReady is
     * true; otherwise it is PAUSED.
     */
    private fun getPlayerState(playWhenReady: Boolean?, playbackState: Int?): PlayerControlInterface.PlayerState {
        val state: PlayerControlInterface.PlayerState

        when (playbackState) {
            Player.STATE_IDLE, Player.STATE_ENDED -> state = PlayerControlInterface.PlayerState.STOPPED
            Player.STATE_BUFFERING -> state = PlayerControlInterface.PlayerState.OPENING
            Player.STATE_READY -> state = if (playWhenReady == true) PlayerControlInterface.PlayerState.PLAYING else PlayerControlInterface.PlayerState.PAUSED
            else -> state = PlayerControlInterface.PlayerState.STOPPED
        }

        return state
    }

    // Function which is called from both onPlayWhenReadyChanged
    // and onPlaybackStateChanged.
    private fun handlePlaybackStateChange(playWhenReady: Boolean, playbackState : Int)
    {
        Utility.Log.d(TAG, "handlePlaybackStateChange %s, %d, %d", playWhenReady, playbackState, delayedSeekPos)
        val playerState = getPlayerState(playWhenReady, playbackState)

        // Playback has started, handle delayed seek if there is one
        if (playerState == PlayerControlInterface.PlayerState.PLAYING && delayedSeekPos >= 0)
        {
            if (setPosition(delayedSeekPos))
                delayedSeekPos = -1
        }

        // Publish the new player state
        playerStateObservable.onNext(playerState)
        // Notify provided listener if playback has reached
        // end of stream.
        if (playbackState == Player.STATE_ENDED) {
            listener?.onPlaybackFinished()
        }
    }


    // If video or playback cannot start, send error to listeners
    private fun onError(error: PlayerError, errorData: String?)
    {
        Utility.Log.d(TAG, "onError: error=%s, errorData=%s", error, errorData)
        // Posted to the main thread because integrity results may arrive on another thread.
        // Listener callbacks are expected on the UI thread.
        this.uiThreadHandler.post { this.listener!!.onError(error, errorData) }
    }

    private fun preparePlayer(exoPlayer : ExoPlayer?)
    {
        Utility.Log.d(TAG, "preparePlayer $autoplay")

        exoPlayerInstance = exoPlayer
        exoPlayerInstance?.setPlayWhenReady(autoplay);

        exoPlayerInstance?.addListener(this)

        listener?.onPlayerConnected()

        // Subscribe to player state changes
        stateObserver = observeState()
            .debounce(500, TimeUnit.MILLISECONDS)
            .filter { state -> state == PlayerControlInterface.PlayerState.PLAYING }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { state ->

                    (exoPlayerInstance?.getTrackSelector() as DefaultTrackSelector)
                        .setParameters(
                            (exoPlayerInstance?.getTrackSelector() as DefaultTrackSelector).buildUponParameters()
                            .setForceLowestBitrate(scrubbing)
                        );
                },
                { throwable -> Utility.Log.e(TAG, "Error in getting stateObserver " + throwable) }
            )

        viewContainer?.getViewTreeObserver()?.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    viewContainer?.getViewTreeObserver()?.removeOnPreDrawListener(this)
                    // Runs once: the listener removes itself on the first pre-draw, when the
                    // container has been measured, so the size cap is applied a single time per
                    // preparePlayer call. If the container is null, a 1280x720 viewport is
                    // assumed.
                    var viewportWidth = viewContainer?.measuredWidth ?: 1280
                    var viewportHeight = viewContainer?.measuredHeight ?: 720

                    // On devices from the manufacturer named here, the viewport is capped at
                    // 1280x720 before it is used as the maximum video size, so larger renditions
                    // are never selected on them.
                    if ("huawei" == Build.MANUFACTURER.lowercase(Locale.getDefault())) {
                        viewportWidth = viewportWidth.coerceAtMost(1280)
                        viewportHeight = viewportHeight.coerceAtMost(720)
                    }

                    // The larger side goes to the width limit and the smaller to the height limit,
                    // so a portrait-measured view still caps video as landscape. For example, a
                    // 1080x1920 view gives a maximum of 1920x1080.
                    Utility.Log.d(TAG, "view port size %dx%d", viewportWidth, viewportHeight)
                    (exoPlayerInstance?.getTrackSelector() as DefaultTrackSelector)
                        .setParameters(
                            (exoPlayerInstance?.getTrackSelector() as DefaultTrackSelector).buildUponParameters()
                                .setMaxVideoSize(
                                    viewportWidth.coerceAtLeast(viewportHeight),
                                    viewportHeight.coerceAtMost(viewportWidth)
                                )
                        )
                    return true
                }
            }

        )
    }

    public fun bindPlayerService(activity: Activity, listener: PlayerListener) {
        Utility.Log.d(TAG, "bindPlayerService")

        // BIND_AUTO_CREATE creates the service if it is not running. isBound records whether
        // binding succeeded, so unbinding happens only for a successful bind.
        this.isBound = activity.bindService(Intent(activity, PlayerService::class.java), this.serviceConnection, Context.BIND_AUTO_CREATE)
        this.listener = listener
    }

    public fun unbindPlayerService(activity: Activity) {
        Utility.Log.d(TAG, "unbindPlayerService (if it is bound) " + this.isBound)

        // The service and player listeners are detached before unbinding, so no callbacks reach
        // this control after it has released its activity.
        if(this.isBound)
        {
            playerServiceInstance?.setPlayerEventListener(null)
            playerServiceInstance?.setPlayerListener(null)
            exoPlayerInstance?.removeListener(this)
            activity.unbindService(this.serviceConnection)
            this.isBound = false
        }
    }

    public fun stopPlayerService()
    {
        if (context != null) {
            context?.stopService(Intent(context, PlayerService::class.java))
        }
    }

    // Release the player and unbind from the service
    override public fun close(activity: Activity) {
        Utility.Log.d(TAG, "close")

        // Unbind from service
        unbindPlayerService(activity)
        // Cleared after unbinding because onServiceDisconnected is not called on an explicit
        // unbind. Disposing the observer stops further track selector changes.
        exoPlayerInstance = null
        playerServiceInstance = null
        stateObserver?.dispose()
        stateObserver = null
    }

    // Lower the volume temporarily
    override public fun duckVolume() {
        // Ducking scales the volume to 10%. restoreVolume returns it to full volume.
        exoPlayerInstance?.setVolume(0.1f)
    }

    // Get the device id used for analytics.
    override public fun getAnalyticsDeviceId(): String {
        val credentialManager: CredentialManager = CredentialManager.getInstance(context)

        return credentialManager.getDeviceId()
    }

    // Get the list of available audio languages
    override public fun getAudioLanguages(): List<Any>? {
        return null
    }

    // Get current buffer size in seconds
    override public fun getBufferedSec(): Int {
        // Buffered time ahead of the playhead, truncated to whole seconds: 12800 ms buffered
        // beyond the current position gives 12. With no player, the result is 0.
        return ((exoPlayerInstance?.bufferedPosition ?: 0L) - (exoPlayerInstance?.currentPosition ?: 0L)).div(1000).toInt()
    }

    // Get video duration if it is known, otherwise 0
    override public fun getDuration(): Long {
        // C.TIME_UNSET, which the player reports while the duration is unknown, is mapped to 0, as
        // is a missing player.
        return exoPlayerInstance?.duration?.let { if (it == C.TIME_UNSET) 0L else it} ?: 0
    }

    // Get the current PlayerState
    override public fun getPlayerState(): PlayerControlInterface.PlayerState {
        return (exoPlayerInstance?.playWhenReady).let { getPlayerState(it, exoPlayerInstance?.playbackState) } ?: PlayerControlInterface.PlayerState.STOPPED
    }

    // Get the current PlayerType
    override public fun getPlayerType(): String {
        return "exoplayer_service"
    }

    // Get stream playback position
    override public fun getPosition(): Long {

        Utility.Log.d(TAG, "getPosition")

        return exoPlayerInstance?.currentPosition ?: 0
    }

    // Get the list of available subtitle languages
    override public fun getSubtitleLanguages(): List<Any>? {
        return null
    }

    // Get available video tracks to be listed
    override public fun getVideoTracks(): List<Any>? {
        return null
    }

    // Initialize the player control to it's initial state.
    override public fun init(context: Context?, videoModel: VideoModel?, container: ViewGroup?, listener: PlayerListener?, playerServiceEvents: PlayerEventListener?, autoplay: Boolean) {
        val surfaceView: SurfaceView
        val subtitleView: SubtitleView
        val viewParams: ViewGroup.LayoutParams
        Utility.Log.d(TAG, "Initializing PlayerServiceControl " + autoplay)

        this.listener = listener
        this.eventListener = playerServiceEvents
        this.context = context

        this.videoModel = videoModel
        viewContainer = container as AspectRatioFrameLayout
        viewContainer!!.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)

        videoModel!!.getDrmModel().setDrmDeviceId(CredentialManager.getInstance(context).getDeviceId())

        // Applied to the player only when the value changes. If the service is not yet connected,
        // preparePlayer later applies the stored flag.
        if (autoplay != this.autoplay) {
            this.autoplay = autoplay
            exoPlayerInstance?.setPlayWhenReady(this.autoplay)
        }

        // Store current VideoModel for background playback.
        PrivirelApplication.getInstance().setVideoModelForBackgroundPlay(videoModel)

        // Initialize the surface View for video player.
        surfaceView = SurfaceView(context)
        // Secure surfaces are used for DRM content so frames cannot be captured in screenshots or
        // on non-secure displays.
        surfaceView.setSecure(videoModel.isDRMRequired())
        viewParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        surfaceView.setLayoutParams(viewParams)
        viewContainer!!.addView(surfaceView)

        // Initialize the subtitle view for video player.
        subtitleView = SubtitleView(context!!)
        subtitleView.setLayoutParams(viewParams)

        val defaultStyle: CaptionStyleCompat = CaptionStyleCompat.DEFAULT
        // Keeps the default text and window colours but drops the cue background and adds a black
        // drop shadow. Embedded styles and font sizes are ignored, so the text is 5% of the view
        // height, scaled against the view's own size.
        val customStyle: CaptionStyleCompat = CaptionStyleCompat(
            defaultStyle.foregroundColor,
            Color.TRANSPARENT,
            defaultStyle.windowColor,
            CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
            Color.BLACK,
            Typeface.create("sans-serif", Typeface.NORMAL)
        )

        subtitleView.setStyle(customStyle)
        subtitleView.setApplyEmbeddedStyles(false)
        subtitleView.setFractionalTextSize(0.05f, true)
        subtitleView.setApplyEmbeddedFontSizes(false)
        viewContainer!!.addView(subtitleView)

        // Both calls do nothing until the service has connected and exoPlayerInstance is set.
        exoPlayerInstance?.setVideoSurfaceView(surfaceView)
        Utility.Log.d(TAG, "adding subtitleView as listener subtitleView: " + subtitleView + " surfaceView: " + surfaceView)
        exoPlayerInstance?.addListener(object : Player.Listener { override fun onCues(cueGroup: CueGroup) = subtitleView.setCues(cueGroup.cues) })


        val activity = UiUtility.getActivityFromContext(context)
        playerServiceInstance?.setMuxUi(surfaceView, UiUtility.getScreenWidth(activity), UiUtility.getScreenHeight(activity))

        // For DRM content, onPlayerInitialized is delayed until the integrity check passes. A
        // clock failure and any other failure are reported as different player errors, and a
        // failing check stream is logged and reported as an integrity error.
        if (videoModel.isDRMRequired())
            PrivirelApplication.getInstance().getIntegrityChecker().checkIntegrity()
                .subscribe(
                    { integrityResult: IntegrityResult ->
                        if (integrityResult == IntegrityResult.OK) {
                            Utility.Log.d(TAG, "Device integrity ok")
                            this.uiThreadHandler.post { listener!!.onPlayerInitialized() }

                        } else if (integrityResult == IntegrityResult.CLOCK_ERROR) {
                            Utility.Log.e(TAG, "Device integrity failure: clock")
                            Firebase.crashlytics.recordException(Exception("Device integrity failure: clock"))
                            onError(PlayerError.DRM_CLOCK_ERROR, null)
                        } else {
                            Utility.Log.e(TAG, "Device integrity failure")
                            Firebase.crashlytics.recordException(Exception("Device integrity failure"))
                            onError(PlayerError.DRM_INTEGRITY_ERROR, null)
                        }
                    },
                    { throwable: Throwable? ->
                        Utility.Log.e(TAG, "Error in checking integrity " + throwable)
                        onError(PlayerError.DRM_INTEGRITY_ERROR, null)
                    })
        else  // If no DRM used, player should be initialized immediately
            listener!!.onPlayerInitialized()
    }

    override public  fun initializationComplete() {
        Utility.Log.d(TAG, "initializationComplete")

        val intent  = Intent(context, PlayerService::class.java)

        // Started as well as bound so that the service keeps running after the activity unbinds,
        // which allows background playback.
        context?.startService(intent)
    }

    // Determines whether the video should react to audio focus changes
    override public  fun isAffectedByAudioFocus(): Boolean {
        return true
    }

    override public fun midStreamContentChange()
    {
        playerServiceInstance?.midStreamContentChange()
    }

    public fun observeState(): Observable<PlayerControlInterface.PlayerState> {
        return playerStateObservable
    }

    override public  fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        Utility.Log.d(TAG, "onPlayWhenReadyChanged $playWhenReady, $reason")

        // A missing player yields 0, which is not a known playback state, so the state maps to
        // STOPPED.
        handlePlaybackStateChange(playWhenReady, exoPlayerInstance?.playbackState ?: 0)
    }

    override public  fun onPlaybackStateChanged(playbackState: Int) {
        Utility.Log.d(TAG, "onPlaybackStateChanged %d", playbackState)

        handlePlaybackStateChange(exoPlayerInstance?.playWhenReady ?: false, playbackState)
    }

    override public fun onRenderedFirstFrame() {
        Utility.Log.d(TAG, "onRenderedFirstFrame")
    }

    override public  fun onVideoSizeChanged(size: VideoSize) { // Adjust the aspect ratio according to the video size.
        videoWidth = size.width
        videoHeight = size.height
        if (viewContainer != null) {
            val h: Int = size.height
            // Applies the pixel aspect ratio, so 720x576 with a ratio of 1.42 gives about 1.78. A
            // zero height falls back to 1 to avoid dividing by zero.
            val aspectRatio: Float = if (h == 0) 1f else size.width * size.pixelWidthHeightRatio / h
            viewContainer!!.setAspectRatio(aspectRatio)
        }
    }

    // Pause the playback
    override public  fun pause() {
        Utility.Log.d(TAG, "pause()")
        exoPlayerInstance?.playWhenReady = false
    }

    // Play the playback
    override public  fun play() {
        Utility.Log.d(TAG, "play()")
        exoPlayerInstance?.playWhenReady = true
    }

    // Determines if the current media item is seekable.
    override public  fun readyToSeek(): Boolean {
        return exoPlayerInstance?.isCurrentMediaItemSeekable ?: false
    }

    // Restore full volume
    override public  fun restoreVolume() {
        Utility.Log.d(TAG, "restoreVolume")
        exoPlayerInstance?.volume = 1.0f
    }

    // Set the preferred aspect ratio type
    override public  fun setAspectRatio(ratio: PlayerControlInterface.AspectRatio?) {
        var screenHeight: Int
        var screenWidth: Int
        if (viewContainer != null) {
            // Below API level 30, the size comes from the default display's getSize; from 30
            // onwards, it comes from the current window bounds. Both require context to be an
            // Activity.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val display: Display = (context as Activity).getWindowManager().getDefaultDisplay()
                val size: Point = Point()
                display.getSize(size)
                screenWidth = size.x
                screenHeight = size.y
            } else {
                screenWidth = (context as Activity).getWindowManager().getCurrentWindowMetrics().getBounds().width()
                screenHeight = (context as Activity).getWindowManager().getCurrentWindowMetrics().getBounds().height()
            }
            var resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT
            // Fill is applied only when both the video and the screen sizes are known and
            // positive; otherwise the mode stays FIT. If the screen is wider than the video (for
            // example, a 2.0 screen against a 16:9 video at about 1.78), the width is fixed so the
            // frame is cropped vertically.
            if (ratio == PlayerControlInterface.AspectRatio.ASPECT_FILL && videoWidth > 0 && videoHeight > 0 && screenWidth > 0 && screenHeight > 0) {
                resizeMode = if (screenWidth.toFloat() / screenHeight > videoWidth.toFloat() / videoHeight) AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH else AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            }
            viewContainer!!.setResizeMode(resizeMode)
        }
    }

    // Force the audio language for the stream
    override public  fun setAudioTrack(audioTrack: TrackModel) {
        playerServiceInstance?.setAudioTrack(audioTrack)
    }

    // Seek to a specific position
    override public  fun setPosition(position: Long): Boolean {

        Utility.Log.d(TAG, "setPosition $position playerState ${getPlayerState()} scrubbing $scrubbing")
        // Fit seek position between 0 and video duration.
        // Check if duration is available.
        val duration = getDuration()
        // Limit position to [0 <-> duration]
        var proxySeek = position.coerceAtMost(if (duration > 0) duration else position).coerceAtLeast(0)

        // Seek right away only while playing, otherwise store the position
        // and seek once playback starts.
        if (getPlayerState() == PlayerControlInterface.PlayerState.PLAYING) {
            // While scrubbing, the seek snaps to the sync frame in the direction of travel:
            // backwards uses the previous one and forwards the next, so the shown frame does not
            // jump against the drag. A normal seek uses the closest sync frame.
            if (scrubbing) {
                // While scrubbing, seek to the sync frame in the seek direction
                if (proxySeek < getPosition()) {
                    if (exoPlayerInstance != null) {
                        exoPlayerInstance!!.setSeekParameters(SeekParameters.PREVIOUS_SYNC)
                    }
                } else {
                    if (exoPlayerInstance != null) {
                        exoPlayerInstance!!.setSeekParameters(SeekParameters.NEXT_SYNC)
                    }
                }
            } else {
                if (exoPlayerInstance != null) {
                    exoPlayerInstance!!.setSeekParameters(SeekParameters.CLOSEST_SYNC)
                }
            }

            exoPlayerInstance?.seekTo(proxySeek)
            return true
        } else
            delayedSeekPos = proxySeek
        return false
    }

    // Force the subtitle language for the stream
    override public  fun setSubtitle(subtitle: TrackModel?) {
        playerServiceInstance?.setSubtitle(subtitle)
    }

    // Set the tracks to be played (if possible).
    override public  fun setTracks(audioTrack: TrackModel, subtitleTrack: TrackModel) {
        setAudioTrack(audioTrack)
        setSubtitle(subtitleTrack)
    }

    // Force the video quality for the stream
    override public  fun setVideoTrack(videoTrack: TrackModel) {
        playerServiceInstance?.setVideoTrack(videoTrack)
    }
}
