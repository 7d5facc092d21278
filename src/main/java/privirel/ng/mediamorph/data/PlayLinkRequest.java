/*
 * Extends the video link request with a streaming protocol and CDN service options. The watchable,
 * media, package and obligations go to the parent constructor.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

/**
 * Request for retrieving a play link
 */
public class PlayLinkRequest extends VideoLinkRequest
{
    private String protocol;

    private List<String> cdnServiceOptions;

    /**
     * Both lists are stored as given, with no copy or null check here.
     */
    public PlayLinkRequest(String watchableId, String mediaId, String packageId, List<String> obligations, String protocol, List<String> cdnServiceOptions) {
        super(watchableId, mediaId, packageId, obligations);
        this.protocol = protocol;
        this.cdnServiceOptions = cdnServiceOptions;
    }


    public List<String> getCdnServiceOptions() {
        return cdnServiceOptions;
    }

    public String getProtocol() {
        return protocol;
    }
}
