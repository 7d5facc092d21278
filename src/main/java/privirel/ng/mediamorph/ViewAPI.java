/*
 * Loads server-driven page layouts, bulletins and arbitrary views from the view API, returning Rx
 * Singles decoded by a Gson set up for HAL resources, bulletins, watchables and a polymorphic
 * Block hierarchy. The constructor does all the wiring once: it builds the Gson, then an OkHttp
 * client with language and optional authorization headers, then a Retrofit service, and finally
 * hands that service back to the async-resource adapter. Page getters differ only in the fixed
 * page name they pass, all sharing the platform value read at construction. The front page name
 * depends on whether the device is a TV.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.model.AppUtility;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.bind.JsonAdapterAnnotationTypeAdapterFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.hal.AsyncResourceTypeAdapterFactory;
import privirel.ng.hal.HalTypeAdapterFactory;
import privirel.ng.mediamorph.data.ActionHeroBlock;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Bulletin;
import privirel.ng.mediamorph.data.BulletinCollectionBlock;
import privirel.ng.mediamorph.data.CollapsibleTextBlock;
import privirel.ng.mediamorph.data.FilmInformationBlock;
import privirel.ng.mediamorph.data.HeroViewBlock;
import privirel.ng.mediamorph.data.HeroViewBlockCarousel;
import privirel.ng.mediamorph.data.MarketingViewBlock;
import privirel.ng.mediamorph.data.OnboardingBlock;
import privirel.ng.mediamorph.data.OnboardingCollectionBlock;
import privirel.ng.mediamorph.data.PartnerActivationBanner;
import privirel.ng.mediamorph.data.ProductMarketingBlock;
import privirel.ng.mediamorph.data.SeriesInformationBlock;
import privirel.ng.mediamorph.data.SeriesPromotionBlock;
import privirel.ng.mediamorph.data.UnknownBlock;
import privirel.ng.mediamorph.data.ViewCodeBlock;
import privirel.ng.mediamorph.data.ViewMenuBlock;
import privirel.ng.mediamorph.data.WatchableEventInformationBlock;
import privirel.ng.mediamorph.data.WatchableEventStripeBlock;
import privirel.ng.mediamorph.data.WatchableEventVerticalListBlock;
import privirel.ng.mediamorph.data.WatchableGridBlock;
import privirel.ng.mediamorph.data.WatchableStripeBlock;
import privirel.ng.mediamorph.data.WatchableTeamInformationBlock;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.LanguageInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

import static privirel.ng.restapi.ApiUtils.request;

public class ViewAPI {
    private final String frontpage;
    private final String platform;
    private final PrivirelEnvironment environment;
    private final MediaMorphApi api;

    public ViewAPI(PrivirelEnvironment environment,
                   PrivirelAuthenticator privirelAuthenticator,
                   OkHttpClient okHttpClient) {
        this.environment = environment;

        // Register our adaptertype
        ConstructorConstructor constructor = new ConstructorConstructor(new HashMap<>(), true, new ArrayList<>());

        JsonAdapterAnnotationTypeAdapterFactory annotationJsonFactory = new JsonAdapterAnnotationTypeAdapterFactory(constructor);

        AsyncResourceTypeAdapterFactory asyncFactory = new AsyncResourceTypeAdapterFactory(
                constructor,
                FieldNamingPolicy.IDENTITY,
                Excluder.DEFAULT,
                annotationJsonFactory);

        // GsonBuilder.create reverses registered factories, so factories registered later are
        // consulted first. For Block, the runtime-type factory registered last in this chain is
        // asked before the HAL and async factories. Each Block subtype is chosen from the JSON
        // label paired with it here, with UnknownBlock registered as the default type. A new block
        // kind needs its own registerSubtype line, or it decodes as the default.
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Bulletin.class, new GsonUtil.BulletinDeserializer())
                .registerTypeAdapterFactory(asyncFactory)
                .registerTypeAdapterFactory(
                        new HalTypeAdapterFactory(
                                constructor,
                                FieldNamingPolicy.IDENTITY,
                                Excluder.DEFAULT,
                                annotationJsonFactory
                        ))
                .registerTypeAdapterFactory(
                        RuntimeTypeAdapterFactory.of(Block.class)
                                .registerDefaultType(UnknownBlock.class)
                                .registerSubtype(CollapsibleTextBlock.class, "collapsibleTextBlock")
                                .registerSubtype(ActionHeroBlock.class, "heroBlock")
                                .registerSubtype(HeroViewBlock.class, "heroViewBlock")
                                .registerSubtype(WatchableStripeBlock.class, "watchableStripeBlock")
                                .registerSubtype(WatchableGridBlock.class, "watchableGridBlock")
                                .registerSubtype(MarketingViewBlock.class, "marketingViewBlock")
                                .registerSubtype(ViewMenuBlock.class, "viewMenuBlock")
                                .registerSubtype(FilmInformationBlock.class, "filmInformationBlock")
                                .registerSubtype(SeriesInformationBlock.class, "seriesInformationBlock")
                                .registerSubtype(HeroViewBlockCarousel.class, "viewHeroBlockCarousel")
                                .registerSubtype(SeriesPromotionBlock.class, "seriesPromotionBlock")
                                .registerSubtype(ViewCodeBlock.class, "viewCodeBlock")
                                .registerSubtype(WatchableEventStripeBlock.class, "watchableEventStripeBlock")
                                .registerSubtype(WatchableEventVerticalListBlock.class, "watchableEventVerticalListBlock")
                                .registerSubtype(WatchableEventInformationBlock.class, "watchableEventInformationBlock")
                                .registerSubtype(WatchableTeamInformationBlock.class, "watchableTeamInformationBlock")
                                .registerSubtype(ProductMarketingBlock.class, "productMarketingBlock")
                                .registerSubtype(OnboardingCollectionBlock.class, "viewOnboardingBlockCollection")
                                .registerSubtype(OnboardingBlock.class, "viewOnboardingBlock")
                                .registerSubtype(BulletinCollectionBlock.class, "bulletinCollection")
                                .registerSubtype(PartnerActivationBanner.class, "partnerActivationBanner")
                );

        // These adapters are added after the chain above, so they take precedence over it for any
        // type both could handle.
        GsonUtil.addWatchableTypeAdapters(builder);

        Gson gson = builder.create();

        // newBuilder derives a client from the one passed in and leaves the caller's client
        // unchanged. The language value is fixed at construction time.
        OkHttpClient.Builder client = okHttpClient.newBuilder()
                .addInterceptor(new LanguageInterceptor(AppUtility.getCurrentLocale().getLanguage()));
        if (privirelAuthenticator != null) {
            client.addInterceptor(new AuthorizationInterceptor(privirelAuthenticator));
        }
        OkHttpClient httpClient = client.build();

        // Retrofit requires the base URL to end in "/". Calls are subscribed on the io scheduler,
        // so callers must switch threads themselves before touching UI.
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .baseUrl(environment.getViewApiUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        api = retrofit.create(MediaMorphApi.class);
        // The async-resource factory is created before the api exists, yet needs it to resolve
        // resources. It must get the api here, after Retrofit.create, and before any response is
        // decoded.
        asyncFactory.setApi(api);

        platform = Utility.getPlatform();
        // Both values are computed once, so a page call always uses the platform and front page
        // name of the device at construction.
        frontpage = Utility.isDeviceTV() ? "privirelSmarttvlandingpage" : "mobilefrontpage";
    }

    /**
     * The Single is raw, so callers cast the emitted value themselves.
     */
    public Single getAllBulletins() {
        return api.getAllBulletins(platform)
                .compose(request("get all bulletins"));
    }

    /**
     * This exposes the same service instance the page methods use, for calls this class does not
     * wrap.
     */
    public MediaMorphApi getApi() {
        return api;
    }

    public Single getBulletinCollection(String bulletinCollectionId) {
        // The collection id is part of the request label, so the label differs per collection.
        return api.getBulletinCollection(bulletinCollectionId, platform)
                .compose(request("get bulletin for collection: " + bulletinCollectionId));
    }

    public Single getEVVLandingPage() {
        return api.getPage("elisa-privirel-viaplay-landing", platform)
                .compose(request("get evv landing page"));
    }

    public String getEventTeamPageUrl(long id) {
        // The URL is built by hand, not fetched. Because the base URL ends in "/", id 42 gives
        // <view API URL>events/team/42/<platform>.
        return environment.getViewApiUrl() + "events/team/" + id + "/" + platform;
    }

    public Single getEvvMarketingPage() {
        return api.getPage("smart-tv-evv-marketing", platform)
                .compose(request("get evv marketing page"));
    }

    public Single getFrontPage() {
        // The page name was chosen in the constructor: the TV landing page on TV devices,
        // otherwise the mobile front page.
        return api.getPage(frontpage, platform)
                .compose(request("get front page"));
    }

    public Single getHBOMarketingPage() {
        return api.getPage("hbopromo", platform)
                .compose(request("get hbo marketing page"));
    }

    public Single getHboPage() {
        return api.getPage("landinghbo", platform)
                .compose(request("get hbo page"));
    }

    public Single getOnboardingPage() {
        return api.getPage("onboarding-view", platform)
                .compose(request("get onboarding page"));
    }

    public Single getRecordingsPage() {
        return api.getPage("RecordingsCollection", platform)
                .compose(request("get recordings page"));
    }

    public Single getRentalPage() {
        return api.getPage("rentalpage", platform)
                .compose(request("get rental page"));
    }

    public Single getRuutuLandingPage() {
        return api.getPage("ruutu", platform)
                .compose(request("get ruutu landing page"));
    }

    public Single getSovellusElisaIDPromoPage() {
        return api.getPage("sovelluselisaidpromo", platform)
                .compose(request("get sovellus elisaid promo page"));
    }

    public Single getSovellusMarketingPage() {
        return api.getPage("sovellusmarketing", platform)
                .compose(request("get sovellus marketing page"));
    }

    public Single getSportMarketingPage() {
        return api.getPage("sportpromo", platform)
                .compose(request("get sport marketing page"));
    }

    public Single getSportPage() {
        return api.getPage("sport", platform)
               .compose(request("get sport page"));
    }

    public Single getTestPage() {
        return api.getPage("mobileTestPage", platform)
                .compose(request("get test page"));
    }

    public Single getTvRecommendedPage() {
        return api.getPage("atvrecommend", platform)
                .compose(request("get tv recommend page"));
    }

    public Single getTvSmartLoginPage() {
        // Unlike the other page getters, this passes an extra true argument to getPage.
        return api.getPage("smart-login-tv", platform, true)
                .compose(request("get smart login page"));
    }

    public Single getView(String urlSuffix) {
        // The suffix is passed to the service unchanged and also appears in the request label.
        return api.getView(urlSuffix)
                .compose(request("get view: " + urlSuffix));
    }
}
