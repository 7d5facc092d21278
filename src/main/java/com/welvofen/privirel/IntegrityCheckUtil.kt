/*
 * Each call makes a fresh API client and runs one round trip: fetch a nonce, build a token from
 * it, send the token for validation. The mediator then receives either the verdict or an error.
 */
package com.welvofen.privirel

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import com.welvofen.privirel.player.drm.IntegrityChecker
import com.welvofen.privirel.ui.PrivirelApplication
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import privirel.model.Utility
import privirel.ng.data.playIntegrity.AndroidIntegrityApi

/**
 * Runs the device integrity check against the integrity backend: fetches a nonce, sends a token
 * describing this installation (nonce, time, package and signing certificate digests) and reports
 * the backend's verdict.
 */
object IntegrityCheckUtil {
    private val TAG = IntegrityCheckUtil::class.java.simpleName

    @SuppressLint("CheckResult")
    fun startIntegrityCheck(context: Context, mediator: IntegrityChecker.IntegrityResultMediator) {
        val application = PrivirelApplication.getInstance()
        val api = AndroidIntegrityApi(
            application.settingsManager.settings.serverEnvironment,
            application.authenticator,
            OkHttpClient()
        )

        // validateToken starts only after getNonce emits. A failure in either step reaches the one
        // error callback, which reports a single code and the throwable's message.
        api.getNonce()
            .flatMap { nonce -> api.validateToken(context.packageName, createToken(context, nonce)) }
            .subscribe({ verdict ->
                mediator.success(verdict)
            }, { error ->
                Utility.Log.e(TAG, "Integrity check failed", error)
                mediator.error(IntegrityChecker.INTEGRITY_API_REQUEST_UNSUCCESSFUL, error.message)
            })
    }

    private fun createToken(context: Context, nonce: String): String {
        val payload = JSONObject()
            .put("nonce", nonce)
            .put("timestampMs", System.currentTimeMillis())
            .put("apkPackageName", context.packageName)
            .put("apkCertificateDigestSha256", JSONArray(Utils.calcApkCertificateDigests(context, context.packageName)))
        // The payload JSON, carrying the nonce and the current time, is Base64-encoded without
        // line breaks, using the URL-safe alphabet.
        return Base64.encodeToString(payload.toString().toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)
    }
}
