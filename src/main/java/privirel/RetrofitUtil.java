/*
 * Inspects Retrofit HttpException failures. It reads the JSON error body, takes its "error" field,
 * and uses that field together with the HTTP status to decide whether the user must log in again.
 * A throwable that is not an HttpException yields false, null or -1, and the convenience overloads
 * swallow body read failures, so no IOException reaches their callers.
 */
package privirel;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.restapi.ReauthRequiredException;

/**
 * Utility class for handling Retrofit2 errors.
 */
public abstract class RetrofitUtil {
    /**
     * Reading the error body through getErrorMessage consumes it, because an OkHttp response body
     * can be read only once; a caller that also needs the message should read it once and pass it
     * to the two-argument overload.
     */
    public static boolean errorRequiresLogin(Throwable ex) {
        if (ex instanceof HttpException) {
            try {
                return errorRequiresLogin(ex, getErrorMessage((HttpException)ex));
            } catch (IOException ioe) {
                // Error body could not be read
            }
        }

        return false;
    }

    public static boolean errorRequiresLogin(Throwable ex, String message) {
        if (ex instanceof HttpException) {
            HttpException httpEx = (HttpException)ex;
            int statusCode = httpEx.code();
            // Both comparisons ignore case. For example, 401 with "unauthorized" and 403 with
            // "ACCESS_DENIED" both return true, 401 with "access_denied" matches through the
            // second clause, and 500 with a null message returns false.
            return (statusCode == 401 && "UNAUTHORIZED".equalsIgnoreCase(message))
                    || (statusCode >= 400 && "access_denied".equalsIgnoreCase(message));
        }

        return false;
    }

    public static String getErrorMessage(Throwable ex) {
        // A ReauthRequiredException wrapping an HttpException carries its own error message
        if (ex instanceof ReauthRequiredException && ex.getCause() instanceof HttpException) {
            return ((ReauthRequiredException)ex).getErrorMessage();
        }
        try {
            if (ex instanceof HttpException) {
                return getErrorMessage((HttpException)ex);
            }
        } catch (IOException ioe) {
            // Ignore, fall through to return null
        }
        return null;
    }

    public static String getErrorMessage(HttpException httpEx) throws IOException {
        String message = null;
        ResponseBody body = httpEx.response().errorBody();
        if (body != null) {
            String responseString = body.string();
            Utility.Log.d("RetrofitUtil", "getErrorMessage: \"%s\"", responseString);
            JsonObject json = GsonUtil.parseJsonObject(responseString);
            if (json != null) {
                message = GsonUtil.readString(json, "error");
            }
        }
        return message;
    }

    public static int getStatusCode(Throwable ex) {
        // -1 marks a throwable that carries no HTTP status.
        int code = -1;

        if (ex instanceof HttpException) {
            code = ((HttpException)ex).code();
        }

        return code;
    }

}
