package com.welvofen.privirel.player.model;

import androidx.annotation.NonNull;

/**
 * Dummy DRMToday implementation which always allows playback to begin.
 */
public class DrmTodayDrmModel extends DrmModel {

    /**
     * Completes at once and does no DRM work, so playback is never blocked here.
     */
    public void initialize(final @NonNull VideoModel video, final @NonNull DrmInitializationListener listener) {
        listener.initializationComplete();
    }
}
