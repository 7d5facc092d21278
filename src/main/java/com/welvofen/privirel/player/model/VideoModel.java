/*
 * Base class for the per-content-type player models. It holds the playable, its original and
 * resolved URLs, margins, DRM model and usage stats, and it works out the stream type from the
 * resolved URL. Subclasses supply the playback URL, the entitlement step, the download URL and
 * analytics details. entitleVideo runs the DRM model's initialization before handing off to the
 * subclass's doEntitleVideo. URL failures pass through reportPlaybackUrlError, which sends
 * analytics before it notifies the listener. UrlResolveTask follows redirects on a background
 * thread and posts its result back to the main looper.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.welvofen.privirel.player.PlayerError;
import com.welvofen.privirel.player.PlayerErrorEvent;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Ascii;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import privirel.RetrofitUtil;
import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.UsageStats;

/**
 * Abstract VideoModel class
 * Subclasses encapsulate all per-content-type player functionality
 */

public abstract class VideoModel {

    private static String TAG = VideoModel.class.getSimpleName();

    protected Playable playable;

    // Optional start and end margins
    protected Integer marginStart;
    /**
     * Both margins stay null until a subclass copies them from its play-URL response.
     */
    protected Integer marginEnd;

    private String originalContentUrl;
    private String resolvedContentUrl;

    private DrmModel drmModel;

    private String deviceId; // Needed to send IR along analytics events

    private UsageStats receivedUsageStats;

    /**
     * Only setResolvedContentUrl changes this, so it stays Unknown until a resolved URL is stored.
     */
    private VideoStreamType videoStreamType = VideoStreamType.Unknown;

    /**
     * Epoch milliseconds that entitleVideo has already moved five minutes earlier; -1 means no
     * expiry is known.
     */
    private long entitlementValidTo = -1;

    /**
     * Taken when the model is constructed, on the elapsed-realtime clock. The "age" error
     * parameter therefore counts seconds since creation and is not affected by wall-clock changes.
     */
    private long initTimeStamp = SystemClock.elapsedRealtime();

    protected VideoModel() {
    }

    /**
     * Subclasses send the protocol string in play-link requests, for example "dash". Unknown has
     * no protocol, so its getProtocol returns null.
     */
    public enum VideoStreamType {
        Unknown(null),
        HLS("hls"),
        DASH("dash"),
        SS("mss");

        private String protocol;

        VideoStreamType(String protocol) {
            this.protocol = protocol;
        }

        public String getProtocol() {
            return protocol;
        }
    }

    /**
     * VideoModelFactory calls this right after construction. Subclass casts of playable depend on
     * it having been set.
     */
    void initialize(Playable playable) {
        this.playable = playable;
    }

    /**
     * Base default of false. Subclasses override it, and entitleVideo uses it to decide whether to
     * skip entitlement.
     */
    public boolean isDRMRequired() {
        return false;
    }

    void setOriginalContentUrl(String url) {
        this.originalContentUrl = url;
    }

    void setResolvedContentUrl(String url) {
        this.resolvedContentUrl = url;
        // A null or empty URL gives Unknown without running inference. A URL ending in ".mpd"
        // makes Util return 0, which maps to DASH. One ending in "/Manifest" is lower-cased,
        // matched, and gives SS.
        videoStreamType = TextUtils.isEmpty(url) ? VideoStreamType.Unknown : convertExoPlayerContentType(inferContentType(url));
        Utility.Log.v(TAG, "setResolvedContentUrl: %s, videoStreamType: %s", url, videoStreamType);
    }

    void setReceivedUsageStats(UsageStats usageStats) {
        this.receivedUsageStats = usageStats;
    }

    public Playable getPlayable() {
        return playable;
    }

    public String getResolvedContentUrl() {
        return resolvedContentUrl;
    }

    String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getMarginStart() {
        return marginStart;
    }

    public Integer getMarginEnd() {
        return marginEnd;
    }

    public void setDrmModel(DrmModel drmModel) {
        this.drmModel = drmModel;
    }

