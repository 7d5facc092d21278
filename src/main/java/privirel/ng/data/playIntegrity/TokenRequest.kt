/*
 * JSON body for token validation, with keys package and token.
 */
package privirel.ng.data.playIntegrity

import com.google.gson.annotations.SerializedName

data class TokenRequest(
    @SerializedName("package") val packageName: String, @SerializedName("token") val token: String
) {}
