/*
 * Holds confirm, cancel and error URLs exactly as passed to the constructor; the fields are never
 * reassigned afterwards, and nothing is checked.
 */
package privirel.ng.data.tunnistus;

public class TunnistusRedirectUrls {
	private String confirmUrl;
	private String cancelUrl;
	private String errorUrl;

	public TunnistusRedirectUrls(String confirmUrl, String cancelUrl, String errorUrl) {
		this.confirmUrl = confirmUrl;
		this.cancelUrl = cancelUrl;
		this.errorUrl = errorUrl;
	}

	public String getConfirmUrl() {
		return confirmUrl;
	}

	public String getCancelUrl() {
		return cancelUrl;
	}

	public String getErrorUrl() {
		return errorUrl;
	}
}
