/*
 * Groups a product, its redirect URLs and user info into one mutable session. The no-argument
 * constructor leaves all three null until the setters run, while the other constructor sets them
 * at once. Getters return whatever was last assigned.
 */
package privirel.ng.data.tunnistus;

public class TunnistusSession {
	private TunnistusProduct product;
	private TunnistusRedirectUrls redirectUrls;
	private TunnistusUserInfo userInfo;

	public TunnistusSession() {
	}

	public TunnistusSession(TunnistusProduct product, TunnistusRedirectUrls redirectUrls,
							TunnistusUserInfo userInfo) {
		this.product = product;
		this.redirectUrls = redirectUrls;
		this.userInfo = userInfo;
	}

	public TunnistusProduct getProduct() {
		return product;
	}

	public void setProduct(TunnistusProduct product) {
		this.product = product;
	}

	public TunnistusRedirectUrls getRedirectUrls() {
		return redirectUrls;
	}

	public void setRedirectUrls(TunnistusRedirectUrls redirectUrls) {
		this.redirectUrls = redirectUrls;
	}

	public TunnistusUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(TunnistusUserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
