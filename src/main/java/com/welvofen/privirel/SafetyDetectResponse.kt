/*
 * Holds the fields of an attestation payload and builds one from its JSON text. parse reads each
 * known key only when it is present, so a missing key becomes null instead of failing. Malformed
 * JSON, or a value that cannot be read as the expected type, throws JSONException; the exception
 * is logged and parse returns null for the whole payload. parse always passes null for extension,
 * and toString leaves extension out.
 */
package com.welvofen.privirel

import org.json.JSONException
import org.json.JSONObject
import privirel.model.Utility

data class SafetyDetectResponse(
    val nonce: String?,
    val timestampMs: Long?,
    val apkPackageName: String?,
    val apkDigestSha256: String?,
    val ctsProfileMatch: Boolean?,
    val basicIntegrity: Boolean?,
    private val extension: String?,
    val apkCertificateDigestSha256: List<String>?
) {
    override fun toString(): String {
        return "SafetyDetectResponse{nonce='$nonce', timestampMs=$timestampMs, apkPackageName='$apkPackageName', " +
                "apkCertificateDigestSha256=$apkCertificateDigestSha256, apkDigestSha256='$apkDigestSha256', " +
                "ctsProfileMatch=$ctsProfileMatch, basicIntegrity=$basicIntegrity}"
    }

    companion object {
        private val TAG = SafetyDetectResponse::class.java.simpleName

        fun parse(decodedJWTPayload: String): SafetyDetectResponse? {
            Utility.Log.d(TAG, "decodedJWTPayload json:$decodedJWTPayload")
            Utility.Log.d(TAG, "decodedJWTPayload json:$decodedJWTPayload")
            try {
                val json = JSONObject(decodedJWTPayload)

                val nonce: String? = if (json.has("nonce")) json.getString("nonce") else null
                // Element i of the JSON array becomes element i of the list. An empty array gives
                // an empty list, while a missing key gives null.
                val apkCertificateDigestSha256: List<String>? = if (json.has("apkCertificateDigestSha256")) {
                    val jsonArray = json.getJSONArray("apkCertificateDigestSha256")
                    Array(
                        jsonArray.length(),
                        jsonArray::getString
                    ).toList()
                } else null
                val apkDigestSha256: String? = if (json.has("apkDigestSha256")) json.getString("apkDigestSha256") else null
                val apkPackageName: String? = if (json.has("apkPackageName")) json.getString("apkPackageName") else null
                val basicIntegrity: Boolean? = if (json.has("basicIntegrity")) json.getBoolean("basicIntegrity") else null
                val ctsProfileMatch: Boolean? = if (json.has("ctsProfileMatch")) json.getBoolean("ctsProfileMatch") else null
                val timestampMs: Long? = if (json.has("timestampMs")) json.getLong("timestampMs") else null
                // Arguments are positional and follow the constructor order, which is not the
                // order the values were read in.
                return SafetyDetectResponse(
                    nonce,
                    timestampMs,
                    apkPackageName,
                    apkDigestSha256,
                    ctsProfileMatch,
                    basicIntegrity,
                    null,
                    apkCertificateDigestSha256
                )
            } catch (e: JSONException) {
                Utility.Log.e(TAG, "problem parsing decodedJWTPayload:${e.message}", e)
            }
            // Reached only after a JSONException, so callers must treat null as an unparseable
            // payload.
            return null
        }
    }
}
