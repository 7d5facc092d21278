package com.welvofen.privirel.player.drm;

/**
 * Holds Widevine specific information.
 */
public final class WidevineInfo {
    /**
     * Holds the raw property strings read from the Widevine MediaDrm. Any of them may be null, as
     * the constructor passes them through unchecked.
     */
    private String widevineLevel;
    private String hdcpLevel;
    private String maxHdcpLevel;

    WidevineInfo(String widevineLevel, String hdcpLevel, String maxHdcpLevel) {
        this.widevineLevel = widevineLevel;
        this.hdcpLevel = hdcpLevel;
        this.maxHdcpLevel = maxHdcpLevel;
    }

    /**
     * Get current HDCP level.
     *
     * @return HDCP level
     */
    public String getHdcpLevel() {
        return hdcpLevel;
    }

    /**
     * Get maximum supported HDCP level.
     *
     * @return maximum HDCP level
     */
    public String getMaxHdcpLevel() {
        return maxHdcpLevel;
    }

    /**
     * Get Widevine DRM level.
     *
     * @return Widevine DRM level.
     */
    public String getWidevineLevel() {
        return widevineLevel;
    }

    @Override
    public String toString() {
        // Multi-line, tab-indented output, meant for logging.
        return String.format("WidevineInfo = {\n\tSecurity level: %s\n" +
                "\tCurrent HDCP level: %s\n" +
                "\tMax HDCP level: %s\n" +
                "}", widevineLevel, hdcpLevel, maxHdcpLevel);
    }
}
