/*
 * Fetches audiobook play URLs through a Retrofit client whose OkHttp chain adds language and
 * API-key headers. It also turns a 302 redirect into a 200 reply whose body is the redirect
 * target. The init block builds that client once. Each call to buildAudioPlayUrl then passes
 * through both inner interceptors before returning its string.
 */
package privirel.ng.data.kirja

import android.util.Base64
import com.welvofen.privirel.ng.model.AppUtility
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import privirel.model.Utility
import privirel.ng.audiobook.AudioBookApi
import privirel.ng.restapi.ApiUtils
import privirel.ng.restapi.LanguageInterceptor
import privirel.ng.restapi.PrivirelAuthenticator
import privirel.ng.restapi.PrivirelEnvironment

class AudioBookAPI(
    private val environment: PrivirelEnvironment,
    authenticator: PrivirelAuthenticator?,
    client: OkHttpClient
) {
    private val api: AudioBookApi

    init {
        // Interceptors run in the order added. Redirects are turned off so the 302 reaches
        // StatusInterceptor as a response instead of being followed.
        val singleClient = client.newBuilder()
            .addInterceptor(LanguageInterceptor(AppUtility.getCurrentLocale().language))
            .addInterceptor(KirjaInterceptor())
            .addInterceptor(StatusInterceptor())
            .followRedirects(false)
            .build()

        // The scalars converter returns the rewritten text/plain body as a String. The call
        // adapter subscribes each call on the IO scheduler.
        api = Retrofit
            .Builder()
            .addCallAdapterFactory(
                RxJava3CallAdapterFactory.createWithScheduler(
                    Schedulers.io()
                )
            )
            .client(singleClient)
            .baseUrl(environment.audioBookApiUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(AudioBookApi::class.java)
    }

    /**
     * The emitted string is the Location value that StatusInterceptor moved into the body.
     */
    fun buildAudioPlayUrl(id: String, key: String): Single<String> =
        api.buildAudioPlayUrl(id, key).compose(ApiUtils.request("build audio play url"))

    /**
     * Base64-decodes the input, AES-decrypts it with the given key, and builds a String in the
     * platform default charset. Invalid Base64 or a wrong key makes the decode or doFinal call
     * throw.
     */
    fun decryptKey(key: String, secretKey: SecretKey): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey)
        val decodedKeys = Base64.decode(key, Base64.DEFAULT)
        val decodedKey = cipher.doFinal(decodedKeys)
        return String(decodedKey)
    }

    private inner class KirjaInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // RC and Production share one encrypted key; every other environment uses the second
            // one.
            val envKey = when (environment) {
                PrivirelEnvironment.RC, PrivirelEnvironment.Production -> "YXI7GY/JLgrFp5taM1d+8UbFxpUF7M/yHOLdnovlvA45od6JCwp4aGUXiIxhXq3G"
                else -> "jptfrFM1degFFN4jmK6N+Y7mtPLnRA9El7AiNWn9U4I5od6JCwp4aGUXiIxhXq3G"
            }
            val request = chain.request()
                .newBuilder()
                .removeHeader("No-Auth")
            val aesKey = SecretKeySpec("YOUR_AES_KEY_16B".toByteArray(), "AES")
            // The header value is decrypted again on every request rather than cached.
            request.addHeader("x-api-key", decryptKey(envKey, aesKey))
            return chain.proceed(request.build())
        }
    }

    private inner class StatusInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            var newResponse = response

            // if request success with response 302 change response 302 -> 200 and replace body free-text from header to body
            if (response.code == 302) {
                Utility.Log.d("AudioBookAPI" ,"StatusInterceptor response " + response.code + " " + response.header("Location"))
                // A 302 without Location yields an empty body, and any other status passes through
                // unchanged.
                newResponse = response
                    .newBuilder()
                    .code(200)
                    .body((response.header("Location") ?: "").toResponseBody("text/plain".toMediaTypeOrNull()))
                    .build()
            }
            return newResponse
        }
    }

}
