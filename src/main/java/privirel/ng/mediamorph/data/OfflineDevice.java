/*
 * Exposes read-only values for one registered device: an identifier, a display name and a
 * registration time, with no setters or checks.
 */
package privirel.ng.mediamorph.data;

import java.util.Date;

/**
 * A device registered for offline downloads.
 */
public class OfflineDevice {
    private String deviceId;
    private String deviceName;
    private Date registrationTimestamp;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Date getRegistrationTimestamp() {
        return registrationTimestamp;
    }
}
