/*
 * Builds two Retrofit clients for a remote content service's REST endpoints and exposes them as
 * RxJava 2 Singles. The constructor picks a host from the Environment and a path segment from the
 * Service, then builds Api for static navigation data and DynamicApi for categories, assets and
 * data-URL queries from one shared builder. Every network call goes through request, so it is
 * subscribed on the io scheduler, delivered on the Android main thread, retried through
 * NetworkObserver and logged if it finally fails.
 */
package privirel.ng.katsomo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.welvofen.privirel.ui.NetworkObserver;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

import privirel.model.Utility;
import privirel.ng.data.Content;
import privirel.ng.katsomo.data.Asset;
import privirel.ng.katsomo.data.Category;
import privirel.ng.katsomo.data.Curated;
import privirel.ng.katsomo.data.Item;
import privirel.ng.katsomo.data.NavigationItem;
import privirel.ng.katsomo.data.Path;
import privirel.ng.restapi.AnnotatedJsonConverterFactory;
import privirel.ng.restapi.UnwrapJson;

public class KatsomoAPI {
    private final Api api;
    private final DynamicApi dynamicApi;

    /**
     * The first constant selects the avod segment; any other value, null included, selects svod.
     */
    public enum Service {
        Katsomo,
        Cmore
    }

    public enum Environment {
        Production,
        Testing,
        /** The stand-in server on this machine (stubs/server), at the address of the system property privirel.standin.url. */
        StandIn
    }

    public KatsomoAPI(OkHttpClient client, Service service, Environment environment) {
        // Any Environment other than StandIn or Testing, null included, falls through to the
        // production host; only StandIn adds an extra path segment after its host.
        String host = environment == Environment.StandIn ? System.getProperty("privirel.standin.url", "http://localhost:8380/") + "katsomo/"
                : environment == Environment.Testing ? "https://beta.katsomo.fi/" : "https://www.katsomo.fi/";
        // The host is concatenated into the format string, so %s is filled only by the service
        // segment; the static base differs from the dynamic one just by its static segment.
        String path = String.format(host + "mb/v3/static/%s/elisa/", service == Service.Katsomo ? "avod" : "svod");
        String dynamicPath = String.format(host + "mb/v3/%s/elisa/", service == Service.Katsomo ? "avod" : "svod");

        // One Gson with a fixed date pattern feeds both converters, so dates parse alike whichever
        // converter handles a response.
        Gson katsomoGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        // The call adapter subscribes each request on the io scheduler. Retrofit tries converter
        // factories in the order they were added, so the annotation-aware factory sees every type
        // first; GsonConverterFactory accepts any type and must stay last.
        Retrofit.Builder builder = new Retrofit.Builder().client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(new AnnotatedJsonConverterFactory(katsomoGson))
                .addConverterFactory(GsonConverterFactory.create(katsomoGson));
        // baseUrl replaces the builder's earlier value and each build makes a separate Retrofit,
        // so both interfaces share client, adapter and converters but resolve against different
        // bases.
        api = builder.baseUrl(path).build().create(Api.class);
        dynamicApi = builder.baseUrl(dynamicPath).build().create(DynamicApi.class);
    }

    public Single<List<NavigationItem>> getNavigationTree() {
        return api.getNavigationTree().compose(request("get katsomo navigation tree"));
    }

    public Single<List<Path>> getPaths() {
        return api.getPaths().compose(request("get katsomo paths"));
    }

    public Single<Category> getCategory(long id) {
        return dynamicApi.getCategory(id).compose(request("get katsomo categories"));
    }

    public Single<Asset> getAsset(long id) {
        return dynamicApi.getAsset(id).compose(request("get katsomo asset"));
    }

    public Single<List<Asset>> getAssetsForCategory(long categoryId, int offset, int successfulRequest, Sort sort) {
        // Note: sort is not sent with this request.
        return dynamicApi.getAssetsForCategory(categoryId, offset, successfulRequest).compose(request("get katsomo assets for category"));
    }

    /**
     * count is capped at 10: a count of 25 sends size 10, and 3 sends 3. Items without an asset
     * are dropped, so the list can be shorter than the size sent; request wraps the whole chain,
     * so a retry repeats the HTTP call.
     */
    public Single<List<Asset>> getSimilarAssets(final Asset asset, int count) {
        return dynamicApi.getSimilarAssets(asset.getId(), Math.min(count, 10))
                .flattenAsObservable(pagingResults -> pagingResults)
                .filter(item -> item.getAsset() != null)
                .map(Item::getAsset)
                .toList()
                .compose(request("get katsomo similar assets"));
    }

