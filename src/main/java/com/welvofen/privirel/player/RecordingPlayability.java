package com.welvofen.privirel.player;

public enum RecordingPlayability {
    /**
     * A recording can be played without restriction.
     */
    Playable,
    MobileRestricted,

    /**
     * Recording is restricted so that it can be played only locally,
     * not on an external screen or Cast device.
     */
    CastingRestricted
}
