/*
 * Wraps a Retrofit-generated EpgApi so callers get Rx Singles of channels, programs, schedules,
 * stream URLs and play content. Construction copies the injected OkHttpClient, adds a platform
 * interceptor and, if present, an authorization interceptor, and builds the Retrofit service on
 * it. Each public method fills in fixed field lists or derived parameters, calls one endpoint, and
 * composes ApiUtils.request with a label. The Helsinki-zoned formatter and the play banner URL are
 * fixed at construction and shared by later calls.
 */
package privirel.ng.restapi

import android.content.Context
import android.text.TextUtils

import com.welvofen.privirel.R
import com.welvofen.privirel.ng.model.AppUtility
import com.welvofen.privirel.player.model.VideoModel
import com.welvofen.privirel.ui.PrivirelApplication
import com.google.gson.GsonBuilder

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import okhttp3.OkHttpClient

import org.apache.commons.lang3.ArrayUtils

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import privirel.model.GsonUtil
import privirel.model.Utility
import privirel.ng.data.Channel
import privirel.ng.data.Program
import privirel.ng.data.RestProgram
import privirel.ng.data.TimeRange
import privirel.ng.data.play.PlayBanner
import privirel.ng.data.play.PlayCategory
import privirel.ng.data.play.PlayProgram
import privirel.ng.data.play.PlaySeries
import privirel.ng.data.rapi.LiveTvUrl
import privirel.ng.mediamorph.EpgApi

