package privirel.ng.mediamorph.data;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.GeoBlockErrorDialog;
import com.google.gson.Gson;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import privirel.model.Utility;

public class PurchaseError
{
	private String allowCountry;
	private String message;
	private String reason;
	private String rule;
	private String type;
	private String verificationLink;

	/**
	 * Creates GeoBlock error dialog builder for the given {@link Throwable}. Can return null if
	 * the error is not a geo block error, for which dialog should not be created.
	 *
	 * @param throwable {@link Throwable} created upon retrieving an error from VOD API
	 * @return GeoBlockErrorDialog for the error, or null if error is not a geoblock error
	 */
	public static GeoBlockErrorDialog.Builder handleGeoBlockError(Throwable throwable)
	{
		// Only HTTP 403 errors with a parsable body produce a non-null result.
		PurchaseError purchaseError = parseThrowable(throwable);
		if (purchaseError != null && "GEO_BLOCKED".equals(purchaseError.getType()))
		{
			// A verification link shows that identifying the user may lift the block, so the
			// dialog offers login.
			boolean hasLogIn = purchaseError.getVerificationLink() != null;
			return new GeoBlockErrorDialog.Builder(R.string.error_popup_purchase_forbidden_title,
					purchaseError.getDescriptionResourceString(), hasLogIn);
		}
		return null;
	}

	/**
	 * Returns null for errors other than HttpException, for codes other than 403, and for bodies
	 * that fail to parse.
	 */
	public static PurchaseError parseThrowable(Throwable throwable)
	{
		PurchaseError purchaseError = null;

		if(throwable instanceof HttpException)
		{
			HttpException httpException = (HttpException) throwable;

			if(httpException.code() == 403)//forbidden
			{
				// The error body is read from its stream, so it can be read only once.
				ResponseBody errorBody = httpException.response().errorBody();

				Gson gson = new Gson();
				try
				{
					// An empty body can make Gson return null instead of throwing.
					purchaseError = gson.fromJson(errorBody.charStream(), PurchaseError.class);
				}
				catch(Exception e)
				{
					// Unparseable error body: no purchase error
				}
			}
		}

		return purchaseError;
	}

	/**
	 * A null or empty verification link means a plain geo block; otherwise the user is asked to
	 * authenticate.
	 */
	public int getDescriptionResourceString()
	{
		return Utility.isEmpty(verificationLink) ? R.string.error_popup_purchase_forbidden_geoblock :
				R.string.error_popup_purchase_forbidden_user_authentication;
	}

	public String getMessage()
	{
		return message;
	}

	public String getType()
	{
		return type;
	}

	public String getVerificationLink()
	{
		return verificationLink;
	}
}
