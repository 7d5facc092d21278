/*
 * Runs ExoPlayer playback behind PlayerControlInterface. init builds the bandwidth meter, the
 * cache-backed data source factory, the track selector, the load control, the player, and the
 * video and subtitle views, then reports readiness to the PlayerListener; for DRM content this
 * waits for a device integrity check. initializationComplete must follow init: it builds a DASH,
 * SmoothStreaming, HLS, progressive or downloaded media source, fills the DRM license callback
 * from the entitlement, prepares the player and picks a start position. Player callbacks become
 * PlayerState values on a BehaviorSubject, track groups become TrackModel lists, and failures
 * become PlayerError values posted to the listener. close releases the player and clears the
 * fields that init created.
 */
package com.welvofen.privirel.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;

import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.player.drm.DrmTodayMediaDrmCallback;
import com.welvofen.privirel.player.drm.Merchant;
import com.welvofen.privirel.player.drm.WidevineUtil;
import com.welvofen.privirel.player.model.OfflineVideoModel;
import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.VideoModel;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.Entitlement;

/**
 * Registered in init both as the player's own listener and as the bandwidth meter's event
 * listener. Most fields stay null until init runs and are nulled again by close, so several public
 * methods check exoPlayer before using it.
 */
public class ExoPlayerControl implements PlayerControlInterface, Player.Listener,
        BandwidthMeter.EventListener {
    private static final String TAG = "ExoPlayerControl";

    /**
     * Locates a track as a group index within one renderer's TrackGroupArray plus a track index
     * within that group. Each TrackModel built here carries one as its tag, and setActiveTrack
     * casts it back to build a selection override.
     */
    private static class TrackId {
        int groupId;
        int trackId;

        TrackId(int groupId, int trackId) {
            this.groupId = groupId;
            this.trackId = trackId;
        }
    }

    /**
     * Set in init. It is used for data sources and credentials, cast to Activity in
     * setAspectRatio, and checked for PlayerInterface when the host must reinitialize playback.
     */
    @Nullable private Context context;
    @Nullable private DefaultBandwidthMeter bandwidthMeter;
    @Nullable private DataSource.Factory mediaDataSourceFactory;
    @Nullable private DefaultTrackSelector trackSelector;
    private boolean initialized = false;
    @Nullable private ExoTrackSelection.Factory trackSelectionFactory;
    @Nullable private ExoPlayer exoPlayer;
    @Nullable private PlayerListener listener;
    @Nullable private PlayerEventListener eventListener;
    @Nullable private AspectRatioFrameLayout viewContainer;
    @Nullable private Disposable stateObserver;
    @Nullable private MuxStatsExoPlayer muxStats;
    /**
     * Replaced on every call to the DRM session-manager builder. The instance that
     * initializationComplete fills with entitlement data is therefore the one created by the most
     * recent media source build.
     */
    @Nullable private DrmTodayMediaDrmCallback drmCallback;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs this object. Error
     * reports, bandwidth samples and integrity results are delivered through it.
     */
    private final Handler uiThreadHandler = new Handler();

    /**
     * The last input video size seen by the analytics listener. Zero means unknown, and it keeps
     * setAspectRatio in fit mode.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    private VideoModel videoModel;
    private boolean autoplay;

    /**
     * A BehaviorSubject replays the latest state to each new subscriber, starting from STOPPED.
     * handlePlaybackStateChange feeds it, and init subscribes to a debounced view of it.
     */
    private Subject<PlayerState> playerStateObservable =
            BehaviorSubject.createDefault(PlayerState.STOPPED);
    /**
     * Track lists are republished on each onTracksChanged. Null results from the track builder are
     * replaced with empty lists there, because RxJava subjects reject null items.
     */
    private Subject<List> textTracksObservable = BehaviorSubject.createDefault(Collections.emptyList());
    private Subject<List> audioTracksObservable = BehaviorSubject.createDefault(Collections.emptyList());
    private Subject<List> videoTracksObservable = BehaviorSubject.createDefault(Collections.emptyList());

    /**
     * Buffer durations are read from remote config when the object is constructed and narrowed
     * from long to int. init passes them to DefaultLoadControl and logs each one next to the
     * library default.
     */
    private int MIN_BUFFER_MS = (int) RemoteConfig.getInstance().getLong("player_min_buffer_ms");
    private int MAX_BUFFER_MS = (int) RemoteConfig.getInstance().getLong("player_max_buffer_ms");
    private int BUFFER_FOR_PLAYBACK_MS =
        (int) RemoteConfig.getInstance().getLong("player_buffer_for_playback_ms");
    private int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS =
        (int) RemoteConfig.getInstance().getLong("player_buffer_for_playback_after_rebuffer_ms");

    /**
     * Chooses how setPosition snaps seeks to sync frames. Once playback settles, it also decides
     * whether the lowest bitrate is forced.
     */
    private boolean scrubbing = false;
    /**
     * A seek target waiting for the PLAYING state; -1 means no seek is pending.
     */
    private long delayedSeekPos = -1;

    /**
     * Returns a {@link DataSource.Factory}.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory serves local schemes such as file and content URIs itself, and
        // hands http and https to the metered HTTP factory built here.
        DefaultDataSourceFactory defaultDataSourceFactory =
                new DefaultDataSourceFactory(context, bandwidthMeter,
                        buildHttpDataSourceFactory(bandwidthMeter));

        // When a download cache exists, every read looks there first. Downloaded segments then
        // come from disk, and other data comes from the network.
        Cache cache = PrivirelApplication.getInstance().getPrivirelDownloadManager().getDownloadCache();
        if (cache != null) {
            return buildReadOnlyCacheDataSource(defaultDataSourceFactory, cache);
        }

        return defaultDataSourceFactory;
    }

    /**
     * true passes the shared meter so transferred bytes feed bitrate estimation. false passes
     * null, leaving those transfers out of the estimate.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private DrmSessionManager buildElisaDrmSessionManager() {
        // Non-DRM content gets DRM_UNSUPPORTED. DRM content gets a Widevine session manager with a
        // new license callback on each call.
        if (videoModel.isDRMRequired()) {
            // The license callback uses an unmetered HTTP factory, so license traffic does not
            // affect bandwidth estimates.
            drmCallback = new DrmTodayMediaDrmCallback(buildHttpDataSourceFactory(false));
            DefaultDrmSessionManager drm = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(drmCallback);

            // check if content is already downloaded
            PrivirelDownloadManager privirelDownloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
            // For downloaded content, MODE_PLAYBACK with the stored offline license makes the
            // session restore keys from that license instead of requesting new ones.
            if (privirelDownloadManager.isAvailable(videoModel.getPlayable())) {
                drm.setMode(DefaultDrmSessionManager.MODE_PLAYBACK,
                        privirelDownloadManager.getDownloadData(videoModel.getPlayable()).getLicense());
            }
            return drm;
        } else {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }
    }

    /**
     * Returns a {@link HttpDataSource.Factory}.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(Utility.getUserAgentString(context))
                .setTransferListener(bandwidthMeter);
    }

    /**
     * Returns a {@link HttpDataSource.Factory}.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return buildHttpDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private static String buildLanguageString(Format format) {
        // Both an empty code and "und" (undetermined) map to an empty string.
        // getTrackModelsForRendererIndex treats that as having no language and skips the track.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language)
                ? "" : format.language;
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        Utility.Log.d(TAG, "building media source from %s", uri);

        // The extension decides the stream type. An override such as "m3u8" becomes ".m3u8";
        // otherwise the last path segment is used, so "index.mpd" infers DASH. A segment that
        // infers as TYPE_OTHER but ends in "Manifest" is routed to SmoothStreaming by
        // createFactory.
        String patternEx;
        if (!TextUtils.isEmpty(overrideExtension)) {
            patternEx = "." + overrideExtension;
        } else {
            patternEx = uri.getLastPathSegment();
        }

        int type = Util.inferContentType(patternEx);

        return createFactory(type, patternEx).createMediaSource(MediaItem.fromUri(uri));
    }

    private MediaSource buildMediaSource(VideoModel model) {
        PrivirelDownloadManager privirelDownloadManager =
                PrivirelApplication.getInstance().getPrivirelDownloadManager();

        // Downloaded content with a stored DownloadRequest is played from that request through the
        // cache-backed factory. Everything else streams from the resolved content URL, including
        // an available download whose request is null.
        if  (privirelDownloadManager.isAvailable(model.getPlayable())) {
            DownloadRequest downloadRequest =
                    privirelDownloadManager.getDownloadRequest(model.getPlayable());

            if (downloadRequest != null) {
                return DownloadHelper.createMediaSource(downloadRequest, mediaDataSourceFactory,
                        buildElisaDrmSessionManager());
            }
        }

        return buildMediaSource(model.getResolvedContentUrl(), null);
    }

    private MediaSource buildMediaSource(String uri, String overrideExtension) {
        return buildMediaSource(Uri.parse(uri), overrideExtension);
    }

    private CacheDataSource.Factory buildReadOnlyCacheDataSource(DataSource.Factory upstreamFactory, Cache cache) {
        // A read-only cache. The null write sink means streamed data is never added to the cache,
        // and cached spans are read through FileDataSource. FLAG_IGNORE_CACHE_ON_ERROR sends reads
        // to upstream after a cache read error, and the listener only logs.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setEventListener(new CacheDataSource.EventListener() {
                    @Override
                    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
                        Utility.Log.d(TAG, "on cached bytes read %d %d", cacheSizeBytes, cachedBytesRead);
                    }

                    @Override
                    public void onCacheIgnored(int reason) {
                        Utility.Log.d(TAG, "on cache ignored");
                    }
                });
    }

    private MediaSourceFactory createFactory(int type, String name) {
        // The stream type is handed to the analytics collector before the factory is built.
        if (muxStats != null) {
            muxStats.setStreamType(type);
        }

        // One DRM session manager is built per call and shared by every source the returned
        // factory creates, through the provider lambdas below.
        DrmSessionManager drmSessionManager = buildElisaDrmSessionManager();

        switch (type) {
            case C.TYPE_DASH:
                // Manifests load through an unmetered factory while segments use
                // mediaDataSourceFactory, so only segment traffic reaches the bandwidth meter. The
                // SmoothStreaming branches below follow the same split.
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
            case C.TYPE_OTHER:
                // The suffix check is case-sensitive, so a URL ending in "manifest" in lower case
                // is treated as a progressive file.
                if (name.endsWith("Manifest")) {
                    return new SsMediaSource.Factory(
                            new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                            buildDataSourceFactory(false))
                            .setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
                } else {
                    return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                            .setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
                }
            default:
                // Any content type not listed above is rejected here. The exception propagates out
                // of initializationComplete.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Builds the Mux collector bound to the current player and surface, so it must run after both
     * exist. The viewer id is set only when an account id exists, and the sub-property only when
     * there is a playable. The reported screen size comes from the hosting activity.
     */
    private MuxStatsExoPlayer createMuxStats(SurfaceView playerView) {
        Activity activity = UiUtility.getActivityFromContext(context);
        CustomerPlayerData customerPlayerData = new CustomerPlayerData();
        customerPlayerData.setEnvironmentKey("YOUR_MUX_ENVIRONMENT_KEY");
        customerPlayerData.setPlayerName("android-exoplayer");
        customerPlayerData.setPlayerVersion(Utility.getAppVersionString(context));
        customerPlayerData.setExperimentName(
            RemoteConfig.getInstance().getString("player_experiment_name"));
        CredentialManager credentialManager = CredentialManager.getInstance(activity);
        Long accountId = credentialManager.getEntertainmentCredentialsId();
        if (accountId != null) {
            customerPlayerData.setViewerUserId(accountId.toString());
        }

        Playable playable = videoModel.getPlayable();
        if (playable != null) {
            customerPlayerData.setSubPropertyId(playable.getPlayerAnalyticsSubPropertyId());
        }

        MuxStatsExoPlayer stats =  new MuxStatsExoPlayer(
                context, exoPlayer, "android-exoplayer",
                new CustomerData(customerPlayerData, null, null));
        stats.setPlayerView(playerView);
        int width = UiUtility.getScreenWidth(activity);
        int height = UiUtility.getScreenHeight(activity);

        stats.setScreenSize(width, height);

        return stats;
    }

    /**
     * Returns null when there is no playable. The language code is the user's preferred subtitle
     * language setting, not the language of the track being played.
     */
    @Nullable
    private CustomerVideoData createMuxVideoData() {
        Playable playable = videoModel.getPlayable();
        if (playable == null) {
            return null;
        }
        CustomerVideoData videoData = new CustomerVideoData();

        videoData.setVideoId(playable.getPlayerAnalyticsContentId());
        videoData.setVideoTitle(playable.getPlayerAnalyticsContentName());
        videoData.setVideoSeries(playable.getPlayerAnalyticsSeriesInfo());
        videoData.setVideoVariantId(playable.getPlayerAnalyticsVideoVariantId());
        videoData.setVideoVariantName(playable.getPlayerAnalyticsVideoVariantName());
        videoData.setVideoStreamType(playable.getPlayerAnalyticsStreamType());
        videoData.setVideoIsLive(PlayerUtility.isLiveTvContent(playable));
        videoData.setVideoSourceUrl(videoModel.getResolvedContentUrl());
        videoData.setVideoLanguageCode(PrivirelApplication.getInstance().getSettingsManager().getSettings().getPreferredSubtitleLanguage());

        return videoData;
    }

    private int getAudioRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_AUDIO);
    }

    /**
     * Only READY distinguishes play from pause: READY with playWhenReady true gives PLAYING, and
     * false gives PAUSED. BUFFERING maps to OPENING, and IDLE, ENDED and any unknown value map to
     * STOPPED.
     */
    private static PlayerState getPlayerState(boolean playWhenReady, int state) {
        switch (state) {
            case Player.STATE_READY:
                return playWhenReady ? PlayerState.PLAYING : PlayerState.PAUSED;
            case Player.STATE_BUFFERING:
                return PlayerState.OPENING;
            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
            default:
                return PlayerState.STOPPED;
        }
    }

    // TODO: do we need more than one video renderer, audio renderer and text renderer?
    // currently only one of each is assumed
    private int getRendererIndex(int trackType) {
        // Returns the first renderer whose type matches. It returns -1 when the player is released
        // or has no such renderer, and the track methods treat -1 as no tracks.
        if (exoPlayer == null) {
            return -1;
        }

        for (int index = 0; index < exoPlayer.getRendererCount(); index++) {
            if (exoPlayer.getRendererType(index) == trackType) {
                return index;
            }
        }

        return -1;
    }

    private int getTextRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_TEXT);
    }

    private static int getTooManyStreamsCount(Map headers) {
        // Reads the first value of the limit header, so a value list of ["3"] gives 3. -1 means
        // the header is absent or has no values, and handleHttpForbiddenError then looks for other
        // 403 causes.
        if (headers != null && headers.containsKey("Concurrent-Streams-Limit-Exceeded")) {
            List values = (List) headers.get("Concurrent-Streams-Limit-Exceeded");
            if (!Utility.isEmpty(values)) {
                return Utility.parseInt((String) values.get(0));
            }
        }

        return -1;
    }

    /**
     * Builds the TrackModel list that a track menu shows for one renderer. It returns null for a
     * missing renderer or before tracks are mapped, and it lists only tracks that the renderer
     * reports as FORMAT_HANDLED.
     */
    @Nullable
    private List getTrackModelsForRendererIndex(int rendererIndex) {
        if (rendererIndex == -1) {
            Utility.Log.d(TAG, "No track renderer, can't get tracks");
            return null;
        }

        List<TrackModel> trackModelList = null;

        MappingTrackSelector.MappedTrackInfo trackInfo =
                trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo != null) {
            trackModelList = new ArrayList();

            TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
            TrackSelectionArray trackSelectionArray = exoPlayer.getCurrentTrackSelections();

            Set<String> desiredLanguages = new HashSet<>();

            // The current manual override for this renderer, if there is one, decides which video
            // entry is marked selected.
            DefaultTrackSelector.SelectionOverride selection =
                    trackSelector.getParameters().getSelectionOverride(rendererIndex, trackGroups);

            // For audio and text, the ids of every format in every group currently selected on any
            // renderer are collected. A listed track counts as selected when its id is in this
            // set.
            if (rendererIndex != getVideoRendererIndex()) {
                for (int i = 0; i < trackSelectionArray.length; i++) {
                    TrackSelection selected = trackSelectionArray.get(i);
                    if (selected == null) {
                        continue;
                    }

                    TrackGroup trackGroup = selected.getTrackGroup();
                    for (int j = 0; j < trackGroup.length; j++) {
                        Format format = trackGroup.getFormat(j);
                        desiredLanguages.add(format.id);
                    }
                }
            }

            boolean hasTrackSelection = false;
            for (int i = 0; i < trackGroups.length; i++) {
                List<TrackModel> trackModelListForGroup = new ArrayList<>();
                TrackGroup trackGroup = trackGroups.get(i);

                for (int j = 0; j < trackGroup.length; j++) {
                    if (trackInfo.getTrackSupport(rendererIndex, i, j) ==
                            RendererCapabilities.FORMAT_HANDLED) {
                        Format format = trackGroup.getFormat(j);

                        boolean selected = false;
                        // Within one group, a track whose height is already listed is dropped. Two
                        // 720p bitrates therefore leave only the first, and the quality menu shows
                        // one entry per height.
                        if (rendererIndex == getVideoRendererIndex()) {
                            // skip if same video quality is already included
                            if (trackModelListForGroup.stream()
                                    .noneMatch(tm -> tm.getVideoHeight() == format.height)) {
                                // Only the first track of the override is compared. An override
                                // listing tracks 2 and 4 of group 1 marks only track 2 as
                                // selected.
                                selected = selection != null &&
                                        selection.groupIndex == i &&
                                        selection.tracks != null &&
                                        selection.tracks.length > 0 &&
                                        selection.tracks[0] == j;

                                trackModelListForGroup.add(new TrackModel(
                                        format.height, selected, new TrackId(i, j), format.sampleMimeType));
                            }
                        } else {
                            String language = buildLanguageString(format);
                            // Tracks without a language, and languages already listed in the same
                            // group, are skipped.
                            if (!TextUtils.isEmpty(language) &&
                                    !trackModelListContainsLanguage(language, trackModelListForGroup)) {
                                // trackModelList holds only earlier groups at this point. A "mul"
                                // track is dropped when an earlier group already contributed
                                // "mul", while other languages may still repeat across groups.
                                if ("mul".equals(language) && trackModelListContainsLanguage(language, trackModelList)) {
                                    continue;
                                }

                                selected = desiredLanguages.contains(format.id);

                                trackModelListForGroup.add(new TrackModel(
                                        language, selected, new TrackId(i, j), format.sampleMimeType));
                            }
                        }

                        // hasTrackSelection decides whether the synthetic entry added below is
                        // marked selected.
                        if (selected) {
                            hasTrackSelection = true;
                        }
                    }
                }

                trackModelList.addAll(trackModelListForGroup);
            }

            // The "_no_subtitles" entry has a null tag and is selected when no listed text track
            // is. setSubtitle recognises its language code and disables the text renderer.
            if (!trackModelList.isEmpty() && rendererIndex == getTextRendererIndex()) {
                // add empty selection for none
                trackModelList.add(new TrackModel("_no_subtitles", !hasTrackSelection, null));
            } else if (!trackModelList.isEmpty() && rendererIndex == getVideoRendererIndex()) {
                // The "_automatic" entry goes first, with height Integer.MAX_VALUE and a null tag.
                // Choosing it makes setActiveTrack clear overrides so adaptive selection resumes,
                // and it is selected when no override matched.
                TrackModel automatic = new TrackModel("_automatic", !hasTrackSelection, null);
                automatic.setVideoHeight(Integer.MAX_VALUE);
                trackModelList.add(0, automatic);
            }
        } else {
            Utility.Log.d(TAG, "No track mapping yet");
        }

        return trackModelList;
    }

    private int getVideoRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_VIDEO);
    }

    private void handleHttpForbiddenError(HttpDataSource.InvalidResponseCodeException exception) {
        // A 403 is sorted in this order. A positive stream-limit count reports that count, so 2
        // gives MAX_CONCURRENT_STREAMS_WITH_COUNT with data "2". Any other value found in the
        // limit header gives the generic limit error. Without that header, a geoblock header gives
        // GEOBLOCK, and anything else gives DOWNLOAD_FORBIDDEN. Every case is recorded to
        // Crashlytics.
        int maxCount = getTooManyStreamsCount(exception.headerFields);
        if (maxCount != -1) {
            Utility.Log.e(TAG, "Too many concurrent streams! Max count: " + maxCount);
            FirebaseCrashlytics.getInstance().recordException(
                new Exception("Too many concurrent streams! Max count: " + maxCount));

            if (maxCount > 0) {
                onError(PlayerError.MAX_CONCURRENT_STREAMS_WITH_COUNT,
                    String.format(PrivirelApplication.getLocale(), "%d", maxCount));
            } else {
                onError(PlayerError.MAX_CONCURRENT_STREAMS_GENERIC);
            }
        } else {
            if (isGeoblockError(exception.headerFields)) {
                FirebaseCrashlytics.getInstance().recordException(
                    new Exception("Geoblocked"));
                onError(PlayerError.GEOBLOCK);
            } else {
                FirebaseCrashlytics.getInstance().recordException(
                    new Exception("Download forbidden"));
                onError(PlayerError.DOWNLOAD_FORBIDDEN);
            }
        }
    }

    private void handlePlaybackStateChange(boolean playWhenReady, int state) {
        PlayerState stateMapped = getPlayerState(playWhenReady, state);

        // A seek stored while the player was not PLAYING is applied on the first PLAYING state. It
        // is cleared only if setPosition accepts it, so it can be retried on a later PLAYING
        // state.
        if (stateMapped == PlayerState.PLAYING && delayedSeekPos >= 0) {
            if (setPosition(delayedSeekPos)) {
                delayedSeekPos = -1;
            }
        }

        playerStateObservable.onNext(stateMapped);

        // STATE_ENDED is published as STOPPED like IDLE. It is separated from IDLE only by this
        // extra finished notification.
        if (state == Player.STATE_ENDED) {
            listener.onPlaybackFinished();
        }
    }

    private void handleRendererError(Exception rendererException) {
        // Two crypto codes send playback to the Widevine fallback: insufficient output protection
        // and the -2998 code. Any other crypto code is reported with the code as error data.
        // Renderer failures that are not crypto failures get a general playback error.
        if (rendererException instanceof MediaCodec.CryptoException) {
            int errorCode = ((MediaCodec.CryptoException)
                    rendererException).getErrorCode();

            Utility.Log.e(TAG, "onPlayerError() CryptoException, errorCode: {0}", errorCode);

            if (errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
                Utility.Log.e(TAG, "Insufficient output protection. Probably too high HDCP level required");
                handleWidevineError();
            } else if (errorCode == -2998) {
                Utility.Log.e(TAG, "Unsupported stream protection. Probably too high HDCP level required");
                handleWidevineError();
            } else {
                FirebaseCrashlytics.getInstance().recordException(rendererException);
                onError(PlayerError.DRM_PLAYBACK_ERROR_WITH_DATA,
                        Integer.toString(errorCode));
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(rendererException);
            onError(PlayerError.PLAYBACK_ERROR_GENERAL);
        }
    }

    private void handleSourceError(IOException sourceException) {
        // Only HTTP 403 goes to the forbidden handling; other response codes fall through to the
        // connection error.
        if (sourceException instanceof HttpDataSource.InvalidResponseCodeException &&
                ((HttpDataSource.InvalidResponseCodeException)
                        sourceException).responseCode == 403) {

            handleHttpForbiddenError((HttpDataSource.InvalidResponseCodeException)
                    sourceException);
        } else if (sourceException instanceof BehindLiveWindowException) {
            // Falling behind the live window is not shown to the user. The host is asked to
            // reinitialize if it implements PlayerInterface, and nothing happens otherwise.
            if (context instanceof PlayerInterface) {
                ((PlayerInterface) context).reinitialize();
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(sourceException);
            onError(PlayerError.PLAYBACK_CONNECTION_ERROR);
        }
    }

    private void handleWidevineError() {
        // While WidevineUtil still allows an L1 attempt, it marks L1 as failed, reports the
        // reattempt error and asks the host to reinitialize. Once L1 is no longer attempted, the
        // failure is final and reported as DRM_PLAYBACK_ERROR.
        if (WidevineUtil.shouldAttemptWidevineL1Playback()) {
            Utility.Log.d(TAG, "Widevine error received, trying L3");

            WidevineUtil.setWidevineL1PlaybackFailed(true);
            onError(PlayerError.DRM_PLAYBACK_ERROR_REATTEMPT);
            if (context instanceof PlayerInterface) {
                ((PlayerInterface) context).reinitialize(); // retry with L3
            }
        } else {
            onError(PlayerError.DRM_PLAYBACK_ERROR);
        }
    }

    private static boolean isGeoblockError(Map headers) {
        return headers != null && headers.containsKey("Stream-Playback-Geoblocked");
    }

    private void onError(PlayerError error) {
        onError(error, null);
    }

    /**
     * The log line runs on the calling thread, but the listener call is posted to uiThreadHandler.
     * listener.onError therefore runs on that handler's looper even when the error comes from the
     * integrity check subscription.
     */
    private void onError(PlayerError error, String errorData) {
        Utility.Log.d(TAG, "onError: error=%s, errorData=%s", error, errorData);
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, errorData);
            }
        });
    }

    /**
     * Every caller here passes a renderer index as trackType. A track tagged with a TrackId
     * becomes a single-track override on that renderer, while a null tag, as on the synthetic
     * entries, clears that renderer's overrides. Nothing changes before tracks are mapped.
     */
    private void setActiveTrack(int trackType, @Nullable TrackModel track) {
        MappingTrackSelector.MappedTrackInfo trackInfo =
                trackSelector.getCurrentMappedTrackInfo();

        if (trackInfo == null) {
            Utility.Log.e(TAG, "setActiveTrack() no currentMappedTrackInfo, can't set track");
            return;
        }

        TrackId trackId = (TrackId) track.getTag();

        DefaultTrackSelector.Parameters.Builder paramBuilder = trackSelector.buildUponParameters();

        if (trackId != null) {
            DefaultTrackSelector.SelectionOverride override =
                new DefaultTrackSelector.SelectionOverride(trackId.groupId, trackId.trackId);
            paramBuilder.setSelectionOverride(trackType, trackInfo.getTrackGroups(trackType), override);
        } else {
            paramBuilder.clearSelectionOverrides(trackType);
        }

        trackSelector.setParameters(paramBuilder);
    }

    /**
     * Matching is by exact string, so each model in the list needs a non-null language code.
     */
    private boolean trackModelListContainsLanguage(String languageCode, List<TrackModel> trackModels) {
        for (TrackModel trackModel : trackModels) {
            if (trackModel.getLanguageCode().equals(languageCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the license server URL, the upfront token, the merchant identity and the custom data
     * from the entitlement into the callback. It must run before the player asks for a license;
     * initializationComplete calls it before prepare.
     */
    public static void updateDrmData(DrmTodayMediaDrmCallback callback, Entitlement entitlement) {
        callback.setDefaultLicenseServerUrl(entitlement.getWidevineLicenseServerURL());
        callback.setUpfrontAuthenticationToken(entitlement.getUpFrontAuthToken());

        Merchant merchant = new Merchant();
        merchant.setMerchant(entitlement.getMerchant());
        merchant.setSessionId(entitlement.getSessionId());
        merchant.setUserId(entitlement.getUserId());
        callback.setMerchant(merchant);

        callback.setCustomData(entitlement.getCustomData());
    }

    /**
     * All three must hold: the remote flag, the user's analytics setting, and a network connection
     * at the time init runs.
     */
    private boolean useMux() {
        return RemoteConfig.getInstance().getBoolean("mux_enabled") &&
               SettingsUtil.isAnalyticsAllowed(context) &&
               Utility.isNetworkAvailable(context);
    }

    @Override
    public void close(Activity activity) {
        if (exoPlayer != null) {
            // Stop position and duration are reported before release, since both are lost once the
            // player is released.
            eventListener.onPlaybackStopped(context, this, videoModel, exoPlayer.getCurrentPosition(), exoPlayer.getDuration());
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
        }

        trackSelector = null;
        drmCallback = null;
        mediaDataSourceFactory = null;
        trackSelectionFactory = null;

        // Disposing the state subscription stops the debounced bitrate updates that use
        // trackSelector.
        if (stateObserver != null) {
            stateObserver.dispose();
            stateObserver = null;
        }

        if (muxStats != null) {
            muxStats.release();
            muxStats = null;
        }
    }

    @Override
    public void duckVolume() {
        if (exoPlayer != null) {
            // Plays at 10% volume while audio focus is shared; restoreVolume returns it to full
            // volume.
            exoPlayer.setVolume(0.1f);
        }
    }

    @Override
    public String getAnalyticsDeviceId() {
        return CredentialManager.getInstance(context).getDeviceId();
    }

    @Override
    public List getAudioLanguages() {
        return getTrackModelsForRendererIndex(getAudioRendererIndex());
    }

    @Override
    public int getBufferedSec() {
        // Gives the buffered time ahead of the playhead in whole seconds. A buffered position of
        // 15500 ms at position 3200 ms gives 12300 / 1000 = 12.
        return exoPlayer != null ?
                (int) ((exoPlayer.getBufferedPosition() - exoPlayer.getCurrentPosition()) / 1000)
                : 0;
    }

    @Override
    public long getDuration() {
        // TIME_UNSET, which is reported before the duration is known, becomes 0. setPosition then
        // skips its upper clamp.
        return exoPlayer != null && exoPlayer.getDuration() != C.TIME_UNSET ?
                exoPlayer.getDuration() : 0;
    }

    @Override
    public PlayerState getPlayerState() {
        // Without a player the state is STOPPED; otherwise it uses the same mapping as the
        // published state.
        return exoPlayer != null ? getPlayerState(exoPlayer.getPlayWhenReady(),
                exoPlayer.getPlaybackState()) : PlayerState.STOPPED;
    }

    @Override
    public String getPlayerType() {
        return "exoplayer";
    }

    @Override
    public long getPosition() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
    }

    @Override
    public List getSubtitleLanguages() {
        return getTrackModelsForRendererIndex(getTextRendererIndex());
    }

    @Override
    public List getVideoTracks() {
        return getTrackModelsForRendererIndex(getVideoRendererIndex());
    }

    @Override
    public void init(Context context, VideoModel media, ViewGroup viewContainer,
                     PlayerListener listener, PlayerEventListener eventListener,
                     boolean autoplay) {
        // initialized is set only by initializationComplete. This guard therefore stops init once
        // media is loaded, but not a second init before that.
        if (initialized) {
            return;
        }

        Utility.Log.v(TAG, "Initializing ExoPlayer");

        this.listener = listener;
        this.eventListener = eventListener;
        this.context = context;
        this.videoModel = media;
        this.viewContainer = (AspectRatioFrameLayout) viewContainer;
        // The cast requires the container to be an AspectRatioFrameLayout. FIT keeps the whole
        // picture visible until setAspectRatio changes the mode.
        this.viewContainer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        // The DRM model gets the same device id that analytics reports through
        // getAnalyticsDeviceId.
        this.videoModel.getDrmModel().setDrmDeviceId(
                CredentialManager.getInstance(context).getDeviceId());

        this.autoplay = autoplay;

        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // Bandwidth samples arrive through uiThreadHandler at onBandwidthSample, which only logs
        // them.
        bandwidthMeter.addEventListener(uiThreadHandler, this);

        // This must come after the meter is built, because the metered factory takes the meter
        // when it is created.
        mediaDataSourceFactory = buildDataSourceFactory(true);

        trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
        // Finnish is preferred for audio and text wherever the tracks offer it. The video size
        // limit is added later by the pre-draw listener.
        trackSelector.setParameters(new DefaultTrackSelector.ParametersBuilder(context)
                .setPreferredTextLanguage("fi")
                .setPreferredAudioLanguage("fi")
                .build());

        // TODO: optimally buffer sizes should depend on the media bitrate

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        MIN_BUFFER_MS,
                        MAX_BUFFER_MS,
                        BUFFER_FOR_PLAYBACK_MS,
                        BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();

        Utility.Log.d(TAG, "buffer sizes: min %d (%d) max %d (%d) pb %d (%d) pbrb %d (%d)",
                MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                MAX_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);

        // The 2000 ms release timeout bounds how long release in close may wait for the playback
        // thread.
        exoPlayer = new ExoPlayer.Builder(context, new DefaultRenderersFactory(context))
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setReleaseTimeoutMs(2000)
                .build();
        exoPlayer.addListener(this);

        // This listener caps bitrate on sustained frame drops and forwards video format changes.
        exoPlayer.addAnalyticsListener(new ExoPlayerAnalyticsListener());

        SurfaceView playerView = new SurfaceView(context);
        // setSecure keeps DRM video out of screenshots and off non-secure displays.
        playerView.setSecure(videoModel.isDRMRequired());
        playerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        viewContainer.addView(playerView);
        exoPlayer.setVideoSurfaceView(playerView);

        // The subtitle view is added after the video surface so captions draw above it. Cues are
        // fed to it by the onCues listener below.
        SubtitleView subtitleView = new SubtitleView(context);
        subtitleView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // Captions use the default text colour with no background box, a black drop shadow and a
        // sans-serif typeface.
        subtitleView.setStyle(new CaptionStyleCompat(CaptionStyleCompat.DEFAULT.foregroundColor,
                Color.TRANSPARENT, CaptionStyleCompat.DEFAULT.windowColor,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK,
                Typeface.create("sans-serif", Typeface.NORMAL)));
        subtitleView.setApplyEmbeddedStyles(false);
        // Text height is 5% of the view height, ignoring padding. Embedded styles and font sizes
        // are turned off so this style applies to every cue.
        subtitleView.setFractionalTextSize(0.05f, true);
        subtitleView.setApplyEmbeddedFontSizes(false);
        viewContainer.addView(subtitleView);

        viewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so the size limit comes from the
                // first measured layout only.
                viewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                // trackSelector could be already null if exoPlayer was closed immediately after initialized
                if (trackSelector == null) {
                    return true;
                }

                // get the actual size that exoPlayer will use and limit video input from server to
                // same amount of pixels
                int width = viewContainer.getMeasuredWidth();
                int height = viewContainer.getMeasuredHeight();

                // huawei: limit max size to 1280x720
                if ("huawei".equals(Build.MANUFACTURER.toLowerCase())) {
                    width = Math.min(1280, width);
                    height = Math.min(720, height);
                }

                Utility.Log.d(TAG, "view port size %dx%d", width, height);
                // The longer side becomes the maximum width and the shorter side the maximum
                // height. A portrait 1080x2340 container therefore allows video up to 2340x1080.
                trackSelector.setParameters(trackSelector.buildUponParameters()
                        .setMaxVideoSize(Math.max(width, height), Math.min(height, width)));

                return true;
            }
        });

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onCues(com.google.android.exoplayer2.text.CueGroup cueGroup) {
                subtitleView.setCues(cueGroup.cues);
            }
        });

        // The collector is created only after the player and surface exist, because it binds to
        // both.
        if (useMux()) {
            muxStats = createMuxStats(playerView);
        }

        // Only DRM content waits for the integrity check. Readiness is reported only on an OK
        // result, and every other result or failure becomes a DRM error.
        boolean checkIntegrity = videoModel.isDRMRequired();
        if (checkIntegrity) {
            PrivirelApplication.getInstance().getIntegrityChecker().checkIntegrity()
                    .subscribe(integrityResult -> {
                        if (integrityResult == IntegrityResult.OK) {
                            Utility.Log.d(TAG, "Device integrity ok");
                            // The success path posts onPlayerInitialized to the handler, while the
                            // non-DRM path below calls it directly on the current thread.
                            uiThreadHandler.post(() -> listener.onPlayerInitialized());
                        } else {
                            PlayerError error;
                            // A clock failure gets its own error, DRM_CLOCK_ERROR. Every other
                            // non-OK result becomes DRM_INTEGRITY_ERROR.
                            if (integrityResult == IntegrityResult.CLOCK_ERROR) {
                                Utility.Log.e(TAG, "Device integrity failure: clock");
                                FirebaseCrashlytics.getInstance().recordException(
                                        new Exception("Device integrity failure: clock"));
                                error = PlayerError.DRM_CLOCK_ERROR;
                            } else {
                                Utility.Log.e(TAG, "Device integrity failure");
                                FirebaseCrashlytics.getInstance().recordException(
                                        new Exception("Device integrity failure"));
                                error = PlayerError.DRM_INTEGRITY_ERROR;
                            }

                            onError(error);
                        }
                    }, throwable -> {
                        Utility.Log.e(TAG, "Error in checking integrity " + throwable);
                        onError(PlayerError.DRM_INTEGRITY_ERROR);
                    });
        } else {
            listener.onPlayerInitialized();
        }

        // force lowest bitrate while scrubbing once playback has settled
        stateObserver = observeState()
                .debounce(500, TimeUnit.MILLISECONDS)
                .filter(playerState -> playerState == PlayerState.PLAYING)
                .subscribe(playerState -> {
                    // Runs only after the state has stayed PLAYING for 500 ms, and sets the force
                    // flag to the current scrubbing value, so false clears it again. RxJava's
                    // timed debounce emits on its computation scheduler, so this runs off the
                    // handler thread.
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .setForceLowestBitrate(scrubbing));
                });
    }

    @Override
    public void initializationComplete() {
        // The flag is set first, so any later init call returns at once.
        initialized = true;

        if (muxStats != null) {
            muxStats.videoChange(createMuxVideoData());
        }

        // Building the source creates the DRM callback that the next step fills. The order must
        // stay: build the source, update DRM data, then prepare.
        MediaSource mediaSource = buildMediaSource(videoModel);

        if (drmCallback != null && videoModel.getDrmModel().getEntitlement() != null) {
            updateDrmData(drmCallback, videoModel.getDrmModel().getEntitlement());
        }

        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        // The player prepares either way; autoplay only decides whether it starts rendering once
        // it is ready.
        exoPlayer.setPlayWhenReady(autoplay);

        Playable playable = videoModel.getPlayable();
        // Live TV and watchable events start at the default position, which for a live window is
        // near the live edge. Other content seeks to 0; since the player is not PLAYING yet, that
        // is stored in delayedSeekPos and applied when playback starts. The playable must be
        // non-null here.
        if (PlayerUtility.isLiveTvContent(playable) ||
                playable.getContentType() == Playable.ContentType.WATCHABLE_EVENT) {
            exoPlayer.seekToDefaultPosition();
        } else {
            setPosition(0);
        }

        // The start position is reported in whole seconds, so 4500 ms gives 4.
        eventListener.onPlaybackStarted(context, this, videoModel, Long.valueOf(exoPlayer.getCurrentPosition()/1000).intValue());
    }

    @Override
    public boolean isAffectedByAudioFocus() {
        return true;
    }

    @Override
    public void midStreamContentChange() {
        // Tells the collector that the program changed within the same stream and sends fresh
        // metadata. Without a collector this does nothing.
        if (muxStats != null) {
            CustomerVideoData muxVideoData = createMuxVideoData();
            muxStats.programChange(muxVideoData);
        }
    }

    /**
     * Returns the BehaviorSubject, so a subscriber first receives the current state and then every
     * change.
     */
    public Observable observeState() {
        return playerStateObservable;
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        Utility.Log.v(TAG, "Estimated download bitrate %d", bitrateEstimate);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        // NOP
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Utility.Log.d(TAG, "onIsPlayingChanged() " + isPlaying);

        // Widevine L1 playback attempt detection:
        if (isPlaying && videoModel.isDRMRequired() &&
                !(videoModel instanceof OfflineVideoModel) &&
                WidevineUtil.shouldAttemptWidevineL1Playback()) {
            WidevineUtil.writeWidevineL1PlaybackFailed(false);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // This and onPlaybackStateChanged feed the same mapping. Each reads the other half of the
        // state from the player.
        handlePlaybackStateChange(playWhenReady, exoPlayer.getPlaybackState());
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // NOP
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        handlePlaybackStateChange(exoPlayer.getPlayWhenReady(), state);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Utility.Log.e(TAG, "onPlayerError()", error);

        // Only ExoPlaybackException carries a source or renderer type. Any other
        // PlaybackException, or another ExoPlaybackException type, is recorded and reported as a
        // general error.
        ExoPlaybackException exoError = error instanceof ExoPlaybackException ?
                (ExoPlaybackException) error : null;

        if (exoError != null && exoError.type == ExoPlaybackException.TYPE_SOURCE) {
            handleSourceError(exoError.getSourceException());
        } else if (exoError != null && exoError.type == ExoPlaybackException.TYPE_RENDERER) {
            handleRendererError(exoError.getRendererException());
        } else {
            FirebaseCrashlytics.getInstance().recordException(error);
            onError(PlayerError.PLAYBACK_ERROR_GENERAL);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // NOP
    }

    @Override
    public void onRenderedFirstFrame() {
        Utility.Log.d(TAG, "onRenderedFirstFrame");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // NOP
    }

    @Override
    public void onTracksChanged(com.google.android.exoplayer2.Tracks tracks) {
        // Lists are rebuilt from the current mapping on every track change and pushed to the
        // matching subjects.
        List textTrackModels = getSubtitleLanguages();
        textTracksObservable.onNext(textTrackModels == null ?
                Collections.emptyList() : textTrackModels);
        List audioTrackModels = getAudioLanguages();
        audioTracksObservable.onNext(audioTrackModels == null ?
                Collections.emptyList() : audioTrackModels);
        List videoTrackModels = getVideoTracks();
        videoTracksObservable.onNext(videoTrackModels == null ?
                Collections.emptyList() : videoTrackModels);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (viewContainer != null) {
            // The display aspect includes the pixel ratio, so 1440x1080 with a ratio of 1.333
            // gives 1440 × 1.333 / 1080 ≈ 1.78. A zero height falls back to 1 instead of dividing
            // by zero.
            viewContainer.setAspectRatio(
                    videoSize.height == 0 ? 1 : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
        }
    }

    @Override
    public void pause() {
        Utility.Log.d(TAG, "pause()");
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void play() {
        Utility.Log.d(TAG, "play()");
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public boolean readyToSeek() {
        return exoPlayer != null && exoPlayer.isCurrentWindowSeekable();
    }

    @Override
    public void restoreVolume() {
        if (exoPlayer != null) {
            exoPlayer.setVolume(1);
        }
    }

    @Override
    public void setAspectRatio(AspectRatio aspectRatio) {
        if (viewContainer != null) {
            // context must be an Activity here, since the display size comes from its window
            // manager.
            Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

            // Fill needs a known video size and display size; otherwise the mode falls back to
            // FIT.
            if (aspectRatio == AspectRatio.ASPECT_FILL &&
                    videoWidth > 0 && videoHeight > 0 &&
                    size.x > 0 && size.y > 0) {

                float displayAspectRatio = (float) size.x / size.y;
                float videoAspectRatio = (float) videoWidth / videoHeight;

                // The side that must be filled stays fixed. A 2400x1080 display (2.22) with
                // 1920x1080 video (1.78) is wider than the video, so the width is fixed and the
                // top and bottom are cropped.
                if (displayAspectRatio > videoAspectRatio) {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
                } else {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
                }
            }

            viewContainer.setResizeMode(resizeMode);
        }
    }

    @Override
    public void setAudioTrack(TrackModel trackModel) {
        setActiveTrack(getAudioRendererIndex(), trackModel);
    }

    @Override
    public boolean setPosition(long pos) {
        Utility.Log.d(TAG, "setPosition " + pos);

        long duration = getDuration();
        // The target is clamped to [0, duration] when the duration is known. 75000 ms against a
        // 60000 ms duration gives 60000, and -500 gives 0.
        pos = duration > 0 ? Math.min(pos, duration) : pos;
        pos = Math.max(0, pos);

        // ensure player is ready to seek
        if (exoPlayer != null && getPlayerState() == PlayerState.PLAYING) {

            // While scrubbing, seeks snap toward the drag direction: backward seeks take the
            // previous sync frame and forward seeks take the next one. Other seeks take the
            // closest sync frame.
            if (scrubbing) {
                exoPlayer.setSeekParameters(pos < getPosition() ? SeekParameters.PREVIOUS_SYNC : SeekParameters.NEXT_SYNC);
            } else {
                exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
            }

            exoPlayer.seekTo(pos);

            return true;
        } else {
            // The pending seek is stored already clamped against the duration known now, which may
            // be 0. Returning false tells callers the seek is still pending.
            delayedSeekPos = pos;
            return false;
        }

    }

    @Override
    public void setSubtitle(TrackModel trackModel) {
        Utility.Log.d(TAG, "setSubtitle() subtitle: %s", trackModel);

        // A null model and the synthetic "_no_subtitles" entry both disable the text renderer. Any
        // other model re-enables it and then sets it as the override.
        boolean disabled = trackModel == null ||
                "_no_subtitles".equals(trackModel.getLanguageCode());

        int textRendererIndex = getTextRendererIndex();

        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setRendererDisabled(textRendererIndex, disabled));

        if (!disabled) {
            setActiveTrack(textRendererIndex, trackModel);
        }
    }

    @Override
    public void setTracks(TrackModel audioTrack, TrackModel subtitle) {
        // Audio is set before subtitles. Each call changes the selector parameters on its own.
        setAudioTrack(audioTrack);
        setSubtitle(subtitle);
    }

    @Override
    public void setVideoTrack(TrackModel videoModel) {
        setActiveTrack(getVideoRendererIndex(), videoModel);
    }

    private class ExoPlayerAnalyticsListener implements AnalyticsListener {
        /**
         * lowFramesEvents counts heavy-drop reports whose gaps from the previous heavy report stay
         * within ten seconds. lastLowFramesEventTime holds the time of the last such report.
         */
        private int lowFramesEvents = 0;
        private EventTime lastLowFramesEventTime;

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames,
                long elapsedMs) {
            Utility.Log.d(TAG, "Dropped frames %d %d", droppedFrames, elapsedMs);

            if (exoPlayer == null) {
                return;
            }

            Format videoFormat = exoPlayer.getVideoFormat();

            if (videoFormat == null) {
                return;
            }

            // if more than 25% of frames are dropped, limit bitrate to one step below actual media bitrate
            boolean shouldLimitBitrate = false;
            // The drop rate is in frames per second, compared with a quarter of the stream frame
            // rate. 20 frames dropped over 1000 ms gives 20 fps, which is above 6.25 for 25 fps
            // video.
            float fps = droppedFrames / (elapsedMs / 1000.0f);
            float qualityLimitTresholdFps = videoFormat.frameRate * 0.25f;

            if (fps > qualityLimitTresholdFps) {
                shouldLimitBitrate = true;

                if (lastLowFramesEventTime != null &&
                    eventTime.realtimeMs - lastLowFramesEventTime.realtimeMs > 10000) {
                    // if previous dropped frame event has been over ten seconds ago,
                    // causality between the two cant be determined. Reset
                    // frames limit detection counter.
                    lowFramesEvents = 0;
                }

                lowFramesEvents++;
                lastLowFramesEventTime = eventTime;
            }

            // The cap is applied on the fourth heavy-drop report, and the counter restarts.
            // Reports at 0, 3, 6 and 9 seconds trigger it, while a gap of more than ten seconds
            // starts the count over.
            if (shouldLimitBitrate && lowFramesEvents >= 4) {
                lowFramesEvents = 0;
                DefaultTrackSelector.Parameters.Builder builder =
                        trackSelector.buildUponParameters();

                // Capping one below the current bitrate makes the selector pick only lower
                // variants. A format at 3000000 gives a cap of 2999999, and the cap stays for the
                // rest of the session.
                int maxBitrate = videoFormat.bitrate - 1;

                Utility.Log.d(TAG, "set max bitrate to %d due to low fps", maxBitrate);

                trackSelector.setParameters(
                        builder.setMaxVideoBitrate(maxBitrate));
            }
        }

        @Override
        public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            Utility.Log.d(TAG, "onLoadCanceled " + loadEventInfo.uri);
        }

        @Override
        public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            Utility.Log.d(TAG, "onLoadCompleted " + loadEventInfo.uri);
        }

        @Override
        public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            Utility.Log.d(TAG, "onLoadError " + loadEventInfo.uri);
        }

        @Override
        public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
            Utility.Log.d(TAG, "onLoadStarted " + loadEventInfo.uri);
        }

        @Override
        public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                DecoderReuseEvaluation decoderReuseEvaluation) {
            Utility.Log.d(TAG, "sample mime type %s, format bitrate: %d, %dx%dp%f",
                    format.sampleMimeType, format.bitrate,
                    format.width, format.height, format.frameRate);
            // The size that setAspectRatio uses is updated only for video formats while a listener
            // is set, and the listener gets the new bitrate at the same time.
            if (listener != null) {
                if (MimeTypes.isVideo(format.sampleMimeType)) {
                    videoWidth = format.width;
                    videoHeight = format.height;
                    listener.onBitrateChanged(format.bitrate);
                }
            }
        }
    }
}
