/*
 * Carries what a client needs to report usage statistics: the stats endpoint, a session id, a
 * user, a signature, and the type and id of the view being reported.
 */
package privirel.ng.mediamorph.data;

public class UsageStats {

	private String statsServerEndpoint;
	private String sessionId;
	private User user;
	private String signature;
	private String viewType;
	private String viewId;

	public String getSessionId() {

		return sessionId;
	}

	public String getSignature() {

		return signature;
	}

	public String getStatsServerEndpoint() {

		return statsServerEndpoint;
	}

	public User getUser() {

		return user;
	}

	public String getViewId() {

		return viewId;
	}

	public String getViewType() {

		return viewType;
	}
}
