/*
 * Carries the device id, entertainment credentials id and offer id for a download report. All
 * three are set once in the constructor and only read afterwards.
 */
package privirel.ng.mediamorph.data;

/**
 * Request for report download
 */
public class ReportDownloadRequest {

    private String deviceId;
    private long entertainmentCredentialsId;
    private String offerId;

    public ReportDownloadRequest(String deviceId, long entertainmentCredentialsId, String offerId) {
        this.deviceId = deviceId;
        this.entertainmentCredentialsId = entertainmentCredentialsId;
        this.offerId = offerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getEntertainmentCredentialsId() {
        return entertainmentCredentialsId;
    }

    public String getOfferId() {
        return offerId;
    }

}
