/*
 * Wraps a Retrofit client for the server side of an integrity check: getNonce fetches a nonce and
 * validateToken sends a package name and token, returning a Boolean result. The constructor
 * derives its own HTTP client from the one passed in by adding interceptors. Both calls pass the
 * same stored key and are composed with ApiUtils.request under a label.
 */
package privirel.ng.data.playIntegrity

import com.welvofen.privirel.ng.model.AppUtility
import com.google.gson.GsonBuilder

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import privirel.ng.restapi.AnnotatedJsonConverterFactory
import privirel.ng.restapi.ApiUtils
import privirel.ng.restapi.AuthorizationInterceptor
import privirel.ng.restapi.LanguageInterceptor
import privirel.ng.restapi.PrivirelAuthenticator
import privirel.ng.restapi.PrivirelEnvironment

class AndroidIntegrityApi(
    environment: PrivirelEnvironment,
    authenticator: PrivirelAuthenticator?,
    client: OkHttpClient
) {

    private var androidIntegrityApiKey: String

    var api: AndroidIntegrityInterface

    init {
        // newBuilder works on a copy, so the caller's client keeps its own interceptors. The
        // language is read once, here at construction.
        var client = client.newBuilder().addInterceptor(
            LanguageInterceptor(
                AppUtility
                    .getCurrentLocale()
                    .language
            )
        ).build()

        val gson = GsonBuilder().create()

        // The authorization interceptor is added only when an authenticator is given, after the
        // language one, so it runs second.
        if (authenticator != null) {
            client = client.newBuilder().addInterceptor(AuthorizationInterceptor(authenticator)).build()
        }

        androidIntegrityApiKey = ""

        // Retrofit tries converters in the order they are added, so the annotated converter goes
        // before plain Gson. Calls subscribe on the io scheduler.
        api = Retrofit.Builder()
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(client)
            .baseUrl(environment.androidIntegrityApiUrl)
            .addConverterFactory(AnnotatedJsonConverterFactory(GsonBuilder().create()))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(AndroidIntegrityInterface::class.java)
    }
    // Retrieve a nonce from our server to include in our integrity request
    fun getNonce(): Single<String> {
        return api.getNonce(androidIntegrityApiKey).compose(ApiUtils.request("get nonce"))
    }

    // Send the integrity token to our server for validation
    fun validateToken(packageName: String, token: String): Single<Boolean> {
        // Gson writes this as JSON with the keys package and token.
        val request: TokenRequest = TokenRequest(packageName, token)
        return api.validateToken(request, androidIntegrityApiKey)
            .compose(ApiUtils.request("validate token"))
    }

}
