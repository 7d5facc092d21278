/*
 * Handles on-demand watchables. getPlaybackUrl requests a play URL for the first play link, keeps
 * the entitlement and margins from the response, then resolves redirects with UrlResolveTask.
 * doEntitleVideo later hands that stored entitlement to the DRM model, so for DRM content
 * getPlaybackUrl must have succeeded before entitleVideo is called. getDownloadUrl builds an
 * RxJava chain that yields the resolved download URL together with its entitlement and usage
 * stats. Offline content reports entitlement success without touching DRM.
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
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import kotlin.Triple;

import privirel.model.CredentialManager;
import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.DownloadLinkRequest;
import privirel.ng.mediamorph.data.Entitlement;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.PlayLinkRequest;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTvProgram;

public class WatchableVideoModel extends VideoModel {

    /**
     * Set only from a play-URL response. While it is null, doEntitleVideo fails with
     * DRM_ENTITLEMENT_ERROR.
     */
    private Entitlement entitlement;
    /**
     * When true, entitleVideo reports success with -1 and skips the DRM model.
     */
    private boolean isOfflineContent = false;

    public WatchableVideoModel() { }

    @Override
    public boolean isDRMRequired() {
        Watchable watchable = (Watchable) playable;
        // DRM is required unless the type is "EVENT" or the playable is a WatchableTvProgram. For
        // an "EVENT", entitleVideo succeeds at once and the request asks for "v_prefer_hevc".
        return !"EVENT".equals(watchable.getType()) && !(watchable instanceof WatchableTvProgram);
    }

    @Override
    public ListenerConnection getPlaybackUrl(final Context context, final PlaybackUrlListener playbackUrlListener) {
        // Get the actual video URL via a two-step procedure

        Watchable watchable = (Watchable)playable;
        final ListenerConnection connection = new ListenerConnection(playbackUrlListener);

        Video video = watchable.getVideo();
        // Each of the three guards below reports a plain Throwable synchronously. Analytics
        // therefore classify it as "get_watchable_url", and the connection is still returned.
        if (video == null) {
            VideoModel.PlaybackUrlErrorListener errorListener = new VideoModel.PlaybackUrlErrorListener(playbackUrlListener);
            errorListener.accept(new Throwable());
            return connection;
        }

        List<PlayLink> playLinks = video.getPlayLinks();
        if (Utility.isEmpty(playLinks)) {
            VideoModel.PlaybackUrlErrorListener errorListener = new VideoModel.PlaybackUrlErrorListener(playbackUrlListener);
            errorListener.accept(new Throwable());
            return connection;
        }

        // Only the first play link is used
        PlayLink playLink = playLinks.get(0);

        if (playLink.getVideoPlayDetails() == null) {
            VideoModel.PlaybackUrlErrorListener errorListener = new VideoModel.PlaybackUrlErrorListener(playbackUrlListener);
            errorListener.accept(new Throwable());
            return connection;
        }

        // H.264 only is requested when DRM is required and the device lacks secure HEVC. In every
        // other case HEVC is preferred.
        List<String> additionalLinkParams = !PrivirelApplication.deviceSupportsSecureHevc() && isDRMRequired() ? Arrays.asList("a_no_lowrates", "v_only_h264") : Arrays.asList("a_no_lowrates", "v_prefer_hevc");

        // Step 1: Get video play URL
        PlayLinkRequest linkRequest = new PlayLinkRequest(Utility.getAppVersionString(context),
                CredentialManager.getInstance(context).getDeviceId(),
                Utility.getPlatform(),
                PlayerUtility.getSupportedDrmSchemes(), VideoStreamType.DASH.getProtocol(), additionalLinkParams);

        PrivirelApplication.getInstance().getWatchableApi()
                .buildVideoPlayUrl(playLink.getVideoPlayDetails().getHref(), linkRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        videoPlayUrl -> {

                            if (!connection.isAlive()) {
                                return;
                            }

                            // The entitlement is stored before redirect resolution, so it stays
                            // set even if that step fails. Each successful response overwrites it.
                            entitlement = videoPlayUrl.getEntitlement();
                            // Save the currently available margins
                            marginStart = videoPlayUrl.getMarginStart();
                            marginEnd = videoPlayUrl.getMarginEnd();

                            // Step 2: Resolve the final video URL by following possible redirections
                            new UrlResolveTask().execute(videoPlayUrl.getRequestRouterUrl(), Utility.getUserAgentString(context), new UrlResolveTask.ResolveTaskListener() {
                                @Override
                                public void urlResolveFinished(String resolvedUrl) {
                                    if (!connection.isAlive()) {
                                        return;
                                    }

                                    PlaybackUrlListener listener = (PlaybackUrlListener) connection.getListener();
                                    // An empty or null redirect result is reported as a failure
                                    // instead of being passed to the listener.
                                    if (!TextUtils.isEmpty(resolvedUrl)) {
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
                            // Unlike the guard failures, the request's own error is passed on, so
                            // its status code and message reach the analytics parameters.
                            reportPlaybackUrlError(listener, error);
                        });

        return connection;
    }

    @Override
    public void entitleVideo(EntitlementListener listener) {
        if (isOfflineContent) {
            // -1 means no expiry, and neither the DRM model nor doEntitleVideo is involved.
            listener.onVideoEntitlementSuccess(-1);
        } else {
            super.entitleVideo(listener);
        }
    }

    @Override
    public void doEntitleVideo(EntitlementListener listener) {
        // For onDemand content we already have the entitlement
        if (entitlement != null) {
            // Through entitleVideo this point is reached only after the base class has checked
            // that a DRM model exists and has initialized it.
            getDrmModel().setEntitlement(entitlement);
            listener.onVideoEntitlementSuccess(-1);
        } else {
            listener.onVideoEntitlementFailure(PlayerError.DRM_ENTITLEMENT_ERROR);
        }
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent errorEvent) {
        errorEvent.addParam("wid", playable.getContentId());
    }

    public Single getDownloadUrl(Context context) {
        // Only the first download link is used. An empty download-link list makes firstOrError
        // emit NoSuchElementException.
        return Single.just((Watchable) playable)
                .map(Watchable::getVideo)
                .flattenAsObservable(Video::getDownloadLinks)
                .firstOrError()
                .flatMap(downloadLink -> {
                    DownloadLinkRequest linkRequest = new DownloadLinkRequest(Utility.getAppVersionString(context),
                            CredentialManager.getInstance(context).getDeviceId(),
                            Utility.getDeviceName(),
                            Utility.getPlatform(),
                            PlayerUtility.getSupportedDrmSchemesForDownload());

                    return PrivirelApplication.getInstance().getWatchableApi()
                            .buildVideoDownloadUrl(downloadLink.getDownloadLink().getHref(), linkRequest)
                            .observeOn(Schedulers.io())
                            .map(videoDownloadUrl -> {
                                URL url = Utility.getRedirectedURL(new URL(videoDownloadUrl.getRequestRouterUrl()), Utility.getUserAgentString(context));
                                // The Triple holds the resolved URL string, the entitlement and
                                // the usage stats. Unlike the playback path, none of them are
                                // stored in this model's fields.
                                return new Triple<>(url.toString(), videoDownloadUrl.getEntitlement(), videoDownloadUrl.getUsageStats());
                            })
                            .observeOn(AndroidSchedulers.mainThread());
                });
    }

    @Override
    protected String getUrlGetAnalyticsEventType() {
        return "get_watchable_url";
    }
}
