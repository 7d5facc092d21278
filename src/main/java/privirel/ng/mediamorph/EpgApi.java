/*
 * Declares the Retrofit contract for channel lists, live stream links, catch-up categories,
 * programmes and series, guide schedules and programme search. Retrofit generates the
 * implementation. Each call returns a Single that sends its request when subscribed and emits the
 * converted body, or fails with an HttpException on a non-2xx status. Retrofit does not read
 * UnwrapJson and TimeFormat; they reach the converter factories along with the method's other
 * annotations. A query argument passed as null is left out of the URL.
 */
package privirel.ng.mediamorph;

import com.google.gson.JsonArray;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.play.PlayBanner;
import privirel.ng.data.play.PlayCategory;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.play.PlaySeries;
import privirel.ng.data.rapi.LiveTvUrl;
import privirel.ng.restapi.EpgApiImpl;
import privirel.ng.restapi.TimeFormat;
import privirel.ng.restapi.UnwrapJson;

public interface EpgApi {

    @GET("epg/channels")
    @UnwrapJson("channels")
    Single<List<Channel>> getChannels();

    /**
     * The whole String goes into one path segment, so a caller asking for several channels must
     * join their ids into that one value itself.
     */
    @GET("epg/channels/{channels}")
    @UnwrapJson("channels")
    Single<List<Channel>> getChannels(@Path("channels") String channels);

    /**
     * Only the int id is certain to be sent; each String query that is null is dropped, so passing
     * just deviceId and protocol gives a URL with only those two queries.
     */
    @GET("epg/channels/{id}/url")
    Single<LiveTvUrl> getLiveChannelUrl(@Path("id") int id,
                                        @Query("device_id") String deviceId,
                                        @Query("protocol") String protocol,
                                        @Query("drm") String drm,
                                        @Query("resolution") String resolution,
                                        @Query("options") String options,
                                        @Query("variant") String variant,
                                        @Query("excluded_video_formats") String excludedVideoFormats
    );

    @GET("epg/channels/live")
    @UnwrapJson("channels")
    Single<List<Channel>> getLiveChannels();

    @GET
    Single<List<PlayBanner>> getPlayBanner(@Url String bannerUrl);

    /**
     * Retrofit keeps the fixed service=catchup query and appends locale after it, or omits locale
     * when it is null.
     */
    @GET("epg/categories?service=catchup")
    @UnwrapJson("categories")
    Single<List<PlayCategory>> getPlayCategories(@Query("locale") String locale);

    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("programs")
    @GET("epg/program/{ids}?service=catchup")
    Single<List<PlayProgram>> getPlayPrograms(@Path("ids") String idsWatchablePairs,
                                              @Query("includeField") String includeField);

    /**
     * Boxed Long and Integer let callers skip filters and paging, since a null genre, page or
     * pageSize is not sent; in getPlaySeriesPrograms the primitive seriesId is always sent, so 0
     * becomes seriesId=0.
     */
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("programs")
    @GET("epg/programs?service=catchup")
    Single<List<PlayProgram>> getPlayPrograms(@Query("type") String type,
                                              @Query("sortBy") String sortBy,
                                              @Query("sortOrder") EpgApiImpl.SortOrder sortOrder,
                                              @Query("includeField") String includeField,
                                              @Query("genreId") Long genre,
                                              @Query("page") Integer pageNumber,
                                              @Query("pageSize") Integer pageSize);

    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("series")
    @GET("epg/series?service=catchup")
    Single<List<PlaySeries>> getPlaySeries(@Query("genreId") Long genre,
                                           @Query("sortBy") String sort,
                                           @Query("sortOrder") EpgApiImpl.SortOrder sortOrder,
                                           @Query("page") Integer pageNumber,
                                           @Query("pageSize") Integer pageSize);

    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("programs")
    @GET("epg/programs?service=catchup")
    Single<List<PlayProgram>> getPlaySeriesPrograms(@Query("seriesId") long seriesId,
                                                    @Query("sortBy") String sortBy,
                                                    @Query("sortOrder") EpgApiImpl.SortOrder sortOrder,
                                                    @Query("includeField") String includeField,
                                                    @Query("page") Integer pageNumber,
                                                    @Query("pageSize") Integer pageSize);

    /**
     * Though one id is requested, the result is typed as a list, so callers pick the entry from
     * it.
     */
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("programs")
    @GET("epg/program/{id}")
    Single<List<Program>> getProgramDetails(@Path("id") long id,
                                            @Query("includeField") String includeField);

    /**
     * The schedule comes back as a raw Gson JsonArray that callers parse themselves; the boolean
     * No-Auth header is always sent, as the text true or false.
     */
    @UnwrapJson("schedule")
    @GET("epg/schedule")
    Single<JsonArray> getSchedule(@Query("channelId") String channelId,
                                  @Query("includeField") String includeField,
                                  @Query("timeRange") String timeRange,
                                  @Header("No-Auth") boolean noAuth);


    @UnwrapJson("programs")
    @GET("epg/program/wildcard")
    Single<List<Program>> getWildcardMatches(@Query("channelId") int channelId,
                                             @Query("wildcard") String wildcard);
}
