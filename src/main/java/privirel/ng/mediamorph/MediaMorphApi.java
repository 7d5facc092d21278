/*
 * Declares the Retrofit contract for account and contract data, carts, coupons and payments,
 * consents, strong identification, offline devices, favourites, play positions, recordings and
 * content views. UserAccountAPI builds one instance on an OkHttp client with a language
 * interceptor and an optional authorization interceptor, and runs its calls on the io scheduler.
 * That instance tries converters in order: scalars, then the annotated JSON factory, then plain
 * Gson, and the first factory that accepts a type handles it. Single methods emit the converted
 * body; Completable methods discard the body and only complete, or fail with an HttpException on a
 * non-2xx status. Many methods take an @Url, so a link supplied by the server replaces the base
 * URL.
 */
package privirel.ng.mediamorph;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import privirel.ng.data.Coupon;
import privirel.ng.data.RegisterUserInfo;
import privirel.ng.data.consents.ConsentRequest;
import privirel.ng.data.consents.ConsentTemplate;
import privirel.ng.data.consents.ConsentType;
import privirel.ng.data.tunnistus.TunnistusSessionBody;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Bulletin;
import privirel.ng.mediamorph.data.Cart;
import privirel.ng.mediamorph.data.CartCreationRequest;
import privirel.ng.mediamorph.data.CodeVerificationRequest;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.Contract;
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse;
import privirel.ng.mediamorph.data.DeviceDeleteResponse;
import privirel.ng.mediamorph.data.DownloadLinkRequest;
import privirel.ng.mediamorph.data.Episodes;
import privirel.ng.mediamorph.data.HeroViewBlock;
import privirel.ng.mediamorph.data.InvoicePayment;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.OfflineDevicesResponse;
import privirel.ng.mediamorph.data.Person;
import privirel.ng.mediamorph.data.PlayLinkRequest;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.PlayPositions;
import privirel.ng.mediamorph.data.Providers;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.RedeemCampaignRequest;
import privirel.ng.mediamorph.data.Redirect;
import privirel.ng.mediamorph.data.RedirectPayment;
import privirel.ng.mediamorph.data.RegistrationStatus;
import privirel.ng.mediamorph.data.ReportDownloadRequest;
import privirel.ng.mediamorph.data.Seasons;
import privirel.ng.mediamorph.data.StrongIdentificationResult;
import privirel.ng.mediamorph.data.UserInfo;
import privirel.ng.mediamorph.data.VideoDownloadUrl;
import privirel.ng.mediamorph.data.VideoPlayUrl;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableEventTeamInfo;
import privirel.ng.restapi.TimeFormat;
import privirel.ng.restapi.UnwrapJson;

/**
 * The warning is silenced for the explicit public modifier on getBlockList and getHeroViewBlocks,
 * which interface methods carry implicitly anyway.
 */
@SuppressWarnings("UnnecessaryInterfaceModifier")
public interface MediaMorphApi {

    /**
     * Both ids are primitive longs and always fill the path; removeCoupon uses the same path with
     * DELETE and also returns the updated cart.
     */
    @PUT("V2/carts/{cartId}/coupons/{couponId}")
    Single<Cart> addCoupon(@Path("cartId") long cartId, @Path("couponId") long couponId);

    @PUT("strong-identification/session")
    Completable addUserData(@Body TunnistusSessionBody data);

    /**
     * The id and platform fill path segments while the PlayLinkRequest body carries the options;
     * buildRecordingPlayUrl differs only in its first path segment.
     */
    @POST("catchup/play-options/{id}/{platform}")
    Single<VideoPlayUrl> buildCatchupPlayUrl(@Path("id") String id, @Path("platform") String platform, @Body PlayLinkRequest body);

    @POST("recordings/play-options/{id}/{platform}")
    Single<VideoPlayUrl> buildRecordingPlayUrl(@Path("id") String id, @Path("platform") String platform, @Body PlayLinkRequest body);

    /**
     * An absolute customerResourceUrl is used as given and a relative one is resolved against the
     * base URL, so the server-provided link decides where these calls go.
     */
    @POST
    Single<VideoDownloadUrl> buildVideoDownloadUrl(@Url String customerResourceUrl, @Body DownloadLinkRequest downloadLinkRequest);

    @POST
    Single<VideoPlayUrl> buildVideoPlayUrl(@Url String customerResourceUrl, @Body PlayLinkRequest request);

    @DELETE
    Completable cancelRecording(@Url String customerResourceUrl);

    @POST("playpositions")
    Single<PlayPosition> createPlayPosition(@Body PlayPosition playPosition);

