package com.welvofen.privirel.player.model;

import androidx.annotation.NonNull;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Entitlement;

/**
 * Base class for all DRM initialization models. All models must call initializationComplete()
 * method in DrmInitializationListener when their initialization has completed.
 */
public abstract class DrmModel {
    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = DrmModel.class.getSimpleName();

    /**
     * Implementations must call initializationComplete once their DRM setup is done, or playback
     * never continues.
     */
    public interface DrmInitializationListener {
        void initializationComplete();
    }

    /**
     * Filled in by the video models' doEntitleVideo; null until then.
     */
    private Entitlement entitlement;
    private String drmDeviceId;

    public Entitlement getEntitlement() {
        return entitlement;
    }

    /**
     * Must end by calling listener.initializationComplete().
     */
    public abstract void initialize(final @NonNull VideoModel video, final @NonNull DrmInitializationListener listener);

    public void setDrmDeviceId(String drmDeviceId) {
        // The ID is logged at debug level.
        Utility.Log.d(TAG, "setDrmDeviceId: %s", drmDeviceId);
        this.drmDeviceId = drmDeviceId;
    }

    public void setEntitlement(Entitlement entitlement) {
        this.entitlement = entitlement;
    }
}
