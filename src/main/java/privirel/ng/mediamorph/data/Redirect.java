package privirel.ng.mediamorph.data;

/**
 * A transfer object that contains the redirect URL for a redirect payment
 */
public class Redirect
{
	/**
	 * The URL the client opens to continue the redirect payment.
	 */
	private String redirectUrl;

	public String getRedirectUrl()
	{
		return redirectUrl;
	}
}
