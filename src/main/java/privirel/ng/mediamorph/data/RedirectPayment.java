package privirel.ng.mediamorph.data;

/**
 * Request used to create a redirect payment
 */
@SuppressWarnings("unused")
public class RedirectPayment
{
	/**
	 * @param cancelUrl - URL to which the customer will be forwarded after identification failure
	 * @param errorUrl - URL to which the customer will be forwarded after error
	 * @param returnUrl - URL to which the customer will be forwarded after successful identification
	 * @param saveCreditCard - whether to save the credit card after successful purchase
	 */
	public RedirectPayment(String cancelUrl, String errorUrl, String returnUrl, boolean saveCreditCard)
	{
		// Request body; the fields are serialized from the field names.
		this.cancelUrl = cancelUrl;
		this.errorUrl = errorUrl;
		this.returnUrl = returnUrl;
		this.saveCreditCard = saveCreditCard;
	}

	public String getCancelUrl()
	{
		return cancelUrl;
	}

	public String getErrorUrl()
	{
		return errorUrl;
	}

	public String getReturnUrl()
	{
		return returnUrl;
	}

	public boolean isSaveCreditCard()
	{
		return saveCreditCard;
	}

	/**
	 * Fields are declared after the methods; the order does not affect serialization.
	 */
	private String cancelUrl;
	private String errorUrl;
	private String returnUrl;
	private boolean saveCreditCard;


}