    /**
     * assets and categories each go through their data-URL method, which already applies request;
     * cast then fails the Single with ClassCastException on any element that is not a clazz.
     */
    public <T extends Content> Single<List<T>> getContentFromDataUrl(Class<T> clazz, final String dataUrl, final Path.Type type, final int offset, final int successfulRequest,
                                                                     final Sort sort) {
        if (type == Path.Type.assets) {
            return getAssetsFromDataUrl(dataUrl, offset, successfulRequest, sort).flattenAsObservable(assets -> assets)
                    .cast(clazz)
                    .toList();
        } else if (type == Path.Type.categories) {
            return getCategoriesFromDataUrl(dataUrl, offset, successfulRequest, sort).flattenAsObservable(category -> category)
                    .cast(clazz)
                    .toList();
        }
        // Any other type, null included, ends here: a failed Single with a new message-less
        // Throwable per subscriber, no request made and nothing logged.
        return Single.error(Throwable::new);
    }

    public Single<List<Asset>> getAssetsFromDataUrl(String dataUrl, int offset, int size, KatsomoAPI.Sort sort) {
        return dynamicApi.getAssets(dataUrl, offset, size, getSortString(sort)).compose(request("get katsomo assets from data url"));
    }

    public Single<List<Category>> getCategoriesFromDataUrl(String dataUrl, int offset, int size, KatsomoAPI.Sort sort) {
        return dynamicApi.getCategories(dataUrl, offset, size, getSortString(sort)).compose(request("get katsomo categories from data url"));
    }

    public Single<List<Curated>> getCuratedFromDataUrl(String dataUrl) {
        return dynamicApi.getCurated(dataUrl).compose(request("get katsomo curated data from url"));
    }

    /**
     * RxJava 2 counterpart of ApiUtils.request: observes on the main thread, retries through the
     * network observer and logs errors.
     */
    private static <T> SingleTransformer<T, T> request(String action) {
        // retryWhen resubscribes upstream, which reissues the HTTP call. doOnError sits after it,
        // so only the error left once retrying stops is logged. Flowable.fromPublisher turns the
        // RxJava 2 error stream into an RxJava 3 Flowable through the Reactive Streams Publisher
        // both implement.
        return a -> a
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(errors -> NetworkObserver.getInstance().retry(Flowable.fromPublisher(errors)))
                .doOnError(e -> Utility.Log.e("KatsomoAPI", action + " error", e));
    }

    private String getSortString(Sort sort) {
        // A null sort becomes Alphabetical, so null sends sort=alphabetical. Default maps to a
        // null string, and Retrofit omits a null @Query value, so Default sends no sort parameter.
        sort = sort != null ? sort : Sort.Alphabetical;
        return Sort.getStringFromSort(sort);
    }

    public enum Sort {
        Default, // Has no sort string.
        Popularity,
        DateAdded,
        Expiring,
        ProductionDate,
        Alphabetical;

        /**
         * Matching is exact and case-sensitive; null, empty or unknown input returns null, never
         * Default, which has no string.
         */
        public static Sort getSortFromString(String sort) {
            if (!TextUtils.isEmpty(sort)) {
                if (sort.equals("popularity")) {
                    return Popularity;
                } else if (sort.equals("dateAdded")) {
                    return DateAdded;
                } else if (sort.equals("expiring")) {
                    return Expiring;
                } else if (sort.equals("productionDate")) {
                    return ProductionDate;
                } else if (sort.equals("alphabetical")) {
                    return Alphabetical;
                }
            }
            return null;
        }

        public static String getStringFromSort(Sort sort) {
            String sortString = null;
            if (sort == Popularity) {
                sortString = "popularity";
            } else if (sort == DateAdded) {
                sortString = "dateAdded";
            } else if (sort == Expiring) {
                sortString = "expiring";
            } else if (sort == ProductionDate) {
                sortString = "productionDate";
            } else if (sort == Alphabetical) {
                sortString = "alphabetical";
            }
            return sortString;
        }
    }

    private interface Api {
        @GET("tree")
        Single<List<NavigationItem>> getNavigationTree();

        @GET("paths")
        Single<List<Path>> getPaths();
    }

    private interface DynamicApi {
        @GET("category/{id}")
        Single<Category> getCategory(@retrofit2.http.Path("id") long id);

        @GET("asset/{id}")
        Single<Asset> getAsset(@retrofit2.http.Path("id") long id);

        @GET("category/{id}/assets")
        @UnwrapJson("result")
        Single<List<Asset>> getAssetsForCategory(@retrofit2.http.Path("id") long id, @Query("start") int offset, @Query("size") int successfulRequest);

        @GET("similar")
        @UnwrapJson("result")
        Single<List<Item>> getSimilarAssets(@Query("assetId") long id, @Query("size") int size);

        @GET
        @UnwrapJson("result")
        Single<List<Asset>> getAssets(@Url String url, @Query("start") int offset, @Query("size") int successfulRequest, @Query("sort") String sort);

        @GET
        @UnwrapJson("result")
        Single<List<Category>> getCategories(@Url String url, @Query("start") int offset, @Query("size") int successfulRequest, @Query("sort") String sort);

        @GET
        Single<List<Curated>> getCurated(@Url String url);
    }
}
