/*
 * Gets a trailer's stream URL in two steps: it requests a play URL for the preferred play link,
 * then follows redirects with UrlResolveTask. The result goes to the listener held by the returned
 * ListenerConnection. Each asynchronous callback checks isAlive first, so a connection that is no
 * longer alive stops delivery. Trailers never need DRM, cannot be downloaded, and report failures
 * as "get_trailer_url" with the content id as "wid".
 */
package com.welvofen.privirel.player.model;

import android.content.Context;
import android.text.TextUtils;

import com.welvofen.privirel.player.PlayerError;
import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import java.util.Arrays;
import java.util.List;

import privirel.model.CredentialManager;
import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.PlayLinkRequest;
import privirel.ng.mediamorph.data.WatchableTrailer;

public class WatchableTrailerVideoModel extends VideoModel {

    @Override
    public Single getDownloadUrl(Context context) {
        // The failure is returned as an error Single instead of being thrown, so it reaches the
        // subscriber.
        return Single.error(new IllegalStateException(getClass().getName() + " is not downloadable"));
    }

    public ListenerConnection getPlaybackUrl(final Context context, final PlaybackUrlListener playbackUrlListener) {

        // The cast throws ClassCastException if the playable is not a WatchableTrailer.
        WatchableTrailer watchableTrailer = (WatchableTrailer)playable;

        // Get the actual video URL via a two-step procedure

        final ListenerConnection connection = new ListenerConnection(playbackUrlListener);

        PlayLink preferredLink = watchableTrailer.getPreferredPlayLink();

        // These guard failures are reported synchronously, before the connection is returned. A
        // plain Throwable is not a ResolveError, so analytics classify it as "get_trailer_url".
        if (preferredLink == null || preferredLink.getVideoPlayDetails() == null) {
            VideoModel.PlaybackUrlErrorListener errorListener = new VideoModel.PlaybackUrlErrorListener(playbackUrlListener);
            errorListener.accept(new Throwable());
            return connection;
        }

        // isDRMRequired always returns false in this class, so trailers always request
        // "a_no_lowrates" with "v_prefer_hevc".
        List<String> additionalLinkParams = !PrivirelApplication.deviceSupportsSecureHevc() && isDRMRequired() ? Arrays.asList("a_no_lowrates", "v_only_h264") : Arrays.asList("a_no_lowrates", "v_prefer_hevc");

        // Step 1: Get video play URL
        PlayLinkRequest linkRequest = new PlayLinkRequest(Utility.getAppVersionString(context),
                                                    CredentialManager.getInstance(context).getDeviceId(),
                                                    Utility.getPlatform(),
                                                    PlayerUtility.getSupportedDrmSchemes(), VideoStreamType.DASH.getProtocol(), additionalLinkParams);

        PrivirelApplication.getInstance().getWatchableApi()
                .buildVideoPlayUrl(preferredLink.getVideoPlayDetails().getHref(), linkRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        videoPlayUrl -> {

                            // If the connection is no longer alive, the response is dropped and
                            // neither the margins nor the redirect step are touched.
                            if (!connection.isAlive()) {
                                return;
                            }

                            // Save the currently available margins
                            marginStart = videoPlayUrl.getMarginStart();
                            marginEnd = videoPlayUrl.getMarginEnd();

                            // Step 2: Resolve the final video URL by following possible redirections
                            new UrlResolveTask().execute(videoPlayUrl.getRequestRouterUrl(), Utility.getUserAgentString(context), new UrlResolveTask.ResolveTaskListener() {
                                @Override
                                public void urlResolveFinished(String resolvedUrl) {
                                    // The same liveness check is repeated because the redirect
                                    // step finishes later on the main thread.
                                    if (!connection.isAlive()) {
                                        return;
                                    }

                                    PlaybackUrlListener listener = (PlaybackUrlListener) connection.getListener();

                                    // An empty or null result counts as a failure. That happens
                                    // when the redirect lookup returned null or hit a
                                    // non-ResolveError exception.
                                    if (!TextUtils.isEmpty(resolvedUrl)) {
                                        // The URL and its stream type are stored before the
                                        // listener runs, so the listener can already read them.
                                        setResolvedContentUrl(resolvedUrl);
                                        setReceivedUsageStats(videoPlayUrl.getUsageStats());
                                        listener.onPlaybackUrlReceived(resolvedUrl);
                                    } else {
                                        reportPlaybackUrlError(listener, new Throwable());
                                    }
                                }

                                @Override
                                public void urlResolveFailed(ResolveError error) {
                                    if (!connection.isAlive()) {
                                        return;
                                    }
                                    reportPlaybackUrlError((PlaybackUrlListener) connection.getListener(), error);
                                }

                            });
                        },
                        error -> {
                            if (!connection.isAlive()) {
                                return;
                            }
                            PlaybackUrlListener listener = (PlaybackUrlListener) connection.getListener();
                            // The request error is replaced by a plain Throwable. The event type
                            // is therefore "get_trailer_url", and the "a" and "e" parameters come
                            // from that Throwable, not from the request error.
                            reportPlaybackUrlError(listener, new Throwable());
                        });

        return connection;
    }

    @Override
    public void doEntitleVideo(EntitlementListener listener) {
        // entitleVideo does not reach this through the base flow, because the base class reports
        // success with -1 when isDRMRequired is false.
        listener.onVideoEntitlementFailure(PlayerError.DRM_ENTITLEMENT_ERROR);
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent errorEvent) {
        errorEvent.addParam("wid", playable.getContentId());
    }

    @Override
    protected String getUrlGetAnalyticsEventType() {
        return "get_trailer_url";
    }

    @Override
    public boolean isDRMRequired() {
        return false;
    }
}
