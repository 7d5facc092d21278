/*
 * Response for playing a video: a request router URL, usage statistics, start and end margins, and
 * a DRM entitlement exposed as Entitlement.
 */
package privirel.ng.mediamorph.data;

public class VideoPlayUrl {

	private String requestRouterUrl;
	private UsageStats usageStats;
	/**
	 * Boxed Integers, so an unset margin is null rather than 0.
	 */
	private Integer marginEnd;
	private Integer marginStart;
	private DrmTodayEntitlement entitlement;

	public Entitlement getEntitlement() {

		return entitlement;
	}

	public Integer getMarginEnd() {

		return marginEnd;
	}

	public Integer getMarginStart() {

		return marginStart;
	}

	public String getRequestRouterUrl() {

		return requestRouterUrl;
	}

	public UsageStats getUsageStats() {

		return usageStats;
	}
}
