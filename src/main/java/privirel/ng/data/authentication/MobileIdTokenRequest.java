/*
 * Request body holding a mobile number, serialized under the key msisdn, and an optional spam
 * prevention code.
 */
package privirel.ng.data.authentication;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class MobileIdTokenRequest {

    @SerializedName("msisdn")
    private final String mobileNumber;

    private final String spamPreventionCode;

    public MobileIdTokenRequest(String mobileNumber, String spamPreventionCode) {
        this.mobileNumber = mobileNumber;
        // An empty code is stored as null, which Gson leaves out of the JSON by default.
        this.spamPreventionCode = TextUtils.isEmpty(spamPreventionCode) ? null : spamPreventionCode;
    }
}
