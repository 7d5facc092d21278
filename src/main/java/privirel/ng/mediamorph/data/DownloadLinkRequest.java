/*
 * Request for a download link. It passes asset id, package id, device type and supported protocols
 * to the VideoLinkRequest constructor and keeps only the device name itself.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

public class DownloadLinkRequest extends VideoLinkRequest {
    private String deviceName;

    public DownloadLinkRequest(String assetId, String packageId, String deviceName, String deviceType, List<String> supportedProtocols) {
        super(assetId, packageId, deviceType, supportedProtocols);
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
