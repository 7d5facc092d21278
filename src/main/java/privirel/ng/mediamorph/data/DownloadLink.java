/*
 * HAL resource for a download. It holds the link to fetch, a report link exposed as
 * getReportDownloadUrl, and the Quality resolution of the download.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class DownloadLink implements Serializable {
    private Link downloadLink;
    private Link reportUrl;
    private Quality resolution;

    public Link getDownloadLink() {
        return downloadLink;
    }

    public Link getReportDownloadUrl() {
        return reportUrl;
    }

    public Quality getResolution() {
        return resolution;
    }
}
