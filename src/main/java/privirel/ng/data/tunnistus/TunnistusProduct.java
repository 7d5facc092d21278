/*
 * Holds a product's type, product id and campaign id exactly as passed to the constructor; no
 * setter exists and nothing is validated.
 */
package privirel.ng.data.tunnistus;

public class TunnistusProduct {
	private String type;
	private String productId;
	private String campaignId;

	public TunnistusProduct(String type, String productId, String campaignId) {
		this.type = type;
		this.productId = productId;
		this.campaignId = campaignId;
	}

	public String getType() {
		return type;
	}

	public String getProductId() {
		return productId;
	}

	public String getCampaignId() {
		return campaignId;
	}
}