    public abstract ListenerConnection getPlaybackUrl(Context context, PlaybackUrlListener playbackUrlListener);

    public interface PlaybackUrlListener {

        void onPlaybackUrlReceived(String url);
        void onPlaybackUrlFailure(Throwable error);
    }

    /**
     * Analytics are sent first, and only then does the listener hear about the failure.
     */
    void reportPlaybackUrlError(PlaybackUrlListener listener, Throwable error) {
        reportPlaybackUrlErrorToAnalytics(error);
        listener.onPlaybackUrlFailure(error);
    }

    public void entitleVideo(EntitlementListener listener) {
        if (!isDRMRequired()) {
            Utility.Log.d(TAG, "entitleVideo: No entitlement required, completing immediately");
            // -1 tells the listener there is no expiry to track.
            listener.onVideoEntitlementSuccess(-1);
            return;
        }

        // DRM is required here, but setDrmModel was never called with a model, so the result is a
        // GENERIC failure without any entitlement attempt.
        if (getDrmModel() == null) {
            listener.onVideoEntitlementFailure(PlayerError.GENERIC);
            return;
        }

        // The subclass's entitlement runs only after the DRM model reports that initialization is
        // complete.
        getDrmModel().initialize(this, new DrmModel.DrmInitializationListener() {
            @Override
            public void initializationComplete() {
                doEntitleVideo(new EntitlementListener() {
                    @Override
                    public void onVideoEntitlementSuccess(long validTo) {
                        if (validTo != -1) {
                            // Five minutes is 300,000 ms. A server validTo of 1,000,300,000
                            // becomes 1,000,000,000, so the listener gets an expiry five minutes
                            // before the server's.
                            entitlementValidTo = validTo - 5 * 60 * 1000;
                            Utility.Log.v(TAG, "entitlementUpdated: live stream valid to: %s", new Date(entitlementValidTo).toString());
                        } else {
                            entitlementValidTo = -1;
                        }

                        listener.onVideoEntitlementSuccess(entitlementValidTo);
                    }

                    @Override
                    public void onVideoEntitlementFailure(PlayerError error) {
                        listener.onVideoEntitlementFailure(error);
                    }
                });
            }
        });
    }

    public abstract void doEntitleVideo(EntitlementListener listener);

    public interface EntitlementListener {
        void onVideoEntitlementSuccess(long validTo);
        void onVideoEntitlementFailure(PlayerError error);
    }

    public abstract Single getDownloadUrl(Context context);

    public DrmModel getDrmModel() {
        return drmModel;
    }

    public UsageStats getReceivedUsageStats() {
        return receivedUsageStats;
    }

    public void sendErrorAnalytics(PlayerErrorEvent errorEvent) {
        // Integer division drops partial seconds: 2,500 ms since creation is reported as "1".
        errorEvent.addParam("age", Long.toString((SystemClock.elapsedRealtime() - initTimeStamp) / 1000));
        if (deviceId != null) {
            errorEvent.addParam("ir", deviceId);
        }
        addErrorAnalyticsParam(errorEvent);

        // Every event sent here is also recorded as a non-fatal Crashlytics exception labelled
        // with the event's analytics label, URL failures included.
        FirebaseCrashlytics.getInstance().recordException(new Exception("DRM Error: " + errorEvent.getAnalyticsLabel()));
    }

    protected abstract void addErrorAnalyticsParam(PlayerErrorEvent errorEvent);

    @Override
    public String toString() {
        return this.getClass() + "\n playable " + playable
                + "\n originalContentUrl " + originalContentUrl
                + "\n resolvedContentUrl " + resolvedContentUrl;
    }

    // URLs may lack a file extension, so SS content ending in "/manifest" is detected here
    // before falling back to Util.inferContentType (0 = DASH, 1 = SS, 2 = HLS)

    private int inferContentType(String contentUrl) {
        if (contentUrl != null && Ascii.toLowerCase(contentUrl).endsWith("/manifest")) {
            return 1;
        }

        return Util.inferContentType(contentUrl);
    }

