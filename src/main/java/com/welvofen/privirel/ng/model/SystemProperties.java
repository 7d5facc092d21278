package com.welvofen.privirel.ng.model;

import android.os.Build;

/**
 * Facts about the device for error reports.
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * For example "Google Pixel 7, Android 14 (API 34)".
     */
    public static String getDeviceInformation() {
        // Values are joined exactly as the device reports them, with no trimming or case change.
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
