/*
 * Declares the Retrofit service for the recording, folder, search and account REST endpoints.
 * Retrofit turns each method into an HTTP call, and each relative path is resolved against the
 * client's base URL, with the API version carried in the query string. Reads return an RxJava
 * Single of the decoded body. Most writes return Completable, which only signals success or error.
 * Most list endpoints share the same paging and sorting query parameters, and the boxed parameters
 * let a caller pass null to leave a parameter out of the request.
 */
package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import privirel.ng.data.AccountInformation;
import privirel.ng.data.DuplicateResponse;
import privirel.ng.data.Folder;
import privirel.ng.data.Quota;
import privirel.ng.data.RecycleBinResponse;
import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.ShowType;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;

/**
 * Package-private, so only code in this package can obtain or call the service.
 */
interface PrivirelAPI {
    @GET("rest/npvr/folders?v=2.1")
    Single<Folder> getFolders();

    @GET("rest/npvr/recordings/info/{id}?v=2.1")
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    Single<Recording> getRecording(@Path("id") long id, @Query("includeMetadata") Boolean includeMetadata);

    /**
     * Boxed Integer, enum, String and Boolean query values are left out of the URL when null, so a
     * caller can pass null for any of them and send only the parameters it needs.
     */
    @GET("rest/npvr/recordings/folder/{id}?v=2.1")
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getRecordings(@Path("id") long folderId,
                                          @Query("pageSize") Integer pageSize, @Query("pageOffset") Integer pageOffset,
                                          @Query("sortBy") RestAPI.RecordingsSortBy sortBy, @Query("sortOrder") RestAPI.SortOrder sortOrder,
                                          @Query("filter") String filter, @Query("includeMetadata") Boolean includeMetadata);

    /**
     * "{type}" directly follows "recordings" with no slash, so the caller supplies any leading
     * slash itself. Encoding is turned off so that a slash in the value stays a path separator
     * instead of being escaped. An empty string requests "rest/npvr/recordings?v=2.1".
     */
    @GET("rest/npvr/recordings{type}?v=2.1")
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getRecordings(@Path(value = "type", encoded = true) String type,
                                          @Query("pageSize") Integer pageSize, @Query("pageOffset") Integer pageOffset,
                                          @Query("sortBy") RestAPI.RecordingsSortBy sortBy, @Query("sortOrder") RestAPI.SortOrder sortOrder,
                                          @Query("startsBefore") String startsBefore,
                                          @Query("endsAfter") String endsAfter,
                                          @Query("watchedStatus") String watchedStatus,
                                          @Query("filter") String filter, @Query("includeMetadata") Boolean includeMetadata,
                                          @Query("showType") String showType,
                                          @Query("genreId") Long genreId);

    /**
     * The ShowType value is turned into path text by Retrofit's string conversion, which by
     * default uses its toString.
     */
    @GET("rest/npvr/recordings/types/{showType}?v=2.1")
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getRecordingsOfType(@Path("showType") ShowType type,
                                                @Query("pageSize") Integer pageSize, @Query("pageOffset") Integer pageOffset,
                                                @Query("sortBy") RestAPI.RecordingsSortBy sortBy, @Query("sortOrder") RestAPI.SortOrder sortOrder,
                                                @Query("filter") String filter, @Query("includeMetadata") Boolean includeMetadata);

    /**
     * Unlike the other list calls, both paging values are primitive ints, so they are always sent
     * and cannot be omitted. This endpoint also uses API version 2 rather than 2.1.
     */
    @GET("rest/npvr/recordings/continue_watching?v=2")
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getContinueWatching(@Query("pageOffset") int pageOffset, @Query("pageSize") int pageSize);

    @GET("rest/npvr/recordings/expiring?v=2.1")
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getExpiringRecordings(@Query("pageSize") Integer pageSize,
                                                  @Query("pageOffset") Integer pageOffset,
                                                  @Query("includeMetadata") Boolean includeMetadata);

    @GET("rest/npvr/recordings/recycle?v=1")
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    Single<RecycleBinResponse> getRecycleBinRecordings(@Query("pageSize") Integer pageSize,
                                                       @Query("pageOffset") Integer pageOffset,
                                                       @Query("sortBy") RestAPI.RecordingsSortBy sortBy,
                                                       @Query("sortOrder") RestAPI.SortOrder sortOrder,
                                                       @Query("includeMetadata") Boolean includeMetadata);

    /**
     * A null maxDuplicates leaves max_duplicates out of the URL.
     */
    @GET("rest/npvr/recordings/duplicates?v=1")
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    Single<DuplicateResponse> getDuplicateRecordings(@Query("max_duplicates") Integer maxDuplicates);

    @GET("rest/npvr/recordings/quota?v=2")
    Single<Quota> getQuota();

    @GET("rest/npvr/recordings/wildcard?v=2")
    Single<List<WildcardRule>> getWildcardRules(@Query("sortBy") RestAPI.WildcardsSortBy sortBy, @Query("sortOrder") RestAPI.SortOrder sortOrder);

    @GET("rest/myaccount/{categories}?v=2")
    Single<AccountInformation> getAccountInformation(@Path("categories") String categories);

