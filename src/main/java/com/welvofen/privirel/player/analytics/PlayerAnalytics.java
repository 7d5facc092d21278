/*
 * Reports playback start and stop to two sinks: a REST usage-stats call and the app's playback
 * analytics logger. The start handler stores a seconds timestamp in the instance field. The stop
 * handler reuses that timestamp for its STOP usage event and then clears it, so each start yields
 * at most one STOP. Both handlers do nothing when the video is null.
 */
package com.welvofen.privirel.player.analytics;

import android.content.Context;

import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.player.PlayerEventListener;
import com.welvofen.privirel.player.PlayerEventSource;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.model.VideoModel;
import com.welvofen.privirel.ui.PrivirelApplication;

import retrofit2.HttpException;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.UsageStats;

public class PlayerAnalytics implements PlayerEventListener {
    private static final String TAG = PlayerAnalytics.class.getSimpleName();

    private String timestamp;

    /**
     * The request is fire-and-forget: success is logged verbosely, an HttpException logs only its
     * status code, and any other error is dropped without a log.
     */
    private static void sendPlayerUsageStats(final Context context, final Playable playable, final String event, final String analyticsDeviceId, final String playerType, final String ts, final UsageStats usageStats) {
        PrivirelApplication.getInstance().getRestAPI().sendPlayerUsageStats(context, playable, event, analyticsDeviceId, playerType, ts, usageStats)
                .subscribe(() -> Utility.Log.v(TAG, "sendPlayerUsageStats.onResponse: success"),
                        e -> {
                            if (e instanceof HttpException) {
                                final HttpException errorResponse = (HttpException) e;
                                Utility.Log.e(TAG, "sendPlayerUsageStats.onErrorResponse: failed: %d", errorResponse.code());
                            }
                        });
    }

    @Override
    public void onPlaybackStarted(Context context, PlayerEventSource source, VideoModel video, Integer position) {
        if (video == null) {
            return;
        }
        // Whole Unix seconds as a string, truncated by integer division; for example 5250 ms
        // becomes "5".
        timestamp = Long.toString(System.currentTimeMillis() / 1000L);
        Playable playable = video.getPlayable();
        UsageStats remoteUsageStats = video.getReceivedUsageStats();

        sendPlayerUsageStats(context, playable, "START", source.getAnalyticsDeviceId(), source.getPlayerType(), timestamp, remoteUsageStats);
        PrivirelAnalytics.INSTANCE.getPlayback().logVideoStart("player-view",
                position,
                playable.getDurationInSeconds(),
                playable.getDurationInSeconds() == 0 ? 0 : (position*100/playable.getDurationInSeconds()),
                AnalyticsHelpers.getPlayableContentSource(playable),
                playable.getContentName(), null,
                AnalyticsHelpers.getAnalyticsPlaybackLabel(playable),
                AnalyticsHelpers.createPrivirelContent(playable));
    }

    @Override
    public void onPlaybackStopped(Context context, PlayerEventSource source, VideoModel video, long positionMs, long durationMs) {
        if (video == null) {
            return;
        }

        Playable playable = video.getPlayable();
        // Integer division truncates, so 1999 ms gives 1 second.
        Long positionSec = positionMs / 1000L;
        Long durationSec = durationMs / 1000L;

        // Clearing the timestamp below stops a second stop event from sending a duplicate STOP for
        // the same start.
        if (timestamp != null) { // Only send when playback actually started.
            UsageStats remoteUsageStats = video.getReceivedUsageStats();
            sendPlayerUsageStats(context, playable, "STOP", source.getAnalyticsDeviceId(), source.getPlayerType(), timestamp, remoteUsageStats);
            timestamp = null;
        }
        // The end event is logged even when no start was recorded, unlike the STOP usage call
        // above.
        PrivirelAnalytics.INSTANCE.getPlayback().logVideoEnd("player-view",
                positionSec.intValue(),
                durationSec.intValue(),
                PlayerHelper.getPlaybackPercentage(positionMs, durationMs),
                AnalyticsHelpers.getPlayableContentSource(playable),
                playable.getContentName(), null,
                AnalyticsHelpers.getAnalyticsPlaybackLabel(playable),
                AnalyticsHelpers.createPrivirelContent(playable));
    }
}