    @DELETE("offline/device/{deviceId}")
    Single<DeviceDeleteResponse> deleteOfflineDevice(@Path("deviceId") String deviceId);

    @PUT
    Completable deleteRecording(@Url String customerResourceUrl);

    /**
     * The boxed contractId must not be null: Retrofit rejects a null path value with an
     * IllegalArgumentException, which reaches the subscriber as an error.
     */
    @DELETE("V2/account/services/{contractId}")
    Completable endSubscription(@Path("contractId") Integer contractId);

    @GET("V2/account/products")
    Single<CrmProductServiceSubscriptionResponse> getAccountCrmProductsAndSubscriptions();

    /**
     * The leading slash makes Retrofit resolve from the host root and drop any path in the base
     * URL; the collection overload below does the same, while paths such as
     * views/{page}/{platform} keep the base path.
     */
    @GET("/news/{platform}")
    Single<List<Bulletin>> getAllBulletins(@Path("platform") String platform);

    @GET
    public Single<List<Block>> getBlockList(@Url String url);

    @GET
    Single<List<Bulletin>> getBulletinCollection(@Url String customerResourceUrl);

    @GET("/news/{collectionId}/{platform}")
    Single<List<Bulletin>> getBulletinCollection(@Path("collectionId") String collectionId, @Path("platform") String platform);

    /**
     * The fixed Content-Type header replaces the media type that the body converter sets for
     * CartCreationRequest.Body.
     */
    @Headers("Content-Type: application/json")
    @POST
    Single<Cart> getCart(@Url String customerResourceUrl, @Body CartCreationRequest.Body body);

    @GET
    Single<List<Person>> getCastList(@Url String castUrl);

    @GET("consents/templates")
    Single<List<ConsentTemplate>> getConsentTemplates(@Query("consentType") ConsentType type);

    /**
     * The primitive size and page are always sent, for example size=20&page=3; the longer overload
     * adds sort, dir, startTime and endTime, each omitted when null.
     */
    @GET
    Single<Content> getContent(@Url String contentResource,
                               @Query("size") int size,
                               @Query("page") int pageNumber);

    @GET
    Single<Content> getContent(@Url String contentResource,
                               @Query("size") int size,
                               @Query("page") int pageNumber,
                               @Query("sort") String sort,
                               @Query("dir") String direction,
                               @Query("startTime") String startTime,
                               @Query("endTime") String endTime
    );

    /**
     * The coupons key and the SECONDS style are only annotations that the converter factories
     * receive; Retrofit itself ignores them.
     */
    @GET("v1/coupons")
    @UnwrapJson("coupons")
    @TimeFormat(TimeFormat.Style.SECONDS)
    Single<List<Coupon>> getCoupons();

    @GET
    Single<Episodes> getEpisodes(@Url String episodesUrl,
                                 @Query("size") int size,
                                 @Query("page") int pageNumber);

    @GET("events/{eventId}/{platform}")
    Single<WatchableEvent> getEvent(@Path("eventId") String eventId, @Path("platform") String platform);

    /**
     * With a Completable GET, the only result is whether the call completes or fails, so a non-2xx
     * reply arrives as an error rather than as a status value.
     */
    @GET("favorites/{type}/{id}")
    Completable getFavoriteStatus(@Path("type") String type, @Path("id") String id);

    @GET
    public Single<List<HeroViewBlock>> getHeroViewBlocks(@Url String url);

    @GET
    Single<Metadata> getMetadata(@Url String customerResourceUrl);

    @GET("offline/devices/")
    Single<OfflineDevicesResponse> getOfflineDevices();

    @GET("views/{page}/{platform}")
    Single<ViewDefinition> getPage(@Path("page") String page, @Path("platform") String platform);

    /**
     * This is the same request as the overload above, plus a No-Auth header sent as the text true
     * or false.
     */
    @GET("views/{page}/{platform}")
    Single<ViewDefinition> getPage(@Path("page") String page, @Path("platform") String platform, @Header("No-Auth") boolean noAuth);

    /**
     * Path values bind by name, not by position: id fills {id} and watchableType fills {type} even
     * though their parameter order is reversed.
     */
    @GET("playpositions/{type}/{id}")
    Single<PlayPosition> getPlayPositionById(@Path("id") String id, @Path("type") String watchableType);

    @GET
    Single<List<PlayPosition>> getPlaypositions(@Url String positionsUrl);

    /**
     * A List query repeats its key, so ids 7 and 9 give id=7&id=9; an empty list adds no id query.
     */
    @GET("playpositions/list")
    Single<PlayPositions> getPlaypositions(@Query("id") List<String> idList);

