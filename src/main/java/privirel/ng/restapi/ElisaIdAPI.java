package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import privirel.ng.data.authentication.ElisaId;
import privirel.ng.data.authentication.ElisaIdLoginRequest;
import privirel.ng.data.authentication.MobileIdAuthentication;
import privirel.ng.data.authentication.MobileIdToken;
import privirel.ng.data.authentication.MobileIdTokenRequest;

/**
 * Declares the Retrofit calls for login and for the mobile-authentication flow. Each call passes
 * client_id as a query parameter. The mobile flow runs in order: start returns a token, poll
 * checks that token, and cancel ends it.
 */
interface ElisaIdAPI {
    @POST("sso/login")
    Single<ElisaId> login(@Query("client_id") String clientId, @Body ElisaIdLoginRequest loginRequest);

    /**
     * The returned token is the path value that the poll and cancel calls need.
     */
    @POST("mobileAuthentication/start")
    Single<MobileIdToken> startMobileAuthentication(@Query("client_id") String clientId, @Body MobileIdTokenRequest mobileIdTokenRequest);

    /**
     * A single poll; repeating it until authentication finishes is up to the caller.
     */
    @GET("mobileAuthentication/poll/{token}")
    Single<MobileIdAuthentication> getMobileIdAuthentication(@Path("token") String token, @Query("client_id") String clientId);

    /**
     * This header is sent even though the call has no body.
     */
    @Headers("Content-Type: application/json")
    @POST("mobileAuthentication/cancel/{token}")
    Completable cancelMobileIdLogin(@Path("token") String token, @Query("client_id") String clientId);
}
