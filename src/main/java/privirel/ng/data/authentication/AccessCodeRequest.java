/*
 * Request body for an authorization-code request: a fixed response type and state plus the given
 * client id, secret and scopes, with @SerializedName mapping fields to snake_case JSON keys.
 */
package privirel.ng.data.authentication;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccessCodeRequest {

    @SerializedName("response_type")
    final String responseType = "code";

    final String state = "curlerman";

    @SerializedName("client_id")
    final String clientId;

    @SerializedName("client_secret")
    final String clientSecret;

    final List<String> scopes;

    public AccessCodeRequest(
            String clientId,
            String clientSecret,
            List<String> scopes
    ) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scopes = scopes;
    }
}
