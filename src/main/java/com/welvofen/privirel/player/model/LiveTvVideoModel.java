/*
 * Obtains a DASH playback URL for a live channel and keeps the legacy entitlement delivered with
 * it. getPlaybackUrl asks the EPG implementation for the channel URL and stores the original URL
 * and entitlement. It then resolves the URL with a UrlResolveTask and passes the result to the
 * listener through the returned connection. doEntitleVideo succeeds only once that entitlement has
 * arrived, so it must follow a successful getPlaybackUrl. DRM is always reported as required, and
 * downloads always fail.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.welvofen.privirel.player.PlayerError;
import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.data.LiveStream;
import privirel.ng.mediamorph.data.LegacyEntitlement;

public class LiveTvVideoModel extends VideoModel {

    /**
     * Wraps the inner entitlement and is null until a channel URL response arrives.
     */
    private LegacyEntitlement entitlement;

    @Override
    protected void addErrorAnalyticsParam(@NonNull PlayerErrorEvent playerErrorEvent) {
        playerErrorEvent.addParam("cid", getLiveStream().getContentId());
    }

    @Override
    protected String getUrlGetAnalyticsEventType() {
        return "get_channel_url";
    }

    @Override
    public void doEntitleVideo(@NonNull EntitlementListener entitlementListener) {
        // Both the wrapper and its inner entitlement must be present. If either is null, as before
        // any URL response, the result is DRM_ENTITLEMENT_ERROR.
        if (entitlement != null && entitlement.getEntitlement() != null) {
            getDrmModel().setEntitlement(entitlement.getEntitlement());
            entitlementListener.onVideoEntitlementSuccess(-1L);
        } else {
            entitlementListener.onVideoEntitlementFailure(PlayerError.DRM_ENTITLEMENT_ERROR);
        }
    }

    @Override
    public Single getDownloadUrl(Context context) {
        return Single.error(new IllegalStateException(this.getClass().getName() + " is not downloadable"));
    }

    @Override
    public boolean isDRMRequired() {
        return true;
    }

    public LiveStream getLiveStream() {
        // This casts the shared playable, so a model holding any other playable type throws
        // ClassCastException here and in every method that calls this one.
        return (LiveStream) playable;
    }

    @Override
    public ListenerConnection getPlaybackUrl(final @NonNull Context context, final @NonNull PlaybackUrlListener listener) {
        final LiveTvVideoModel that = this;
        final ListenerConnection connection = new ListenerConnection(listener);

        // No observeOn is applied, so the callbacks below run on whichever thread the EPG call
        // emits on.
        PrivirelApplication.getInstance().getEpgImpl()
            .getLiveChannelUrl(getLiveStream().getChannelId(), getDeviceId(), VideoStreamType.DASH, PlayerUtility.getSupportedDrmSchemes(), null, null)
            .subscribe(
                liveTvUrl -> {
                    setOriginalContentUrl(liveTvUrl.getPlaybackUrl());

                    UrlResolveTask urlResolveTask = new UrlResolveTask();
                    // Stored before resolution starts, so the entitlement is kept even if
                    // resolving later fails or the connection has been killed.
                    that.entitlement = liveTvUrl.getEntitlement();

                    urlResolveTask.execute(
                        liveTvUrl.getPlaybackUrl(),
                        Utility.getUserAgentString(context),
                        new UrlResolveTask.ResolveTaskListener() {
                            @Override
                            public void urlResolveFailed(ResolveError error) {
                                if (!connection.isAlive()) {
                                    return;
                                }
                                reportPlaybackUrlError((PlaybackUrlListener) connection.getListener(), error);
                            }

                            @Override
                            public void urlResolveFinished(String resolvedUrl) {
                                if (!connection.isAlive()) {
                                    return;
                                }
                                PlaybackUrlListener playbackUrlListener = (PlaybackUrlListener)connection.getListener();
                                // isEmpty rejects both null and an empty string, so either one is
                                // reported as an error.
                                if (!TextUtils.isEmpty(resolvedUrl)) {
                                    setResolvedContentUrl(resolvedUrl);
                                    // The resolved URL is also written into the live stream
                                    // itself, and the listener receives the value read back from
                                    // the model.
                                    getLiveStream().setContentUrl(resolvedUrl);
                                    playbackUrlListener.onPlaybackUrlReceived(getResolvedContentUrl());
                                } else {
                                    reportPlaybackUrlError(playbackUrlListener, new Throwable());
                                }
                            }
                        }
                    );
                },
                error -> {
                    if (connection.isAlive()) {
                        // Failures of the channel URL request go through PlaybackUrlErrorListener,
                        // while resolve failures above go straight to reportPlaybackUrlError.
                        PlaybackUrlErrorListener errorListener = new PlaybackUrlErrorListener((PlaybackUrlListener)connection.getListener());
                        errorListener.accept(error);
                    }
                }
            );

        return connection;
    }
}
