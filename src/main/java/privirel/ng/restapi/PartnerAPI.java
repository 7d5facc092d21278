/*
 * Declares Retrofit calls to a partner service: read an account status for each of two partners,
 * and post a token form field to get an activation URL back as a String.
 */
package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import privirel.ng.data.partnerapi.EvvAccountStatus;
import privirel.ng.data.partnerapi.MaxAccountStatus;

interface PartnerAPI {
    @GET("wbd/account")
    Single<MaxAccountStatus> getMaxAccountStatus();

    @FormUrlEncoded
    @POST("wbd/register")
    Single<String> getMaxActivationUrl(@Field("token") String token);

    @GET("viaplay/account")
    Single<EvvAccountStatus> getViaplayAccountStatus();
}
