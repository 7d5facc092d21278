/*
 * Holds the terms of an entertainment service contract, such as the agreement period, price,
 * product id, name and tags, closing and discount-end times, and customer and contract ids. Every
 * value is a boxed or reference type, so a value the source never supplied stays null rather than
 * becoming 0 or false. Only getClosingDate changes a value on the way out; it turns stored epoch
 * milliseconds into a Date.
 */
package privirel.ng.mediamorph.data;

import java.util.Date;
import java.util.Set;

/**
 * 	This model class is for receiving entertainment service contract related data from API
 */
@SuppressWarnings("all")
public class ServiceContract
{
	private AgreementPeriod agreementPeriod;
	private Boolean isCampaignProduct;
	/**
	 * Epoch milliseconds; getClosingDate converts it, while discountEnds stays a raw Long.
	 */
	private Long closingDate;
	private Integer customerId;
	private Long discountEnds;
	private String earliestCloseDate;
	private Integer id;
	private Double price;
	private Integer productId;
	private String productName;
	private Set<String> productTags;

	public AgreementPeriod getAgreementPeriod() {

		return agreementPeriod;
	}

	public Boolean getCampaignProduct() {

		return isCampaignProduct;
	}

	public Date getClosingDate() {

		// A new Date is built on each call from the stored milliseconds, and a missing value
		// returns null instead of the epoch.
		return closingDate != null ? new Date(closingDate) : null;
	}

	public Integer getCustomerId() {

		return customerId;
	}

	public Long getDiscountEnds() {

		return discountEnds;
	}

	public String getEarliestCloseDate() {

		return earliestCloseDate;
	}

	public Integer getId() {

		return id;
	}

	public Double getPrice() {

		return price;
	}

	public Integer getProductId() {

		return productId;
	}

	public String getProductName() {

		return productName;
	}

	public Set<String> getProductTags() {

		return productTags;
	}


}
