package privirel.ng.restapi;

import android.content.Context;
import android.text.TextUtils;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.ArrayUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import privirel.model.CredentialManager;
import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.data.DuplicateResponse;
import privirel.ng.data.Folder;
import privirel.ng.data.Playable;
import privirel.ng.data.Quota;
import privirel.ng.data.RecycleBinResponse;
import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.SearchResult;
import privirel.ng.data.ShowType;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.partnerapi.EvvAccountStatus;
import privirel.ng.data.partnerapi.MaxAccountStatus;
import privirel.ng.data.rapi.Recording;
import privirel.ng.data.usagestats.NPSFeedback;
import privirel.ng.data.usagestats.PlayerUsageStats;
import privirel.ng.mediamorph.data.UsageStats;

/**
 * Facade over the three Retrofit services (main, partner and usage stats). Each method adds an
 * error-handling wrapper and clears cached view definitions after a change where needed.
 */
public class RestAPI
{
    private static final String TAG = "RestAPI";
    /**
     * Static and reassigned by every constructor, so all instances share the last one built.
     * SimpleDateFormat is not thread-safe, so concurrent formatting can interfere.
     */
    private static SimpleDateFormat finnishDateFormat;

    private final String appVersionString;
    private final String platformString = Utility.getPlatformString();
    private final String playUrlString;
    private final CredentialManager credentialManager;

    private final PrivirelAPI rest;
    private final PartnerAPI partner;
    private final UsageStatsAPI usageStats;

