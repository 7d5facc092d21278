/*
 * Fetches a playback URL for a recording and keeps the entitlement and margins returned with it.
 * getPlaybackUrl chooses preferred stream flags from the device's secure HEVC support and the DRM
 * requirement, then requests a play link. It stores the router URL, entitlement and margins,
 * resolves the router URL with a UrlResolveTask and reports the result through the returned
 * connection. doEntitleVideo hands the stored entitlement to the DRM model, so it only has an
 * effect after a play link has arrived. Downloads always fail.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import java.util.Arrays;
import java.util.List;

import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Entitlement;
import privirel.ng.mediamorph.data.PlayLinkRequest;

class RecordingVideoModel extends VideoModel {
    private Entitlement entitlement;

    @Override
    protected void addErrorAnalyticsParam(@NonNull PlayerErrorEvent playerErrorEvent) {
        // The channel id is an int and is converted to text for the event parameter.
        playerErrorEvent.addParam("cid", Integer.toString(getRecording().getChannelId()));
    }

    @Override
    protected String getUrlGetAnalyticsEventType() {
        return "get_recording_url";
    }

    @Override
    public void doEntitleVideo(@NonNull EntitlementListener entitlementListener) {
        if (null != entitlement) {
            getDrmModel().setEntitlement(entitlement);
        }
        entitlementListener.onVideoEntitlementSuccess(-1L);
    }

    @Override
    public Single getDownloadUrl(Context context) {
        return Single.error(new IllegalStateException(this.getClass().getName() + " is not downloadable"));
    }

    public Recording getRecording() {
        // This casts the shared playable, so a playable of another type throws ClassCastException.
        return (Recording) playable;
    }

    @Override
    public ListenerConnection getPlaybackUrl(@NonNull Context context, @NonNull PlaybackUrlListener listener) {
        final Recording recording = getRecording();
        final ListenerConnection connection = new ListenerConnection(listener);

        VideoStreamType streamType = VideoStreamType.DASH;

        // Arrays.asList returns a fixed-size list, so the fallback below replaces the whole list
        // rather than editing it.
        List<String> preferredFlags = Arrays.asList("s_ttml", "a_no_lowrates", "v_prefer_hevc");
        // In cases when DRM is required and device cannot play secure HEVC we must play H.264
        // instead of SecureH.265
        if (!PrivirelApplication.deviceSupportsSecureHevc() && isDRMRequired()) {
            // Try to invoke H.264 playback by ignoring HEVC
            preferredFlags = Arrays.asList("s_ttml", "a_no_lowrates", "v_only_h264");
        }

        PlayLinkRequest requestParam = new PlayLinkRequest(
                Utility.getAppVersionString(context),
                getDeviceId(),
                Utility.getPlatform(),
                PlayerUtility.getSupportedDrmSchemes(),
                streamType.getProtocol(),
                preferredFlags);

        // No observeOn is used, so the callbacks run on whichever thread the API call emits on.
        // The connection is returned before any response arrives, and killing it only stops
        // notifications.
        PrivirelApplication.getInstance().getWatchableApi().buildRecordingPlayUrl(recording.getContentId(), requestParam)
            .subscribe(
                videoPlayUrl -> {
                    setOriginalContentUrl(videoPlayUrl.getRequestRouterUrl());
                    // These are written before any alive check, so they update even after the
                    // connection is killed.
                    entitlement = videoPlayUrl.getEntitlement();
                    marginStart = videoPlayUrl.getMarginStart();
                    marginEnd = videoPlayUrl.getMarginEnd();

                    UrlResolveTask urlResolveTask = new UrlResolveTask();
                    urlResolveTask.execute(videoPlayUrl.getRequestRouterUrl(), Utility.getUserAgentString(context), new UrlResolveTask.ResolveTaskListener() {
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
                            // Only null is treated as failure. On success, usage stats are set
                            // first, then the resolved URL is also stored on the recording, and
                            // only then is the listener notified.
                            if (resolvedUrl != null) {
                                setResolvedContentUrl(resolvedUrl);
                                setReceivedUsageStats(videoPlayUrl.getUsageStats());
                                recording.setPlaybackUrl(resolvedUrl);
                                playbackUrlListener.onPlaybackUrlReceived(resolvedUrl);
                            } else {
                                reportPlaybackUrlError(playbackUrlListener, new Throwable());
                            }
                        }
                    });
                },
                error -> {
                    if (connection.isAlive()) {
                        // Play-link request errors go through PlaybackUrlErrorListener, whereas
                        // resolve failures above use reportPlaybackUrlError directly.
                        PlaybackUrlErrorListener errorListener = new PlaybackUrlErrorListener((PlaybackUrlListener) connection.getListener());
                        errorListener.accept(error);
                    }
                });

        return connection;
    }
}
