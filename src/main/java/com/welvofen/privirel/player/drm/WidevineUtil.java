package com.welvofen.privirel.player.drm;

import android.content.SharedPreferences;

import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;

import privirel.model.Utility;

/**
 * Utility for getting widevine information.
 */
public class WidevineUtil {
    private static final String TAG = WidevineUtil.class.getSimpleName();
    private static final String WIDEVINE_SECURITY_LEVEL_PROPERTY = "securityLevel";
    private static final String WIDEVINE_HDCP_LEVEL_PROPERTY = "hdcpLevel";
    private static final String WIDEVINE_MAX_HDCP_LEVEL_PROPERTY = "maxHdcpLevel";
    private static final String WIDEVINE_ENTRY = "WIDEVINE";
    private static final String WIDEVINE_L1_FAILED = "L1_FAILED";
    /**
     * In-memory flag for this process. The persisted flag is separate and is only read by
     * shouldDownloadWidevineL1.
     */
    private static boolean widevineL1PlaybackFailed;

    /**
     * Returns Widevine information (security, HDCP levels) or null if not available.
     *
     * @return Widevine info, or null
     */
    public static WidevineInfo getWidevineInfo() {
        try {
            // Creates a new MediaDrm on each call, so this is not cheap. Any failure is logged and
            // results in null.
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            String security = mediaDrm.getPropertyString(WIDEVINE_SECURITY_LEVEL_PROPERTY);
            String hdcp = mediaDrm.getPropertyString(WIDEVINE_HDCP_LEVEL_PROPERTY);
            String maxHdcp = mediaDrm.getPropertyString(WIDEVINE_MAX_HDCP_LEVEL_PROPERTY);
            // Release is skipped if reading a property throws.
            mediaDrm.release();
            return new WidevineInfo(security, hdcp, maxHdcp);
        } catch (Exception e) {
            Utility.Log.e(TAG, "getWidevineInfo() failed", e);
        }
        return null;
    }

    private static boolean readWidevineL1PlaybackFailed() {
        Utility.Log.d(TAG, "readWidevineL1PlaybackFailed()");

        SharedPreferences prefs =
                PrivirelApplication.getInstance().getApplicationContext().getSharedPreferences(WIDEVINE_ENTRY, 0);

        return prefs.getBoolean(WIDEVINE_L1_FAILED, false);
    }

    /**
     * Store failure state if Widevine L1 playback failed.
     *
     * @param value true when L1 playback failed
     */
    public static void setWidevineL1PlaybackFailed(boolean value) {
        // Updates both the in-memory flag and the stored flag.
        widevineL1PlaybackFailed = value;
        writeWidevineL1PlaybackFailed(value);
    }

    /**
     * Returns wheter or not we should attempt playing with Widevine L1 or not.
     * <p>
     * True if Widevine L1 is supported by device, and L1 playback failed flag is false.
     *
     * @return true or false
     */
    public static boolean shouldAttemptWidevineL1Playback() {
        Utility.Log.d(TAG, "shouldAttemptWidevineL1Playback() " + !widevineL1PlaybackFailed);
        WidevineInfo info = WidevineUtil.getWidevineInfo();
        // Requires the security level to be "L1" in any case, and no L1 failure recorded in this
        // process.
        return info != null && "l1".equalsIgnoreCase(info.getWidevineLevel()) && !widevineL1PlaybackFailed;
    }

    public static boolean shouldDownloadWidevineL1() {
        // Also checks the flag stored in preferences, so an L1 failure from an earlier run blocks
        // downloads even after a restart.
        return shouldAttemptWidevineL1Playback() && !readWidevineL1PlaybackFailed();
    }

    public static void writeWidevineL1PlaybackFailed(boolean value) {
        Utility.Log.d(TAG, "writeWidevineL1PlaybackFailed() " + value);

        SharedPreferences prefs
                = PrivirelApplication.getInstance().getApplicationContext().getSharedPreferences(WIDEVINE_ENTRY, 0);
        // apply() writes asynchronously, so an immediate read may still see the old value on disk.
        // The in-memory preferences are updated at once.
        prefs.edit().putBoolean(WIDEVINE_L1_FAILED, value).apply();
    }
}
