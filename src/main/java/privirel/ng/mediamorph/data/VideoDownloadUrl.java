/*
 * Response holding a request router URL, usage statistics and a DRM entitlement for downloading a
 * video.
 */
package privirel.ng.mediamorph.data;

public class VideoDownloadUrl {

	private String requestRouterUrl;
	private UsageStats usageStats;
	private DrmTodayEntitlement entitlement;

	/**
	 * The field is declared as DrmTodayEntitlement but returned as Entitlement, so
	 * DrmTodayEntitlement must be a subtype of Entitlement.
	 */
	public Entitlement getEntitlement() {

		return entitlement;
	}

	public String getRequestRouterUrl() {

		return requestRouterUrl;
	}

	public UsageStats getUsageStats() {

		return usageStats;
	}

}
