/*
 * Declares the Retrofit calls to the auth service: logging out a token, getting credentials and an
 * access code, and getting an access token. The three getAccessToken overloads share one endpoint
 * and differ only in which form fields they send, so the fields together with grantType select the
 * flow.
 */
package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import privirel.ng.data.authentication.AccessCode;
import privirel.ng.data.authentication.AccessCodeRequest;
import privirel.ng.data.authentication.CredentialsRequest;
import privirel.ng.data.authentication.PrivirelCredentials;
import privirel.ng.data.rapi.Authentication;

interface AuthAPI {
    /**
     * Sends client_id and access_token form-encoded; the Completable carries no body and only
     * reports success or failure.
     */
    @FormUrlEncoded
    @POST("auth/logout/single")
    Completable invalidateAccessToken(@Field("client_id") String clientId,
                                      @Field("access_token") String accessToken);

    /**
     * These two calls send their request objects as the body through the configured converter
     * instead of form fields.
     */
    @POST("auth/credentials")
    Single<PrivirelCredentials> getCredentials(@Body CredentialsRequest credentialsRequest);

    @POST("auth/authorize/access-code")
    Single<AccessCode> getAccessCode(@Body AccessCodeRequest accessCodeRequest);

    /**
     * This variant sends username, password and code. Retrofit leaves null form fields out, so a
     * caller can pass null for the values its grant type does not use.
     */
    @FormUrlEncoded
    @POST("auth/authorize/access-token")
    Single<Authentication> getAccessToken(@Field("client_id") String client_id,
                                          @Field("client_secret") String client_secret,
                                          @Field("username") String username,
                                          @Field("password") String password,
                                          @Field("code") String code,
                                          @Field("grant_type") String grantType);

    /**
     * This variant sends a credentials id together with an existing access token.
     */
    @FormUrlEncoded
    @POST("auth/authorize/access-token")
    Single<Authentication> getAccessToken(@Field("client_id") String client_id,
                                          @Field("client_secret") String client_secret,
                                          @Field("entertainment_credentials_id") String credentialsId,
                                          @Field("access_token") String accessToken,
                                          @Field("grant_type") String grantType);

    /**
     * This variant sends a refresh token to get a new authorization.
     */
    @FormUrlEncoded
    @POST("auth/authorize/access-token")
    Single<Authentication> getAccessToken(@Field("client_id") String client_id,
                                          @Field("client_secret") String client_secret,
                                          @Field("refresh_token") String refresh_token,
                                          @Field("grant_type") String grantType);
}
