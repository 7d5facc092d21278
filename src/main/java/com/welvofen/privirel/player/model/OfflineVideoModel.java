/*
 * Plays content from the local download store and builds redirected download links. getPlaybackUrl
 * looks up the stored download request for the playable and answers the listener synchronously,
 * before the connection is returned, so the connection never gates that call. getDownloadUrl asks
 * the watchable API for a download link based on the URL kept in the download data. It follows
 * that link's redirect and emits the final URL, entitlement and usage stats on the main thread.
 * Entitling always succeeds without touching the DRM model.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.download.DownloadData;
import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.player.offline.OfflinePlayable;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.offline.DownloadRequest;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import java.net.URL;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.DownloadLinkRequest;

public class OfflineVideoModel extends VideoModel {

    /**
     * Returns the download link stored in the download data, or an empty string if there is none.
     */
    private String getDownloadLink(OfflinePlayable downloadItem) {
        DownloadData data = PrivirelApplication.getInstance().getPrivirelDownloadManager().getDownloadData(downloadItem);
        // When no download data exists, an empty string rather than null is returned, so the
        // download API call still runs with it.
        return (null != data) ? data.getUrl() : "";
    }

    @Override
    protected void addErrorAnalyticsParam(@NonNull PlayerErrorEvent playerErrorEvent) {
        playerErrorEvent.addParam("wid", playable.getContentId());
    }

    @NotNull
    @Override
    protected String getUrlGetAnalyticsEventType() {
        return "get_offline_url";
    }

    @Override
    public void doEntitleVideo(@NonNull VideoModel.EntitlementListener entitlementListener) {
        entitlementListener.onVideoEntitlementSuccess(-1L);
    }

    @Override
    public Single getDownloadUrl(Context context) {
        // The cast runs as soon as getDownloadUrl is called, so a playable that is not an
        // OfflinePlayable throws here instead of reaching the Single's error path. The lambda
        // parameter shadows the field.
        return Single.just((OfflinePlayable) playable)
                .flatMap(playable -> {
                            DownloadLinkRequest requestParam = new DownloadLinkRequest(
                                    Utility.getAppVersionString(context),
                                    CredentialManager.getInstance(context).getDeviceId(),
                                    Utility.getDeviceName(),
                                    Utility.getPlatform(),
                                    PlayerUtility.getSupportedDrmSchemesForDownload());

                            return PrivirelApplication.getInstance().getWatchableApi()
                                .buildVideoDownloadUrl(getDownloadLink(playable), requestParam)
                                .map((videoDownloadUrl -> {
                                    // Following the redirect happens inside map, before observeOn,
                                    // so it runs on the thread the API emits on. A malformed URL
                                    // or a failed lookup becomes the Single's error.
                                    final URL redirectedURL = Utility.getRedirectedURL(new URL(videoDownloadUrl.getRequestRouterUrl()), Utility.getUserAgentString(context));
                                    // The order is redirected URL string, then entitlement, then
                                    // usage stats. Consumers read the raw Triple by position.
                                    final Triple result = new Triple(redirectedURL.toString(), videoDownloadUrl.getEntitlement(), videoDownloadUrl.getUsageStats());
                                    return result;
                                }))
                                .observeOn(AndroidSchedulers.mainThread());

                        }
    );
}

    @Override
    public boolean isDRMRequired() {
        return true;
    }

    @Override
    public ListenerConnection getPlaybackUrl(@NonNull Context context, final @NonNull PlaybackUrlListener listener) {
        final ListenerConnection connection = new ListenerConnection(listener);
        PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        DownloadRequest downloadRequest = downloadManager.getDownloadRequest(playable);
        DownloadData downloadData = downloadManager.getDownloadData(playable);
        // With no download request the listener gets an error, and the connection is returned
        // anyway.
        if (downloadRequest != null) {
            String fileUri = downloadRequest.uri.toString();
            setResolvedContentUrl(fileUri);
            if (downloadData != null)
                setReceivedUsageStats(downloadData.getUsageStats());
            listener.onPlaybackUrlReceived(fileUri);
        } else {
            reportPlaybackUrlError(listener, new Throwable());
        }
        return connection;
    }
}
