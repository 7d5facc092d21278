/*
 * A request body of three final strings; Gson's SerializedName gives the first two the JSON keys
 * client_id and client_secret, while the third field keeps its Java name.
 */
package privirel.ng.data.authentication;

import com.google.gson.annotations.SerializedName;

public class CredentialsRequest {

    @SerializedName("client_id")
    final String clientId;

    @SerializedName("client_secret")
    final String clientSecret;

    final String elisaId;

    public CredentialsRequest(String clientId, String clientSecret, String elisaId) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.elisaId = elisaId;
    }
}
