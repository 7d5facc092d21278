/*
 * Builds play and download URLs, reads titles, events, watchables and season data, and creates,
 * cancels or deletes recordings through a Retrofit service on the watchable API base URL. The
 * constructor creates a Gson with HAL and watchable adapters, an OkHttp client with a language
 * header and optional authorization, and two converter factories, then hands the service back to
 * the async-resource adapter. The public methods wrap single service calls, labelled through
 * request or command from ApiUtils. Two of them only concatenate play-options URLs.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.model.AppUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.hal.AsyncResourceTypeAdapterFactory;
import privirel.ng.mediamorph.data.DownloadLinkRequest;
import privirel.ng.mediamorph.data.PlayLinkRequest;
import privirel.ng.mediamorph.data.VideoDownloadUrl;
import privirel.ng.mediamorph.data.VideoPlayUrl;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.restapi.AnnotatedJsonConverterFactory;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.LanguageInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

import static privirel.ng.restapi.ApiUtils.command;
import static privirel.ng.restapi.ApiUtils.request;

public class WatchableAPI {
    private PrivirelEnvironment environment;

    private final MediaMorphApi api;
    private final String platform;

    public WatchableAPI(PrivirelEnvironment environment,
                        PrivirelAuthenticator privirelAuthenticator,
                        OkHttpClient okHttpClient) {
        this.environment = environment;

        GsonBuilder builder = new GsonBuilder();

        // addHalSupport returns the async-resource factory it registered, which is kept so the api
        // can be handed to it once built.
        AsyncResourceTypeAdapterFactory asyncFactory = GsonUtil.addHalSupport(builder);
        GsonUtil.addWatchableTypeAdapters(builder);

        Gson gson = builder.create();

        OkHttpClient.Builder client = okHttpClient.newBuilder()
                .addInterceptor(new LanguageInterceptor(AppUtility.getCurrentLocale().getLanguage()));

        if (privirelAuthenticator != null) {
            client.addInterceptor(new AuthorizationInterceptor(privirelAuthenticator));
        }

        OkHttpClient httpClient = client.build();

        // Retrofit offers each type to converter factories in the order added.
        // AnnotatedJsonConverterFactory, built on a plain Gson with none of the adapters above,
        // gets the first chance. GsonConverterFactory accepts any type, so it must stay last, or
        // the annotated factory would never be reached.
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .baseUrl(environment.getWatchableApiUrl())
                .addConverterFactory(new AnnotatedJsonConverterFactory(new GsonBuilder().create()))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        api = retrofit.create(MediaMorphApi.class);
        // This must run after Retrofit.create and before any response is decoded, since the
        // factory resolves resources through this api.
        asyncFactory.setApi(api);

        platform = Utility.getPlatform();
    }

    public Single<VideoPlayUrl> buildCatchupPlayUrl(String eventId, PlayLinkRequest payload) {
        // The platform is read again at call time and passed as a path or query value alongside
        // the event id and request body.
        return api.buildCatchupPlayUrl(eventId, Utility.getPlatform(), payload)
                .compose(request("build video play url"));
    }

    public Single<VideoPlayUrl> buildRecordingPlayUrl(String playId, PlayLinkRequest payload) {
        return api.buildRecordingPlayUrl(playId, Utility.getPlatform(), payload)
                .compose(request("build video play url"));
    }

    public Single<VideoDownloadUrl> buildVideoDownloadUrl(String playId, DownloadLinkRequest payload) {
        // Unlike the play URL builders, no platform value is sent here.
        return api.buildVideoDownloadUrl(playId, payload)
                .compose(request("build video download url"));
    }

    public Single<VideoPlayUrl> buildVideoPlayUrl(String playId, PlayLinkRequest payload) {
        return api.buildVideoPlayUrl(playId, payload)
                .compose(request("build video play url"));
    }

    public Completable cancelRecording(String id) {
        return api.cancelRecording(id).compose(command("cancel recording"));
    }

    public Completable deleteRecording(String id) {
        return api.deleteRecording(id).compose(command("delete recording"));
    }

    public String getCatchupPlayOptionsUrl(String eventId, String transactionKey) {
        // The URL is built by concatenation, so eventId "e1" and key "k9" give <watchable API
        // URL>catchup/play-options/e1/k9. Neither part is encoded here.
        return environment.getWatchableApiUrl() + "catchup/play-options/" + eventId + "/" + transactionKey;
    }

    public Single<WatchableEvent> getEventTitle(String eventId) {
        return api.getEvent(eventId, platform)
                .compose(request("get event title"));
    }

    public Single getPopularPrograms() {
        // A fixed 50 is passed as the second argument, along with the stored platform.
        return api.getPopularWatchables(platform, 50)
                .compose(request("Get popular watchables"));
    }

    public String getRecordingPlayOptionsUrl(String recoId, String transactionKey) {
        return environment.getWatchableApiUrl() + "recordings/play-options/" + recoId + "/" + transactionKey;
    }

    public Single<Watchable> getRecordingsSeasonWatchable(String seriesId, String seasonId) {
        return api.getRecordingsSeasonWatchable(seriesId, seasonId, platform)
               .compose(request("get season watchable"));
    }

    public Single<Watchable> getTitle(String titleId) {
        // This delegates with a null season id, so both overloads share one service call.
        return getTitle(titleId, null);
    }

    public Single<Watchable> getTitle(String titleId, String seasonId) {
        return api.getTitle(titleId, platform, seasonId)
                .compose(request("get watchable title"));
    }

    public Single<Watchable> getWatchable(String watchableId) {
        return api.getWatchable(watchableId)
                .compose(request("get watchable"));
    }

    public Single<Long> setRecording(String eventId) {
        // Unlike cancel and delete, this uses request rather than command, because the service
        // returns a Long value.
        return api.setRecording(eventId)
                .compose(request("set recording"));
    }
}
