/*
 * Fetches a playback URL for catch-up content and hands it to a listener, keeping the entitlement
 * and margins that come with it. getPlaybackUrl asks the watchable API for a play link and
 * switches to the Android main thread. It then stores the router URL, entitlement and margins,
 * resolves the router URL with a UrlResolveTask and reports the resolved URL or an error.
 * doEntitleVideo reads the stored entitlement, so it only reaches the DRM model after a play link
 * has arrived. getDownloadUrl always yields a failing Single.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.Entitlement;
import privirel.ng.mediamorph.data.PlayLinkRequest;

public class CatchupVideoModel extends VideoModel {

    /**
     * Set only by a successful play-link response in getPlaybackUrl. It is null until then and
     * replaced by each later response.
     */
    private Entitlement entitlement;

    @Override
    protected void addErrorAnalyticsParam(@NonNull PlayerErrorEvent playerErrorEvent) {
    }

    @NotNull
    @Override
    protected String getUrlGetAnalyticsEventType() {
        return "get_catchup_url";
    }

    @Override
    public void doEntitleVideo(@NonNull EntitlementListener entitlementListener) {
        // If no play link has been fetched yet, the DRM model keeps whatever entitlement it
        // already had, yet success is still reported below with -1L.
        if (null != entitlement) {
            getDrmModel().setEntitlement(entitlement);
        }
        entitlementListener.onVideoEntitlementSuccess(-1L);
    }

    @Override
    public Single getDownloadUrl(Context context) {
        // The exception travels as the Single's error signal, so callers see it when they
        // subscribe rather than from this call.
        return Single.error(new IllegalStateException(this.getClass().getName() + " is not downloadable"));
    }

    @Override
    public ListenerConnection getPlaybackUrl(@NonNull Context context, @NonNull final PlaybackUrlListener listener) {
        final ListenerConnection connection = new ListenerConnection(listener);

        PlayLinkRequest requestParam = new PlayLinkRequest(
                Utility.getAppVersionString(context),
                getDeviceId(),
                Utility.getPlatform(),
                PlayerUtility.getSupportedDrmSchemes(),
                VideoStreamType.DASH.getProtocol(),
                Collections.singletonList("s_smptett"));

        // The method returns the connection at once, and the response is handled on the main
        // thread. Killing the connection only stops the listener from being called; the request
        // and the resolve still run to completion.
        PrivirelApplication.getInstance().getWatchableApi()
                .buildCatchupPlayUrl(playable.getContentId(), requestParam)
                .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    videoPlayUrl -> {
                        setOriginalContentUrl(videoPlayUrl.getRequestRouterUrl());
                        // These fields are written before any alive check, so they update even
                        // after the caller has killed the connection.
                        entitlement = videoPlayUrl.getEntitlement();
                        marginStart = videoPlayUrl.getMarginStart();
                        marginEnd = videoPlayUrl.getMarginEnd();

                        UrlResolveTask urlResolveTask = new UrlResolveTask();
                        urlResolveTask.execute(videoPlayUrl.getRequestRouterUrl(), Utility.getUserAgentString(context), new UrlResolveTask.ResolveTaskListener() {
                            @Override
                            public void urlResolveFailed(ResolveError error) {
                                // isAlive is checked first because kill clears the listener, and
                                // getListener would then return null.
                                if (connection.isAlive()) {
                                    reportPlaybackUrlError((PlaybackUrlListener)connection.getListener(), error);
                                }
                            }

                            @Override
                            public void urlResolveFinished(String resolvedUrl) {
                                if (connection.isAlive()) {
                                    // Only null counts as failure here, so an empty string is
                                    // passed on as a URL.
                                    if (resolvedUrl != null) {
                                        setResolvedContentUrl(resolvedUrl);
                                        setReceivedUsageStats(videoPlayUrl.getUsageStats());
                                        ((PlaybackUrlListener) connection.getListener()).onPlaybackUrlReceived(resolvedUrl);
                                    } else {
                                        reportPlaybackUrlError((PlaybackUrlListener) connection.getListener(), new Throwable());
                                    }
                                }
                            }
                        });
                    },
                    error -> {
                        if (connection.isAlive()) {
                            reportPlaybackUrlError((PlaybackUrlListener) connection.getListener(), error);
                        }
                    });

        return connection;
    }

}