    /**
     * The URL carries no version, so it comes only from the version parameter. sortBy is a plain
     * String here instead of a RestAPI enum. The TimeFormat style is SECONDS, while the recording
     * calls use MILLISECONDS.
     */
    @GET("rest/search/{type}")
    @TimeFormat(TimeFormat.Style.SECONDS)
    @UnwrapJson("results")
    Single<SearchQueryResults> search(@Path("type") String type, @Query("q") String query,
                                      @Query("target") String target,
                                      @Query("regex") Boolean regex, @Query("pageSize") Integer pageSize,
                                      @Query("pageOffset") Integer pageOffset, @Query("sortBy") String sortBy,
                                      @Query("sortOrder") RestAPI.SortOrder sortOrder, @Query("v") Integer version);

    /**
     * contentsOnly is a primitive boolean, so it is always sent as "true" or "false".
     */
    @DELETE("rest/npvr/folders/{id}?v=2")
    Completable deleteFolder(@Path("id") long folderId, @Query("contentsOnly") boolean contentsOnly);

    @FormUrlEncoded
    @POST("rest/npvr/folders/pin/{id}?v=2")
    Completable checkPinCode(@Path("id") long folderId, @Field("pin") String pinCode);

    /**
     * The Cache-Control: no-cache request header asks caches to revalidate with the server instead
     * of reusing a stored response.
     */
    @DELETE("rest/npvr/recordings/{id}?v=0.1")
    @Headers("Cache-Control: no-cache")
    Completable deleteRecording(@Path("id") long id);

    /**
     * The returned Long is read from the reply's "recordingId" field. channelId and folderId are
     * primitives and always sent, while a null days is left out of the form.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @PUT("rest/npvr/recordings/wildcard?v=2")
    @UnwrapJson("recordingId")
    Single<Long> addWildcardRule(@Field("wildcardPattern") String title, @Field("channelId") int channelId,
                                 @Field("folderId") long folderId, @Field("days") String days);

    /**
     * parentFolderId and pin can be null, and each null value is then omitted from the form body.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @PUT("rest/npvr/folders?v=0.1")
    @UnwrapJson("folderId")
    Single<Long> addFolder(@Field("parentFolderId") Long parentFolderId, @Field("name") String folderName,
                           @Field("pin") String pinCode);

    @FormUrlEncoded
    @PUT("rest/npvr/folders/pin/{id}?v=2")
    Completable setPinCode(@Path("id") long folderId, @Field("pin") String pin);

    @DELETE("rest/npvr/folders/pin/{id}?v=2")
    Completable removePinCode(@Path("id") long folderId);

    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @PUT("rest/npvr/recordings?v=0.1")
    @UnwrapJson("recordingId")
    Single<Long> addRecording(@Field("programId") long id, @Field("folderId") Long folderId);

    /**
     * programIds is a single String field, so several ids have to be combined into one value by
     * the caller. The same single-field form is used by the recycle-bin and move calls below.
     */
    @FormUrlEncoded
    @PUT("rest/npvr/recordings/delete?v=2")
    Completable deleteRecordings(@Field("programId") String programIds);

    @FormUrlEncoded
    @POST("rest/npvr/recordings/{id}?v=0.1")
    Completable setRecordingWatched(@Path("id") long id, @Field("watched") boolean watched);

    @DELETE("rest/npvr/recordings/recycle?v=1")
    @UnwrapJson("removed")
    Single<Integer> deleteRecordingsFromRecycleBin(@Query("programId") String programIds);

    @FormUrlEncoded
    @PUT("rest/npvr/recordings/recycle?v=1")
    @UnwrapJson("restored")
    Single<Integer> restoreRecordingsFromRecycleBin(@Field("programId") String programIds);

    @FormUrlEncoded
    @PUT("rest/npvr/recordings/move?v=2")
    Completable moveRecordings(@Field("folderId") long folderId, @Field("programId") String programIds);

    /**
     * order is placed in the path with normal encoding, and no request body is sent.
     */
    @PUT("rest/npvr/settings/channelorder/{order}?v=2")
    Completable setChannelOrder(@Path("order") String order);

    /**
     * Unlike the other writes, the new name is sent as a query parameter on a POST with no form
     * body.
     */
    @Headers("Cache-Control: no-cache")
    @POST("rest/npvr/folders/{id}/name?v=2")
    Completable renameFolder(@Path("id") long folderId, @Query("name") String newName);

    /**
     * Every value except ruleId is boxed, so only the non-null properties are written into the
     * form.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST("rest/npvr/recordings/wildcard/{id}?v=2")
    Completable modifyWildcardRule(@Path("id") long ruleId, @Field("wildcardPattern") String wildcardPattern,
                            @Field("channelId") Integer channelId, @Field("folderId") Long folderId,
                            @Field("days") String days, @Field("active") Boolean active);

    /**
     * The rule is removed through "recordings/id/{id}" using the rule id, not through a path under
     * "wildcard".
     */
    @Headers("Cache-Control: no-cache")
    @DELETE("rest/npvr/recordings/id/{id}?v=2")
    Completable removeWildcardRule(@Path("id") long ruleId);
}
