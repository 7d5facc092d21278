/*
 * Gson-mapped holder for a live TV playback URL, read from the JSON key requestRouterUrl, plus its
 * entitlement. toString prints only the URL.
 */
package privirel.ng.data.rapi;

import com.google.gson.annotations.SerializedName;

import privirel.ng.mediamorph.data.LegacyEntitlement;

public class LiveTvUrl {

    @SerializedName("requestRouterUrl")
    private String playbackUrl;
    private LegacyEntitlement entitlement;

    public LegacyEntitlement getEntitlement() {
        return entitlement;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    @Override
    public String toString(){
        return "liveTv[url=" + playbackUrl + "]";
    }
}