    /**
     * Any value other than 0, 1 or 2 maps to Unknown.
     */
    private static VideoStreamType convertExoPlayerContentType(int type) {
        switch (type) {
            case 1:
                return VideoStreamType.SS;
            case 0:
                return VideoStreamType.DASH;
            case 2:
                return VideoStreamType.HLS;
            default:
                return VideoStreamType.Unknown;
        }
    }

    protected abstract String getUrlGetAnalyticsEventType();

    private void reportPlaybackUrlErrorToAnalytics(Throwable throwable) {
        Utility.Log.e(TAG, "initialize: failed to resolve URL for %s", playable.getContentName());
        // A geoblock ResolveError gives "geoblocked" and any other ResolveError gives
        // "resolve_url". Anything else takes the subclass's event type. If the subclass returns
        // null, no analytics are sent.
        String eventType = null;
        if (throwable instanceof ResolveError) {
            ResolveError e = (ResolveError)throwable;
            if (e.isGeoblockError()) {
                eventType = "geoblocked";
            } else {
                eventType = "resolve_url";
            }
        } else {
            eventType = getUrlGetAnalyticsEventType();
        }

        if (eventType != null) {
            // "a" carries the status code and "e" the message that RetrofitUtil pulls from the
            // throwable.
            sendErrorAnalytics(new PlayerErrorEvent(eventType)
                    .addParam("a", String.valueOf(RetrofitUtil.getStatusCode(throwable)))
                    .addParam("e", RetrofitUtil.getErrorMessage(throwable)));
        }
    }

    /**
     * Wraps a PlaybackUrlListener as an RxJava Consumer. Subclasses also call accept directly to
     * report guard failures synchronously.
     */
    class PlaybackUrlErrorListener implements Consumer<Throwable> {

        private final PlaybackUrlListener listener;

        PlaybackUrlErrorListener(PlaybackUrlListener listener) {
            this.listener = listener;
        }

        @Override
        public void accept(Throwable throwable) {
            reportPlaybackUrlError(listener, throwable);
        }
    }

    // Task for resolving the final URL for the stream (by following redirections).
    // Returned to callback after url received or if fetching failed
    public static class UrlResolveTask {
        /**
         * Results are kept in fields so the runnable posted to the main thread can read what the
         * background step wrote.
         */
        private ResolveError resolveError;
        private String resolvedUrl;
        /**
         * Every task instance gets its own single-thread executor and a handler bound to the main
         * looper.
         */
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        public interface ResolveTaskListener {
            void urlResolveFinished(String resolvedUrl);
            void urlResolveFailed(ResolveError error);
        }

        private ResolveTaskListener listener = null;

        void execute(final String originalUrl, final String userAgent, final ResolveTaskListener resolveListener) {
            executor.execute(() -> {
                // The listener is assigned on the executor thread and read later in the posted
                // runnable.
                listener = resolveListener;

                try { // Heavy work in try-block
                    URL url = Utility.getRedirectedURL(new URL(originalUrl), userAgent);
                    // A null redirect result leaves resolvedUrl null, and the listener then
                    // receives urlResolveFinished(null).
                    if (url != null) {
                        resolvedUrl = url.toString();
                    }
                } catch (Exception e) {
                    // Exceptions other than ResolveError, such as a malformed URL, are only
                    // logged. The listener still gets urlResolveFinished with whatever resolvedUrl
                    // holds.
                    if (e instanceof ResolveError) {
                        resolveError = (ResolveError)e;
                    }
                    Utility.Log.e(TAG, "UrlResolveTask: execute: %s", e.toString());
                }

                // Deliver the result on the main thread
                handler.post(()->{
                    if (listener != null) {
                        // A stored ResolveError wins over any resolved URL.
                        if (resolveError != null) {
                            listener.urlResolveFailed(resolveError);
                        } else {
                            listener.urlResolveFinished(resolvedUrl);
                        }
                    }
                });
            });
        }
    }
}