class EpgApiImpl constructor(
    private val environment: PrivirelEnvironment,
    private val authenticator: PrivirelAuthenticator?,
    private var client: OkHttpClient,
    private val context: Context
) {

    /**
     * Passed to PlatformInterceptor, so every request made through this client carries the same
     * platform and app version values.
     */
    private val platformString: String? = Utility.getPlatformString()
    private val appVersionString: String? = Utility.getAppVersionString(context)
    private val epgApi: EpgApi
    /**
     * Read once from a context wrapped in the current locale, so a later locale change does not
     * alter the banner URL.
     */
    private val playUrlString: String?
    private val ft: SimpleDateFormat

    /**
     * toString returns the request value, so Descending is sent as desc rather than its enum name.
     */
    enum class SortOrder(private val requestValue: String) {
        Ascending("asc"), Descending("desc");

        override fun toString(): String {
            return requestValue
        }
    }

    init {
        playUrlString = AppUtility.wrapContextWithLocale(context, AppUtility.getCurrentLocale()).getString(R.string.PLAY_BANNER_LINK)
        // The pattern has no offset and the zone is Helsinki, so an instant at 10:00 UTC in winter
        // (UTC+2) is written as 12:00.
        ft = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        ft.timeZone = TimeZone.getTimeZone("Europe/Helsinki")

        // newBuilder gives a copy, so the interceptors added here affect only this class's client,
        // not the one passed in.
        val builder = client
                .newBuilder()
                .addInterceptor(PlatformInterceptor(platformString, appVersionString))

        val gson = GsonBuilder().create()
        // Added after the platform interceptor, so interceptors run in that order; with a null
        // authenticator, requests go out without it.
        if (authenticator != null) {
            builder.addInterceptor(AuthorizationInterceptor(authenticator))
        }

        // Must happen before the Retrofit build below, which takes this field as its client.
        client = builder.build()

        // Retrofit asks converter factories in the order added, so AnnotatedJsonConverterFactory
        // is consulted before Gson and scalars.
        epgApi = Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(client)
                .baseUrl(environment.epgApiUrl)
                .addConverterFactory(AnnotatedJsonConverterFactory(gson))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build().create(EpgApi::class.java)
    }

    /**
     * Returns null for a null date rather than throwing.
     */
    private fun toFinnishLocalTimeString(d: Date?): String? {
        return d?.let { ft.format(it) }
    }

    fun getChannels(live: Boolean): Single<List<Channel>> {
        return if (live)
            epgApi.liveChannels.compose(ApiUtils.request("get channels"))
        else
            epgApi.channels.compose(ApiUtils.request("get channels"))
    }

    /**
     * Boxes the ints so they can be joined; for example, [3, 7] is sent as "3,7".
     */
    fun getChannels(ids: IntArray): Single<List<Channel>> {
        return epgApi.getChannels(TextUtils.join(",", ArrayUtils.toObject(ids)))
                .compose(ApiUtils.request("get channels by id"))
    }

    fun getLiveChannelUrl(channelId: Int, deviceId: String?, playbackType: VideoModel.VideoStreamType, supportedDrmSystems: List<String>, variant: String?, excluded_video_formats: String?): Single<LiveTvUrl> {

        // The first non-clear DRM system is used, with wv as the default. For example, ["clear",
        // "pr"] gives pr, and ["clear"] gives wv.
        val supportedDrmTypes = supportedDrmSystems.filter { it != "clear" }
        val drm = if (supportedDrmTypes.isEmpty()) "wv" else supportedDrmTypes[0]
        // The comparison with true makes a null result count as no secure HEVC, which selects
        // v_only_h264.
        val supported_features = if (PrivirelApplication.deviceSupportsSecureHevc() == true) listOf("s_ttml", "v_prefer_hevc") else listOf("s_ttml", "v_only_h264")
        val supported_features_string = supported_features.joinToString(" ")
        // Widevine without a variant is requested in SD
        val resolution = if ("wv" == drm && variant == null) "sd" else "hd"
        Utility.Log.d(TAG,"resolution $resolution")
        return epgApi.getLiveChannelUrl(channelId, deviceId, playbackType.protocol, drm, resolution, supported_features_string, variant, excluded_video_formats)
                .compose(ApiUtils.request("get live channel url"))
    }

    /**
     * Built by string concatenation and not sent through the client, so no interceptors apply. It
     * relies on epgApiUrl ending with a slash, and a null deviceId appears as the text null.
     */
    fun getLiveChannelUrlBasicString(channelId: Int, deviceId: String?): String {
        return "${environment.epgApiUrl}epg/channels/$channelId/url?device_id=$deviceId"
    }

    /**
     * Each read of this property creates a new Single for the banner URL resolved at construction.
     */
    val playBanner: Single<List<PlayBanner?>>
        get() = epgApi.getPlayBanner(playUrlString)
                .compose(ApiUtils.request("play banner"))

    fun getPlayCategories(): Single<List<PlayCategory?>>? {
        // Only the language part of the locale is sent, for example fi.
        return epgApi.getPlayCategories(AppUtility.getCurrentLocale().language)
                .compose(ApiUtils.request("get play categories"))
    }

    fun getPlayPrograms(filter: String?, category: Long?, categoryId: String?, sortBy: SortOrder?, offset: Int?, limit: Int?): Single<List<PlayProgram?>>? {
        // A null or negative category, such as -1, is sent as null.
        return epgApi.getPlayPrograms(filter, categoryId, sortBy, "name,title,status,startTimeUTC,endTimeUTC,lengthMinutes,shortDescription,channel,genres,starRating,contentRating,ageLimit,credits,series,coverImage,backgroundImage", if (category == null || category < 0) null else category, offset, limit)
                .compose(ApiUtils.request("get play programs"))
    }

    fun getPlayPrograms(ids: List<*>?): Single<List<PlayProgram?>>? {
        // A null ids list throws here, before any request is made; elements are joined by their
        // toString.
        return epgApi.getPlayPrograms(TextUtils.join(",", ids!!), "name,title,status,startTimeUTC,endTimeUTC,lengthMinutes,shortDescription,channel,genres,starRating,contentRating,ageLimit,credits,series,coverImage,backgroundImage")
                .compose(ApiUtils.request("get programs by id"))
    }

    fun getPlaySeries(programId: Long?, sortBy: String?, sortOrder: SortOrder?, offset: Int?, limit: Int?): Single<List<PlaySeries?>>? {
        return epgApi.getPlaySeries(programId, sortBy, sortOrder, offset, limit)
                .compose(ApiUtils.request("get play series"))
    }

    fun getPlaySeriesPrograms(seriesId: Long, sortBy: String?, sortOrder: SortOrder?, offset: Int?, limit: Int?): Single<List<PlayProgram?>>? {
        return epgApi.getPlaySeriesPrograms(seriesId, sortBy, sortOrder, "name,title,status,startTimeUTC,endTimeUTC,lengthMinutes,shortDescription,channel,genres,starRating,contentRating,ageLimit,credits,series,coverImage,backgroundImage", offset, limit)
                .compose(ApiUtils.request("get play series programs"))
    }

    fun getProgramDetails(programId: Long): Single<Program>? {
        // Taking element 0 of an empty response throws inside map, which reaches the subscriber as
        // an error that goes through the composed request handling.
        return epgApi.getProgramDetails(programId, "id,name,startTimeUTC,endTimeUTC,genres,showtype,shortDescription,isPopular,channel,contentRating,starRating,series,actors,directors,images,status,ageLimit,thumbnailUrl,thumbnails,imdbRating")
                .map { programs -> programs[0] }
                .compose(ApiUtils.request("get program details"))
    }

    fun getScheduleForChannels(ids: IntArray, time: TimeRange?,
                               broadcast: Boolean,
                               fields: String?): Single<List<Program>> {
        val endpointFields = fields ?: "id,name,startTimeUTC,endTimeUTC,genres,showtype"
        // Sends begin and end as a comma-separated pair of Helsinki local times, or no time value
        // when the range is null.
        val timeValue = if (time != null) (toFinnishLocalTimeString(time.begin) + "," + toFinnishLocalTimeString(time.end)) else null
        return epgApi.getSchedule(TextUtils.join(",", ArrayUtils.toObject(ids)), endpointFields, timeValue, broadcast)
                .map { JsonArray ->
                    val programs = ArrayList<Program>()
                    // Flattens the per-channel groups into one list and stamps each program with
                    // its group's channel id.
                    for (j in JsonArray) {
                        val channel = j.asJsonObject
                        val programsArr = channel.getAsJsonArray("programs")
                        // A missing channel id falls back to 0.
                        val channelId = GsonUtil.getInt(channel.getAsJsonObject("channel"), "id", 0)
                        for (i in programsArr) {
                            val program = Program.readProgram(i.asJsonObject)
                            // Entries that readProgram cannot parse are skipped rather than
                            // failing the whole schedule.
                            if (program != null) {
                                program.setChannelId(channelId)
                                programs.add(program)
                            }
                        }
                    }
                    programs
                }
                .compose(ApiUtils.request("get schedule for channels"))
    }

    fun getWildcardMatches(query: String?, limit: Int): Single<List<Program?>>? {
        return epgApi.getWildcardMatches(limit, query)
                .compose(ApiUtils.request("get wildcard matches"))
    }

    companion object {
        private const val TAG = "EpgApiImpl"
    }
}
