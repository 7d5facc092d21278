package privirel.ng.mediamorph.data;

import com.google.gson.Gson;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

/**
 * Error body of a failed registration. When the username is taken the type is
 * USERNAME_UNAVAILABLE_TYPE and the server may suggest a free username.
 */
public class RegisterError
{
	public static final String USERNAME_UNAVAILABLE_TYPE = "USERNAME_UNAVAILABLE";

	private String suggestedUsername;
	private String type;

	/**
	 * Returns null for errors other than HttpException and for bodies that fail to parse.
	 */
	public static RegisterError parseThrowable(Throwable throwable)
	{
		RegisterError registerError = null;

		if(throwable instanceof HttpException)
		{
			// A body that is missing or fails to parse ends in the catch below, leaving the result
			// null.
			ResponseBody errorBody = ((HttpException) throwable).response().errorBody();

			try
			{
				// A new Gson with default settings is used, not the app's configured one.
				registerError = new Gson().fromJson(errorBody.charStream(), RegisterError.class);
			}
			catch(Exception e)
			{
				// Unparseable error body: no register error
			}
		}

		return registerError;
	}

	public String getSuggestedUsername()
	{
		return suggestedUsername;
	}

	public String getType()
	{
		return type;
	}
}
