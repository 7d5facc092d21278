package com.welvofen.privirel.ui;

/**
 * Whether the app has a started activity (foreground) or none (background).
 */
public enum ApplicationVisibility {
    /**
     * Any started activity counts, even one that is paused.
     */
    FOREGROUND,
    BACKGROUND,
}
