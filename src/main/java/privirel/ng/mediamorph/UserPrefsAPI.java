/*
 * Creates play-position records, reads them back singly or in batches, and marks, unmarks and
 * checks favorites through one Retrofit client built against the user-prefs base URL. The
 * constructor builds that client once, and every public method is a thin call on it, wrapped with
 * a labelled request or command transformer from ApiUtils. The batched read is the only method
 * with its own logic: it splits the ids into requests of bounded total length and merges their
 * results into one ordered stream.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.NetworkObserver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import privirel.model.GsonUtil;
import privirel.ng.hal.AsyncResourceTypeAdapterFactory;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.PlayPositions;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.LanguageInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

import static privirel.ng.restapi.ApiUtils.command;
import static privirel.ng.restapi.ApiUtils.request;

public class UserPrefsAPI {
    private final MediaMorphApi api;

    /**
     * The language header value is read from the current locale once, here, so a later locale
     * change does not reach an existing instance. The authorization interceptor is added only when
     * an authenticator is given. Otherwise requests go out without it.
     */
    public UserPrefsAPI(PrivirelEnvironment environment, PrivirelAuthenticator privirelAuthenticator, OkHttpClient okHttpClient) {
        GsonBuilder builder = new GsonBuilder();
        AsyncResourceTypeAdapterFactory asyncFactory = GsonUtil.addHalSupport(builder);
        Gson gson = builder.create();

        OkHttpClient.Builder client = okHttpClient.newBuilder()
                .addInterceptor(new LanguageInterceptor(AppUtility.getCurrentLocale().getLanguage()));
        if (privirelAuthenticator != null) {
            client.addInterceptor(new AuthorizationInterceptor(privirelAuthenticator));
        }
        OkHttpClient httpClient = client.build();

        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .baseUrl(environment.getUserPrefsApiUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        api = retrofit.create(MediaMorphApi.class);

        // The factory needs the finished api, which can only exist after Gson is built, so it is
        // handed over last.
        asyncFactory.setApi(api);
    }

    public Single<PlayPosition> createPlayPosition(String externalContentId, String externalProfileId, Integer positionInSeconds, Integer runtimeInSeconds) {
        PlayPosition playPosition = new PlayPosition(externalContentId, externalProfileId, positionInSeconds, runtimeInSeconds);
        return api.createPlayPosition(playPosition).compose(request("create play position"));
    }

    public Completable getFavoriteStatus(String id, String type) {
        // The service method takes type before id, so the arguments are swapped here. Only
        // completion or an error comes back.
        return api.getFavoriteStatus(type, id).compose(command("get favorite status"));
    }

    public Single<PlayPosition> getPlayPositionById(String id, String profileId) {
        return api.getPlayPositionById(id, profileId).compose(request("get play position by id"));
    }

    /**
     * Each id is prefixed as prefix + "-" + id and added to the current batch. A batch is closed
     * only when the running length is already over 1900 before the next id is added. For example,
     * with 10-character prefixed ids, the 191st id starts a new batch (190 × 10 = 1900 is not
     * over, 1910 is). The elements of ids must be Strings, or the cast throws ClassCastException.
     */
    public Observable<PlayPosition> getPlaypositions(List ids, String prefix) {
        List<Observable<PlayPosition>> playPositions = new ArrayList<>();
        int len = 0;
        List<String> idSubList = new ArrayList<>();
        // Split the ids into several requests so that each query stays short enough
        for(Iterator iterator = ids.iterator(); iterator.hasNext();) {
            String id = (String)iterator.next();
            if(len > 1900) {
                playPositions.add(createPlayPositionRequest(idSubList));
                idSubList = new ArrayList<>();
                len = 0;
            }
            id = prefix + "-" + id;
            idSubList.add(id);
            len += id.length();
        }

        // The last open batch is always sent, so an empty ids list still produces one request with
        // an empty list. concatEager starts all batches together but emits them in list order.
        playPositions.add(createPlayPositionRequest(idSubList));
        return Observable.concatEager(playPositions);
    }

    /**
     * Network errors are retried through NetworkObserver. Any error left after that becomes an
     * empty list, so one failed batch adds nothing rather than failing the merged stream.
     */
    private Observable<PlayPosition> createPlayPositionRequest(List<String> ids) {
        return api.getPlaypositions(ids).observeOn(AndroidSchedulers.mainThread())
                .retryWhen(NetworkObserver.getInstance()::retry)
                .flatMap(PlayPositions::getPlaypositions)
                .onErrorReturnItem(Collections.emptyList())
                .flattenAsObservable(allPlaypositions -> allPlaypositions);
    }

    public Completable removeFavorite(String id, String source) {
        return api.removeFavorite(source, id).compose(command("remove favorite"));
    }

    public Completable setFavorite(String id, String source) {
        // The source argument is sent under the "type" key, matching getFavoriteStatus and
        // removeFavorite, which pass it as type too.
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("type", source);
        return api.setFavorite(data).compose(command("set favorite"));
    }
}