    /**
     * The size query takes its value from the int parameter named with, so it is always sent.
     */
    @GET("programs/popular/{platform}")
    Single<Content> getPopularWatchables(@Path("platform") String platform, @Query("size") int with);

    @GET
    Single<List<Purchasable>> getPurchasableList(@Url String url);

    @GET("recordings/series/{seriesId}/seasons/{seasonId}/{platform}")
    Single<Watchable> getRecordingsSeasonWatchable(@Path("seriesId") String seriesId,
                                                   @Path("seasonId") String seasonId,
                                                   @Path("platform") String platform);

    @GET("offline/device/verify/{deviceId}")
    Single<RegistrationStatus> getRegistrationStatus(@Path("deviceId") String deviceId);

    @GET
    Single<Seasons> getSeasons(@Url String seasonsUrl,
                               @Query("size") int size,
                               @Query("page") int pageNumber);

    /**
     * UserAccountAPI passes a fixed app-scheme return link here as redirect_url.
     */
    @GET("strong-identification/providers")
    Single<Providers> getStrongIdentificationProviders(@Query("redirect_url") String redirectUrl);

    /**
     * uiContext is omitted when null, while titleId and platform must be non-null path values.
     */
    @GET("titles/{titleId}/{platform}")
    Single<Watchable> getTitle(@Path("titleId") String titleId,
                               @Path("platform") String platform,
                               @Query("uiContext") String context);

    @GET("V2/user/info")
    Single<UserInfo> getUserInfo();

    @GET("V2/account/details/contract")
    Single<Contract> getUserPrivirelContract();

    @GET
    Single<ViewDefinition> getView(@Url String customerResourceUrl);

    @GET
    Single<Watchable> getWatchable(@Url String customerResourceUrl);

    @GET
    Single<WatchableEvent> getWatchableEvent(@Url String customerResourceUrl);

    @GET
    Single<WatchableEventTeamInfo> getWatchableEventTeamInfo(@Url String customerResourceUrl);

    @GET
    Single<List<Watchable>> getWatchables(@Url String watchablesUrl);

    @POST("payments/one-click/{cartId}/{paymentGatewayId}")
    Completable makeOneClickPayment(@Path("cartId") long cartId,
                                    @Path("paymentGatewayId") String paymentGatewayId);

    @POST("payments/pin-code/{cartId}/{paymentGatewayId}")
    Completable makePinCodePayment(@Path("cartId") long cartId,
                                   @Path("paymentGatewayId") String paymentGatewayId,
                                   @Body InvoicePayment payment);

    @POST
    Single<Redirect> makeRedirectPayment(@Url String customerResourceUrl, @Body RedirectPayment payment);

    /**
     * The ConsentType enum becomes query text through a string converter, by default its
     * toString(), and the request object is sent as the body.
     */
    @POST("consents")
    Completable postConsents(@Query("consentType") ConsentType type, @Body ConsentRequest consentRequest);

    @POST("V2/account/redeem-campaign")
    Completable redeemCoupon(@Body RedeemCampaignRequest redeemCouponRequest);

    @POST("register")
    Completable registerUser(@Body RegisterUserInfo registerUserInfo);

    @DELETE("V2/carts/{cartId}/coupons/{couponId}")
    Single<Cart> removeCoupon(@Path("cartId") long cartId, @Path("couponId") long couponId);

    @DELETE("favorites/{type}/{id}")
    Completable removeFavorite(@Path("type") String type, @Path("id") String watchableId);

    @POST
    Completable reportVideoDownload(@Url String customerResourceUrl, @Body ReportDownloadRequest report);

    /**
     * The body is a plain string map, so the caller's map keys become the field names sent.
     */
    @POST("favorites")
    Completable setFavorite(@Body Map<String, String> data);

    /**
     * The PUT has no body, so an empty one is sent; the response is read as a Long under the
     * recordingId key.
     */
    @PUT
    @UnwrapJson("recordingId")
    Single<Long> setRecording(@Url String setRecordingUrl);

    /**
     * All four values are nullable queries passed on from the identification service; null ones
     * are dropped, so a failed identification might send only state, error and error_description.
     */
    @GET("strong-identification/update-identification")
    Single<StrongIdentificationResult> updateIdentificationData(@Query("state") String stateCode,
                                                                @Query("code") String code,
                                                                @Query("error") String error,
                                                                @Query("error_description") String errorDescription);

    /**
     * UserAccountAPI wraps the code string in a CodeVerificationRequest before calling this.
     */
    @POST("v1/deviceauth/verify")
    Completable verifySmartLoginCode(@Body CodeVerificationRequest postBody);
}
