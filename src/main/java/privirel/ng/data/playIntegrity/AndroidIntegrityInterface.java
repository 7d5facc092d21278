/*
 * Retrofit declarations for two calls: one fetches a nonce and one posts a token request to get a
 * verdict. Each sends the caller's Authorization header and returns an RxJava Single.
 */
package privirel.ng.data.playIntegrity;

import io.reactivex.rxjava3.core.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import privirel.ng.restapi.UnwrapJson;

public interface AndroidIntegrityInterface {

    @UnwrapJson("nonce")
    @GET("api/v1/nonce")
    Single<String> getNonce(@Header("Authorization") String authHeader);

    @UnwrapJson("verdict")
    @POST("api/v1/verify")
    Single<Boolean> validateToken(@Body TokenRequest tokenRequest, @Header("Authorization") String authHeader);
}
