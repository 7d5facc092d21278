/*
 * Stand-in for the Mux Data SDK's ExoPlayer monitor (an outside analytics service that can't be had here):
 * it keeps what the app tells it about the player and the video and sends nothing anywhere.
 */
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

public class MuxStatsExoPlayer {
    private ExoPlayer player;
    private final String playerName;
    private final CustomerData customerData;
    private View playerView;
    private int streamType;
    private int screenWidth;
    private int screenHeight;

    public MuxStatsExoPlayer(Context context, ExoPlayer player, String playerName, CustomerData customerData) {
        this.player = player;
        this.playerName = playerName;
        this.customerData = customerData;
    }

    public void setPlayerView(View view) { playerView = view; }
    public void setScreenSize(int width, int height) { screenWidth = width; screenHeight = height; }
    public void setStreamType(int type) { streamType = type; }
    public void videoChange(CustomerVideoData videoData) { customerData.setCustomerVideoData(videoData); }
    /**
     * In this stub it does just what videoChange does, though Mux tells the two apart.
     */
    public void programChange(CustomerVideoData videoData) { customerData.setCustomerVideoData(videoData); }
    public void release() { player = null; playerView = null; }
}
