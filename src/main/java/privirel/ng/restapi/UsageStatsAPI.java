/*
 * Retrofit interface with two POST calls that each send one body object and finish with a
 * Completable, carrying no result.
 */
package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Completable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import privirel.ng.data.usagestats.NPSFeedback;
import privirel.ng.data.usagestats.PlayerUsageStats;

interface UsageStatsAPI
{
    /**
     * Each path is relative to the base URL of the Retrofit instance that creates this interface.
     */
    @POST("usagestats/api/NpsEvent")
    @Headers("Cache-Control: no-cache")
    Completable sendNPSFeedback(@Body NPSFeedback nps);

    @POST("usagestats/api/PlayerEvent")
    @Headers("Cache-Control: no-cache")
    Completable sendPlayerUsageStats(@Body PlayerUsageStats playerUsageStats);
}
