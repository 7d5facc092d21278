/*
 * Callback that episode rows fire after their play control is tapped.
 */
package com.welvofen.privirel.ng.ui.vod;

public interface SeriesPlaybackListener {
    void playbackStarted();
}