    public RestAPI(Context context, PrivirelEnvironment privirelEnvironment, PrivirelAuthenticator authenticator,
                   OkHttpClient okHttpClient)
    {
        this.appVersionString = Utility.getAppVersionString(context);

        Context localizedContext = AppUtility.wrapContextWithLocale(context, AppUtility.getCurrentLocale());
        this.playUrlString = localizedContext.getString(R.string.PLAY_BANNER_LINK);
        credentialManager = CredentialManager.getInstance(context);

        // No 'Z' or offset in the pattern. The server gets Helsinki wall-clock time, e.g. 10:00
        // UTC in summer is sent as 13:00:00.
        finnishDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        finnishDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));

        GsonBuilder gsonBuilder = new GsonBuilder();
        GsonUtil.addPrivirelTypeAdapters(gsonBuilder);
        GsonUtil.addHalSupport(gsonBuilder);
        Gson gson = gsonBuilder.create();

        // Each client is derived from the shared client, so they keep its connection pool and
        // settings and only add interceptors.
        OkHttpClient.Builder regularClientBuilder = okHttpClient.newBuilder()
                    .addInterceptor(new PlatformInterceptor(platformString, appVersionString));
        // Redirects must not be followed here. ActivationUrlInterceptor needs to see the raw 302
        // so it can hand back its Location as the body.
        OkHttpClient.Builder partnerClientBuilder = okHttpClient.newBuilder()
                    .addInterceptor(new ActivationUrlInterceptor())
                    .followRedirects(false)
                    .addInterceptor(new PlatformInterceptor(platformString, appVersionString));
        // With no authenticator both clients send requests without authorization, and calls that
        // need it will fail on the server side.
        if (authenticator != null)
        {
            regularClientBuilder.addInterceptor(new AuthorizationInterceptor(authenticator));
            partnerClientBuilder.addInterceptor(new AuthorizationInterceptor(authenticator));
        }
        OkHttpClient regularClient = regularClientBuilder.build();
        OkHttpClient partnerClient = partnerClientBuilder.build();

        // Converter order matters because Retrofit uses the first factory that accepts a type. The
        // annotation-driven JSON converter is tried before scalars, and plain Gson is the
        // fallback.
        Retrofit.Builder regularBuilder = new Retrofit.Builder()
                .client(regularClient)
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(new AnnotatedJsonConverterFactory(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));
        Retrofit.Builder partnerBuilder = new Retrofit.Builder()
                .client(partnerClient)
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(new AnnotatedJsonConverterFactory(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));

        // The same builder is reused with a different base URL for each service. build() takes a
        // snapshot, so the next baseUrl call does not change services already created.
        this.rest = regularBuilder
                .baseUrl(privirelEnvironment.getBaseUrl())
                .build()
                .create(PrivirelAPI.class);
        this.usageStats = regularBuilder
                .baseUrl(privirelEnvironment.getUsageStatsUrl())
                .build()
                .create(UsageStatsAPI.class);
        this.partner = partnerBuilder
                .baseUrl(privirelEnvironment.getPartnerApiUrl())
                .build()
                .create(PartnerAPI.class);
    }

    /**
     * Returns null for a null date, so Retrofit leaves that query parameter out.
     */
    private static String toFinnishLocalTimeString(Date date)
    {
        if (date != null)
        {
            return finnishDateFormat.format(date);
        }
        else
        {
            return null;
        }
    }

    /**
     * A parentFolderId of 0 means no parent, and it is sent as null so the parameter is left out.
     * A null pin creates a folder without PIN protection.
     */
    public Single<Folder> addFolder(String folderName, long parentFolderId, String pin)
    {
        Objects.requireNonNull(folderName);
        // The server returns only the new id. The name and PIN flag are filled in locally so
        // callers get a Folder they can show right away.
        return rest.addFolder(parentFolderId == 0 ? null : parentFolderId, folderName, pin)
                .map(id -> new Folder(id))
                .doOnSuccess(folder ->
                {
                    folder.setName(folderName);
                    folder.setPinProtected(pin != null);
                })
                .compose(ApiUtils.<Folder>request("add folder"));
    }

    public Single<Long> addRecording(long id, long folderId)
    {
        // A folderId of 0 is sent as null, so the server picks the default folder.
        return rest.addRecording(id, folderId == 0 ? null : folderId)
                .compose(ApiUtils.request("add recording"))
                .doOnSuccess(recordingId ->
                {
                    // The cache is cleared only on success, so a failed request leaves cached
                    // views as they were.
                    PrivirelApplication.getInstance().getViewDefinitionManager().clear();
                });
    }

    /**
     * Adds a rule in Privirel recordings.
     *
     * @param pattern       Pattern to match the recording name
     * @param maxResults    The maximum number of recordings to keep in library
     * @param folderId      The id of the folder where to add the recordings
     * @param channelIds    Channels to match
     */
    public Single<Long> addWildcardRule(String pattern, int maxResults, long folderId, Set channelIds)
    {
        // Channel ids are sent as one comma-separated string, e.g. {3, 7} becomes "3,7". An empty
        // set sends "".
        return rest.addWildcardRule(pattern, maxResults, folderId, TextUtils.join(",", channelIds))
                .compose(ApiUtils.request("add wildcard rule"))
                .doOnSuccess(ruleId ->
                {
                    PrivirelApplication.getInstance().getViewDefinitionManager().clear();
                });
    }

    public Completable checkPinCode(final long folderId, String pin)
    {
        // A null pin is sent as an empty string, and any other pin is trimmed before it is
        // checked.
        if(pin == null)
        {
            pin = "";
        }
        return rest.checkPinCode(folderId, pin.trim())
                .compose(ApiUtils.command("check pin code"));
    }

    /**
     * Deletes a user's folder.
     *
     * @param folderId          The id of the folder to delete
     * @param deleteRecordings  Whether to delete the recordings in the folder
     *
     * @return Whether the delete operation succeeded
     */
    public Completable deleteFolder(long folderId, boolean deleteRecordings)
    {
        return rest.deleteFolder(folderId, deleteRecordings)
                .compose(ApiUtils.command("delete folder"));
    }

    /**
     * Deletes a user's recording.
     *
     * @param id    The id of the recording to delete
     *
     * @return Whether the delete operation succeeded
     */
    public Completable deleteRecording(long id)
    {
        return rest.deleteRecording(id)
                .compose(ApiUtils.command("delete recording"))
                .doOnComplete(() ->
                {
                    PrivirelApplication.getInstance().getViewDefinitionManager().clear();
                });
    }

    /**
     * Deletes multiple user's recordings.
     *
     * @param ids   Ids of the recordings to be deleted
     *
     * @return Whether the delete operation succeeded
     */
    public Completable deleteRecordings(long[] ids)
    {
        // long[] is boxed because TextUtils.join needs objects, e.g. {1, 2} becomes "1,2".
        return rest.deleteRecordings(TextUtils.join(",", ArrayUtils.toObject(ids)))
                .compose(ApiUtils.command("delete recordings"))
                .doOnComplete(() ->
                {
                    PrivirelApplication.getInstance().getViewDefinitionManager().clear();
                });
    }

    /**
     * Deletes user's recordings from the recycle bin permanently.
     *
     * @param ids   Ids of the recordings to be deleted. May be null.
     */
    public Single<Integer> deleteRecordingsFromRecycleBin(List ids)
    {
        // A null list is sent as null, so Retrofit leaves the parameter out.
        return rest.deleteRecordingsFromRecycleBin((ids != null) ? TextUtils.join(",", ids) : null)
                .compose(ApiUtils.request("delete recordings from recycle bin"));
    }

    /**
     * Returns information about the user's account, version 2.
     *
     * @param categories    Categories of information to return
     *
     * @return      The requested information
     */
    public Single<AccountInformation> getAccountV2Information(EnumSet<AccountInfoCategory> categories)
    {
        // Each category is turned into its wire name through toString, e.g. {Devices, UserInfo}
        // becomes "devices,userInfo".
        String categoriesString = TextUtils.join(",", categories.toArray(new AccountInfoCategory[categories.size()]));
        return rest.getAccountInformation(categoriesString)
                .compose(ApiUtils.request("get account v2 information"));
    }

    /**
     * Returns the recordings to continue watching.
     */
    public Single<List<Recording>> getContinueWatching(int offset, int count)
    {
        // Unlike the other calls, this one has no ApiUtils wrapper, so errors reach the caller as
        // they are.
        return rest.getContinueWatching(offset, count);
    }

    /**
     * Returns recordings that are possibly duplicated in a user's library.
     *
     * @param maxResults        The maximum number of recordings to return.
     *
     * @return      The list of duplicate recordings
     */
    public Single<DuplicateResponse> getDuplicateRecordings(int maxResults)
    {
        return rest.getDuplicateRecordings(maxResults)
                .compose(ApiUtils.request("get duplicate recordings"));
    }

    /**
     * Returns recordings that are about to expire.
     *
     * @param start     Zero-based starting position for recordings. Used for paging.
     * @param count     The number of recordings to return.
     *
     * @return          The expiring recordings.
     */
    public Single<List<Recording>> getExpiringRecordings(int start, int count)
    {
        // The service method takes count before start. Swapping them here would break paging. The
        // third argument is always true.
        return rest.getExpiringRecordings(count, start, true)
                .compose(ApiUtils.request("get expiring recordings"));
    }

    /**
     * Returns a user's folder list.
     *
     * @return          List of user's folders
     */
    public Single<Folder> getFolders()
    {
        return rest.getFolders()
                .compose(ApiUtils.request("get folders"));
    }

    /**
     * Returns the user's MAX account status.
     *
     * @return          Account status
     */
    public Single<MaxAccountStatus> getMaxAccountStatus()
    {
        return partner.getMaxAccountStatus()
                .compose(ApiUtils.request("get max account status"));
    }

    /**
     * Returns the activation URL for the user's MAX account.
     *
     * @return          The generated URL
     */
    public Single<String> getMaxActivationUrl()
    {
        // Reads the token from the application context instead of the stored credentialManager
        // field. A missing authentication object will make this throw.
        CredentialManager credentialManager =
                CredentialManager.getInstance(PrivirelApplication.getInstance().getApplicationContext());
        String authToken = credentialManager.getAuthentication().getAccessToken();
        // The partner client has no ApiUtils wrapper here. The 302 response is turned into a
        // plain-text URL by ActivationUrlInterceptor.
        return partner.getMaxActivationUrl(authToken);
    }

    /**
     * Returns the user's storage quota.
     *
     * @return          Quota information
     */
    public Single<Quota> getQuota()
    {
        return rest.getQuota()
                .compose(ApiUtils.request("get quota"));
    }

    /**
     * Returns recording info for given recording.
     *
     * @param id    The id of the recording.
     *
     * @return      The requested recording info
     */
    public Single<Recording> getRecording(final long id)
    {
        // A null params means every recording returned gets its availability checked.
        final RecordingInterceptor interceptor = new RecordingInterceptor(null);
        return rest.getRecording(id, true)
                .compose(ApiUtils.<Recording>request("get recording"))
                .doOnSuccess(recording -> interceptor.onResponse(recording));
    }

    /**
     * Returns a list of the user's recordings.
     *
     * @param folderId        The folder id or one of special folders
     * @param filter          Pattern to restrict results based on recording's name
     * @param offset          Zero-based starting position for recordings. Used for paging.
     * @param count           The number of recordings to return
     * @param sortBy          The recording property to sort results by.
     * @param sortOrder       The order of sorting.
     * @param includeMetadata Whether to include Privirel channel and program metadata when available
     *
     * @return                Requested list of recordings in a folder
     */
    public Single<List<Recording>> getRecordings(long folderId, String filter, int offset, int count,
                                RecordingsSortBy sortBy, SortOrder sortOrder, boolean includeMetadata)
    {
        // Only finished recordings are requested, so the interceptor skips the availability check
        // for them.
        GetRecordingsParameters params = new GetRecordingsParameters()
                .state(Recording.RecordingState.finished);
        final RecordingInterceptor interceptor = new RecordingInterceptor(params);
        // An empty filter is sent as null so that the parameter is left out rather than sent
        // empty.
        filter = TextUtils.isEmpty(filter) ? null : filter;
        return rest.getRecordings(folderId, count, offset, sortBy, sortOrder, filter, includeMetadata)
                .compose(ApiUtils.request("get recordings folder"))
                .doOnSuccess(recordings -> interceptor.onResponse(recordings));
    }

    /**
     * Returns a list of the user's recordings with more filtering options.
     *
     * @param parameters   Recordings querying parameters
     *
     * @return  Requested list of recordings
     */
    public Single<List<Recording>> getRecordings(GetRecordingsParameters parameters)
    {
        final RecordingInterceptor interceptor = new RecordingInterceptor(parameters);
        String filter = TextUtils.isEmpty(parameters.getFilter()) ? null : parameters.getFilter();

        // Ongoing and scheduled states pick their own sub-path. Any other state, including null,
        // uses the base path.
        String requestParametersPart = Recording.RecordingState.ongoing.equals(parameters.getState()) ? "/ongoing" :
                Recording.RecordingState.scheduled.equals(parameters.getState()) ? "/scheduled" : "";
        return rest.getRecordings(requestParametersPart,
                parameters.getPageSize(),
                parameters.getPageOffset(),
                parameters.getSortBy(),
                parameters.getSortOrder(),
                toFinnishLocalTimeString(parameters.getStartsBefore()),
                toFinnishLocalTimeString(parameters.getEndsAfter()),
                parameters.getWatchedStatus(),
                filter,
                parameters.getIncludeMetadata(),
                parameters.getShowType(),
                parameters.getGenreId())
                .compose(ApiUtils.request("get recordings"))
                .doOnSuccess(recordings -> interceptor.onResponse(recordings));
    }

    /**
     * Unlike the other listing calls, the filter is passed as it is, even when empty.
     */
    public Single<List<Recording>> getRecordingsOfType(ShowType showType, String filter, int offset, int count,
                                      RecordingsSortBy sortBy,
                                      SortOrder sortOrder, boolean includeMetadata)
    {
        return rest.getRecordingsOfType(showType, count, offset, sortBy, sortOrder, filter, includeMetadata)
                .compose(ApiUtils.request("get recordings for type " + showType));
    }

    /**
     * Return a list of user's recording from the recycle bin.
     *
     * @param offset    Zero-based starting position for recordings. Used for paging.
     * @param count     The number of recordings to return.
     *
     * @return          The requested list of recordings
     */
    public Single<RecycleBinResponse> getRecycleBinRecordings(int offset, int count)
    {
        return rest.getRecycleBinRecordings(count, offset, RecordingsSortBy.RemovalDate, SortOrder.Descending, true)
                .compose(ApiUtils.request("get recycle bin recordings"));
    }

    /**
     * Returns the user's Viaplay account status.
     */
    public Single<EvvAccountStatus> getViaplayAccountStatus()
    {
        return partner.getViaplayAccountStatus()
                .compose(ApiUtils.request("get viaplay account status"));
    }

    /**
     * Returns available wildcard rules.
     *
     * @param sortBy    Sort the results by item, available values "startTime", "name", "channel" and "folder".
     * @param sortOrder Sort order of results.
     *
     * @return          List of wildcards
     */
    public Single<List<WildcardRule>> getWildcardRules(WildcardsSortBy sortBy, SortOrder sortOrder)
    {
        return rest.getWildcardRules(sortBy, sortOrder)
                .compose(ApiUtils.request("get wildcard rules"));
    }

    public Completable modifyWildcardRule(ModifyWildcardRuleParameters parameters)
    {
        return rest.modifyWildcardRule(parameters.getId(), parameters.getPattern(), parameters.getChannelId(),
                parameters.getFolderId(), parameters.getDays(), parameters.getActive())
                .compose(ApiUtils.command("modify wildcard rule"));
    }

    /**
     * Moves recordings to another folder.
     *
     * @param recordings Recording ids to move
     * @param folderId   The id of the folder where to move the recordings
     *
     * @return Whether the move operation succeeded
     */
    public Completable moveRecordings(long[] recordings, long folderId)
    {
        return rest.moveRecordings(folderId, TextUtils.join(",", ArrayUtils.toObject(recordings)))
        .compose(ApiUtils.command("move recordings"));
    }

    public Completable removePinCode(final long folderId)
    {
        return rest.removePinCode(folderId)
                .compose(ApiUtils.command("remove pin code"));
    }

    /**
     * Removes a wildcard rule.
     *
     * @param ruleId    The id of the rule to remove
     *
     * @return Whether the delete operation succeeded
     */
    public Completable removeWildcardRule(long ruleId)
    {
        return rest.removeWildcardRule(ruleId)
                .compose(ApiUtils.command("remove wildcard rule"));
    }

    /**
     * Renames a folder.
     *
     * @param id   The id of the folder to be be renamed.
     * @param newName The new name for the folder.
     *
     * @return Whether the rename operation succeeded
     */
    public Completable renameFolder(long id, String newName)
    {
        return rest.renameFolder(id, newName)
                .compose(ApiUtils.command("rename folder"));
    }

    /**
     * Restore user's recordings from the recycle bin.
     *
     * @param ids   Ids of the recordings to be restored. May be null.
     */
    public Single<Integer> restoreRecordingsFromRecycleBin(List ids)
    {
        return rest.restoreRecordingsFromRecycleBin((ids != null) ? TextUtils.join(",", ids) : null)
                .compose(ApiUtils.request("restore recordings from recycle bin"))
                .doOnSuccess(restored ->
                {
                    PrivirelApplication.getInstance().getViewDefinitionManager().clear();
                });
    }

    /**
     * Searches the user's library or the recently aired broadcasts.
     *
     * @param query Searchable string.
     * @param type  The object to be included in the search result.
     * @param includeHDVariant  Whether to fall back to HD media for SD search results.
     * @param count Limit the maximum number of results returned.
     * @param offset Start returning results from a specific place in the result list.
     * @param sessionId Value supplied by the client for gathering usage statistics.
     *
     * @return  The search results
     */
    public Single<SearchQueryResults> search(String query, SearchResult.SearchResultType type, boolean includeHDVariant, int count, int offset, Integer sessionId)
    {
        return search(query, new SearchResult.SearchResultType[] {type}, includeHDVariant, count, offset, false, null, null, sessionId);
    }

    /**
     * Searches the user's library or the recently aired broadcasts.
     *
     * @param query Searchable string.
     * @param types  The object to be included in the search result.
     * @param includeHDVariant  Whether to fall back to HD media for SD search results.
     * @param count Limit the maximum number of results returned.
     * @param offset Start returning results from a specific place in the result list.
     * @param countOnly Mode of search. If true, only a total number of results is requested
     *                  and the paging parameters are not sent.
     * @param sessionId Value supplied by the client for gathering usage statistics.
     *
     * @return  The search results
     */
    public Single<SearchQueryResults> search(String query, SearchResult.SearchResultType[] types, boolean includeHDVariant, int count, int offset,
                               boolean countOnly, String action, SortOrder sortOrder, Integer sessionId)
    {
        // Count mode sends offset and count as null, so the paging parameters are left out.
        return rest.search(countOnly ? "count" : "query",
                query,
                TextUtils.join(",", types),
                includeHDVariant,
                countOnly ? null : offset,
                countOnly ? null : count,
                action,
                sortOrder,
                sessionId
                ).compose(ApiUtils.request("search"));
    }

    public Completable sendNPSFeedback(int score, String feedback, Long sessionId, String context,
                                       boolean releaseAcceptance)
    {
        NPSFeedback nps = NPSFeedback.of(score, feedback, sessionId, context, releaseAcceptance);
        return usageStats.sendNPSFeedback(nps)
                .compose(ApiUtils.command("send nps feedback"));
    }

    public Completable sendPlayerUsageStats(Context context, Playable playable, String event, String eventTimestamp,
                                             String duration, String viewProgressPercentage, UsageStats mediaMorphUsageStats)
    {
        // Checks are in order of priority. Ongoing recordings must be tested before plain
        // recordings, or they would be reported as "RECORDING". Any other content type leaves
        // eventType null.
        String eventType = null;
        if (PlayerUtility.isOngoingRecordingContent(playable))
        {
            eventType = "LIVE_RECORDING";
        }
        else if (PlayerUtility.isRecordingContent(playable))
        {
            eventType = "RECORDING";
        }
        else if (PlayerUtility.isLiveTvContent(playable))
        {
            eventType = "LIVE";
        }
        else if (playable.getContentType() == Playable.ContentType.CATCHUP) {
            eventType = "CATCHUP";
        }
        // A missing credentials id becomes "". That value, together with a null eventType, stops
        // the event from being sent unless mediaMorph stats are present.
        String entertainmentCredentialsId = credentialManager.getEntertainmentCredentialsId() != null ? credentialManager.getEntertainmentCredentialsId().toString() : "";
        // Unix time in seconds, e.g. 1700000000123 ms becomes "1700000000".
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        if ((eventType != null && !entertainmentCredentialsId.equals("")) || mediaMorphUsageStats != null)
        {
            PlayerUsageStats playerUsageStats = PlayerUsageStats.of(eventType, playable.getContentId(), event, timestamp,
                    viewProgressPercentage, duration, entertainmentCredentialsId, "ENTERTAINMENTCREDENTIALS",
                    Utility.getUsageStatsPlatform(), eventTimestamp)
                    .mergeWith(mediaMorphUsageStats);
            // When offline, the event is queued through the download manager instead of being
            // sent.
            if (Utility.isNetworkAvailable(context))
            {
                return sendPlayerUsageStats(playerUsageStats);
            }
            else
            {
                return PrivirelApplication.getInstance().getPrivirelDownloadManager()
                        .addUsageStatsOfflineEventToQueue(playerUsageStats);
            }
        }
        // Events with nothing to report finish without any network request.
        return Completable.complete();
    }

    public Completable sendPlayerUsageStats(PlayerUsageStats playerUsageStats)
    {
        return usageStats.sendPlayerUsageStats(playerUsageStats)
                .compose(ApiUtils.command("send player usage stats"));
    }

    /**
     * Sets a new channel order for a user
     *
     * @param channelIds    An array of channel ids in the desired order
     *
     * @return      Whether the request succeeded
     */
    public Completable setChannelOrder(int[] channelIds)
    {
        return rest.setChannelOrder(TextUtils.join(",", ArrayUtils.toObject(channelIds)))
                .compose(ApiUtils.command("set channel order"));
    }

    public Completable setPinCode(final long folderId, String pin)
    {
        // A null pin becomes an empty string, and any other pin is trimmed.
        if(pin == null)
        {
            pin = "";
        }
        else
        {
            pin = pin.trim();
        }
        Utility.Log.v(TAG, "setPinCode: folder: %s", folderId);
        return rest.setPinCode(folderId, pin)
                .compose(ApiUtils.command("set pin code"));
    }

    public Completable setRecordingWatched(long recordingId)
    {
        return rest.setRecordingWatched(recordingId, true)
                .compose(ApiUtils.command("set recording watched"));
    }

    /**
     * toString returns the wire name, which TextUtils.join relies on when building the category
     * list.
     */
    public enum AccountInfoCategory
    {
        Devices("devices"),
        Services("services"),
        Netpvr("netpvr"),
        Authentication("authentication"),
        UserInfo("userInfo");

        private final String netName;

        AccountInfoCategory(String netName)
        {
            this.netName = netName;
        }

        @Override
        public String toString()
        {
            return netName;
        }
    }

    /**
     * toString gives the service id string.
     */
    public enum ProductServiceId
    {
        Viaplaytm("viaplaytm"),
        Viaplaygold("viaplaygold"),
        HBO("hbo"),
        SOVELLUS("sovellus"),
        Sport("elisaviihdesport"),
        RUUTUPLUS("ruutuplus");

        private final String value;

        ProductServiceId(String productId)
        {
            value = productId;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The order of sorting.
     */
    public enum SortOrder
    {
        Ascending("asc"),
        Descending("desc");

        private final String requestValue;

        SortOrder(String requestValue)
        {
            this.requestValue = requestValue;
        }

        /**
         * Converts the value to the form used in the API.
         * @return Value in the REST API
         */
        @Override
        public String toString()
        {
            return requestValue;
        }
    }

    /**
     * The parameter string is stored but never read from outside.
     */
    public enum PinAction
    {
        Remove("remove_folder_pin"),
        Set("protect_folder"),
        Check("check_folder_pin"),
        CheckRecording("check_recording");

        PinAction(String value){
            this.actionParameter = value;
        }

        private final String actionParameter;
    }

    /**
     * The recording property to sort results by.
     */
    public enum RecordingsSortBy
    {
        Id("id"),
        Name("name"),
        StartTime("startTime"),
        EndTime("endTime"),
        ServiceName("channelName"),
        Duration("duration"),
        ViewCount("viewCount"),
        Description("description"),
        RemovalDate("removalDate");

        private final String requestValue;

        RecordingsSortBy(String requestValue)
        {
            this.requestValue = requestValue;
        }

        /**
         * Converts the value to the form used in the API.
         * @return Value in the REST API
         */
        @Override
        public String toString()
        {
            return requestValue;
        }
    }

    /**
     * The wildcard rule property to sort results by.
     */
    public enum WildcardsSortBy
    {
        StartTime("startTime"),
        Name("name"),
        Channel("channel"),
        Folder("folder");

        private final String requestValue;

        WildcardsSortBy(String requestValue)
        {
            this.requestValue = requestValue;
        }

        /**
         * Converts the value to the form used in the API.
         * @return Value in the REST API
         */
        @Override
        public String toString()
        {
            return requestValue;
        }
    }

    /**
     * Applied only to the partner client, which has redirect-following turned off.
     */
    private static class ActivationUrlInterceptor implements Interceptor
    {

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Only a 302 that has a Location header is rewritten. Other responses, including other
            // redirect codes, pass through unchanged.
            Response originalResponse = chain.proceed(chain.request());
            // Turn a 302 redirect into a 200 response whose plain text body is the Location URL

            if (originalResponse.code() == 302 && originalResponse.header("Location") != null) {
                return originalResponse.newBuilder()
                        .code(200)
                        .body(ResponseBody.create(originalResponse.header("Location"), MediaType.parse("text/plain"))).build();
            }
            return originalResponse;
        }
    }

    /**
     * After a recordings response arrives, this checks recording availability through
     * TimerManager, based on the requested state.
     */
    private class RecordingInterceptor
    {
        private final GetRecordingsParameters params;

        RecordingInterceptor(GetRecordingsParameters params)
        {
            this.params = params;
        }

        private void setRecordingState(Recording recording, TimerManager timerManager)
        {
            // The check runs when no parameters were given or the state is scheduled or ongoing.
            // For finished or any other state it is skipped.
            if (params == null || params.getState() == Recording.RecordingState.scheduled || params.getState() == Recording.RecordingState.ongoing)
            {
                timerManager.verifyRecordingAvailability(recording);
            }
        }

        /**
         * Takes either a List of Recording or a single Recording. Anything else is ignored. The
         * list is cast without checking its elements.
         */
        public void onResponse(Object response)
        {
            TimerManager timerManager = TimerManager.getInstance();
            if (response instanceof List)
            {
                List<Recording> recordings = (List<Recording>)response;
                for (Recording recording : recordings) {
                    setRecordingState(recording, timerManager);
                }
            }
            else if (response instanceof Recording)
            {
                Recording recording = (Recording)response;
                setRecordingState(recording, timerManager);
            }
        }
    }
}
