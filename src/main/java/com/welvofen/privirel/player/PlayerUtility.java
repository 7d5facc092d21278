package com.welvofen.privirel.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import androidx.room.Room;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.audiobook.AudioBookDao;
import com.welvofen.privirel.ng.model.audiobook.AudioBookData;
import com.welvofen.privirel.ng.model.audiobook.AudioBookDataDatabase;
import com.welvofen.privirel.ng.model.download.DownloadData;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.player.drm.WidevineUtil;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Recording;

/**
 * Contains methods and information used by multiple player implementations.
 */
public abstract class PlayerUtility {
    private static final String TAG = "PlayerUtility";

    /**
     * Returns true if provided content is live tv playback
     * @param content Playable content info object
     * @return True if provided content is live tv playback
     */
    public static boolean isLiveTvContent(Playable content){
        return content != null && (content.getContentType() == Playable.ContentType.LIVE_FTA || content.getContentType() == Playable.ContentType.LIVE_PAYTV);
    }

    /**
     * Returns true if provided content is video on demand playback
     * @param content Playable content info object
     * @return True if provided content is video on demand playback
     */
    public static boolean isWatchableContent(Playable content){
        return content != null && (content.getContentType() == Playable.ContentType.WATCHABLE ||
                content.getContentType() == Playable.ContentType.WATCHABLE_EVENT ||
                content.getContentType() == Playable.ContentType.WATCHABLE_TV_PROGRAM);
    }

    /**
     * Returns true if provided content is trailer playback
     * @param content Playable content info object
     * @return True if provided content is trailer playback
     */
    public static boolean isTrailerContent(Playable content) {return content != null && content.getContentType() == Playable.ContentType.WATCHABLE_TRAILER; }

    /**
     * Returns true if provided content is content catch-up playback
     * @param content Playable content info object
     * @return True if provided content is content catch-up playback
     */
    public static boolean isCatchupContent(Playable content){
        return content != null && content.getContentType() == Playable.ContentType.CATCHUP;
    }

    /**
     * Returns true if provided content is recording playback
     * @param content Playable content info object
     * @return True if provided content is recording playback
     */
    public static boolean isRecordingContent(Playable content){
        return content != null && content.getContentType() == Playable.ContentType.RECORDING;
    }

    public static boolean isAudioBookContent(Playable content){
        return content != null && content.getContentType() == Playable.ContentType.BOOK;
    }

    /**
     * Returns true if provided content is offline playback
     * @param content Playable content info object
     * @return True if provided content is offline playback
     */
    public static boolean isOfflineContent(Playable content){
        return content != null && content.getContentType() == Playable.ContentType.OFFLINE;
    }

    /**
     * Returns true if provided content is ongoing recording playback
     * @param content Playable content info object
     * @return True if provided content is ongoing recording playback
     */
    public static boolean isOngoingRecordingContent(Playable content){
        // The cast to Recording is reached only after isRecordingContent passed, so a RECORDING
        // playable is assumed to be a Recording instance.
        return isRecordingContent(content) && ((Recording)content).getState() == Recording.RecordingState.ongoing;
    }

    /**
     * Returns the name of the given content, prefixed with the season and episode numbers
     * when they are available and the episode number is not already part of the content name.
     *
     * @param context Context used for retrieving the content name + string combinations
     * @param content Playable content being checked for its name
     * @return Either the full content name as is, or a string combination version of it
     */
    public static String getPlayableName(Context context, Playable content) {
        // Throws if the content name is null. For episode 3 and name "3. Pilot" the prefix is
        // skipped, because the name already starts with the episode number.
        if(content.getEpisodeNumber() != null && content.getEpisodeNumber() > 0 && !content.getContentName().startsWith(Integer.toString(content.getEpisodeNumber()))) {
            if (content.getSeasonNumber() != null && content.getSeasonNumber() > 0) {
                return context.getString(R.string.player_video_title_format_season_episode_title,
                        content.getSeasonNumber(),
                        content.getEpisodeNumber(),
                        content.getContentName());
            } else {
                return context.getString(R.string.player_video_title_format_episode_title,
                        content.getEpisodeNumber(),
                        content.getContentName());
            }
        } else {
            // Don't include season and / or episode information in the name if the episode number is not available,
            // or if the episode information has already been added to the content name.
            return content.getContentName();
        }
    }

    /**
     * Create a timecode
     * @param totalSeconds Duration
     * @return clockTime Formatted string with duration converted to for example 02:22:11
     */
    public static String convertSecondsForUser(final int totalSeconds){
        // Example: 8531 seconds gives 2 hours, 22 minutes and 11 seconds, formatted as "02:22:11".
        // Hours are not wrapped, so 90000 seconds gives "25:00:00".
        final int hours   = totalSeconds / 3600;
        final int minutes = (totalSeconds % 3600) / 60;
        // Negative input gives negative fields, because the Java % and / operators keep the sign.
        final int seconds = totalSeconds % 60;
        return String.format(PrivirelApplication.getLocale(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Determines whether the stored bookmark position should be used.
     * The bookmark is used when it is past the first 10 units and, unless the recording
     * is still ongoing, not within the last 30 units of the available duration.
     * @param currPosLive Bookmark position
     * @param shiftBackwardsAvailable Available duration
     * @param currentPlayable Current playable, used for checking whether the recording is ongoing
     * @return True if the bookmark should be used
     */
    public static boolean shouldUseBookmark(final long currPosLive, final long shiftBackwardsAvailable, final Playable currentPlayable){
        // Example with an available duration of 100: position 50 uses the bookmark, and position
        // 80 is dropped because it is past 70. For an ongoing recording the end check is skipped,
        // so position 80 is kept.
        return (currPosLive > 10) && !(isOngoingRecordingContent(currentPlayable) == false && (currPosLive > (shiftBackwardsAvailable  - 30)));
    }

    /**
     * A struct for storing information related to a device error.
     */
    public static class ErrorInfo {
        public final int titleId;
        public final int errorId;
        // Formatted error text may be null, if one is not required
        public final String formattedErrorText;

        ErrorInfo(final int titleId, final int errorId, final String formattedErrorText) {
            this.titleId = titleId;
            this.errorId = errorId;
            this.formattedErrorText = formattedErrorText;
        }
    }

    public static boolean playerServiceRunning(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an ErrorInfo object with error data.
     * @param context Context used for retrieving error texts
     * @param playerError Player error type that occurred
     * @param additionalErrorData Additional data that may be required for the formatted error text (optional)
     * @return ErrorInfo object containing title id, error text id, and the optional formatted error text
     */
    public static ErrorInfo convertError(final Context context, final PlayerError playerError, final String additionalErrorData) {
        int titleId = R.string.player_err_interrupted_title;
        int errorId;
        String formattedErrorText = null;

        switch (playerError) {

            case DEVICE_REGISTRATION_FAILED:
                errorId = R.string.error_popup_device_registration_failed;
                titleId = R.string.error_popup_player_error_title;
                break;
            case PLAYER_OPEN_ERROR:
                errorId = R.string.error_popup_video_open_failed;
                titleId = R.string.error_popup_player_error_title;
                break;
            case MAX_CONCURRENT_STREAMS_GENERIC:
                errorId = R.string.player_err_concurrent_streams_limit_exceeded;
                break;
            case MAX_CONCURRENT_STREAMS_WITH_COUNT:
                formattedErrorText = context.getString(R.string.player_err_concurrent_streams_limit_exceeded_w_max, additionalErrorData);
                errorId = R.string.player_err_concurrent_streams_limit_exceeded_w_max;
                break;
            case DOWNLOAD_FORBIDDEN:
                errorId = R.string.error_popup_download_forbidden;
                break;
            case GEOBLOCK:
                errorId = R.string.player_geoblocked_error_message;
                break;
            case HW_DECODING_ALWAYS_ON_FAILURE:
                errorId = R.string.error_popup_hw_acceleration_error;
                titleId = R.string.error_popup_player_error_title;
                break;
            case DRM_NOT_SUPPORTED:
                errorId = R.string.error_popup_drm_unsupported_drm;
                titleId = R.string.error_popup_player_error_title;
                break;
            case DRM_RIGHTS_ACQUISITION_ERROR:
                errorId = R.string.error_popup_drm_rights_acquisition_error;
                titleId = R.string.error_popup_player_error_title;
                break;
            case DRM_CLOCK_ERROR:
                errorId = R.string.error_popup_drm_clock;
                titleId = R.string.error_popup_player_error_title;
                break;
            case DRM_INTEGRITY_ERROR:
                errorId = R.string.error_popup_drm_unsupported_device;
                titleId = R.string.error_popup_player_error_title;
                break;
            case DRM_ENTITLEMENT_ERROR:
                errorId = R.string.error_popup_drm_entitlement_error;
                titleId = R.string.error_popup_player_error_title;
                break;
            case DRM_PLAYBACK_ERROR_WITH_DATA:
                formattedErrorText = context.getString(R.string.error_popup_drm_generic_error_with_error_code, additionalErrorData);
                errorId = R.string.error_popup_drm_generic_error_with_error_code;
                titleId = R.string.error_popup_player_error_title;
                break;
            case DRM_PLAYBACK_ERROR:
                errorId = R.string.error_popup_drm_generic_error;
                titleId = R.string.error_popup_player_error_title;
                break;
            case PLAYBACK_CONNECTION_ERROR:
                errorId = R.string.error_popup_playback_connection_error;
                titleId = R.string.error_popup_player_error_title;
                break;
            // Unexpected errors and any error types not handled above
            default:
                errorId = R.string.error_popup_generic_playback_error;
                titleId = R.string.error_popup_player_error_title;
                break;
        }
        return new ErrorInfo(titleId, errorId, formattedErrorText);
    }

    /**
     * Saves the points that the user has watched.
     * Only recordings and watchable content are saved.
     */
    public static void saveWatched(final Playable content, final long watchedSeconds, final int minPosition, final int maxPosition, final Context context) {
        if(isRecordingContent(content) || isWatchableContent(content)) {
            LatelyWatchedManager.getInstance().addWatched(context, content, watchedSeconds/1000, minPosition, maxPosition);
        }
    }

    /**
     * Save the current playback position for play-bar.
     */
    public static void setBookmark(final Playable currentPlayable, int positionInSeconds, final int durationInSeconds, final Context context){
        Utility.Log.d(TAG, "setBookmark %d", positionInSeconds);
        // A position of zero, null content and live TV never store a bookmark.
        if(positionInSeconds > 0 && currentPlayable != null && !isLiveTvContent(currentPlayable)){
            PrivirelDownloadManager manager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
            DownloadData downloadData = manager.getDownloadData(currentPlayable);
            boolean networkAvailable = Utility.isNetworkAvailable(context);
            try {
                // The remote bookmark is written only when the network is up. Offline downloads
                // are synced remotely only when the original playable type is 3.
                if ((isRecordingContent(currentPlayable) || isCatchupContent(currentPlayable) || isWatchableContent(currentPlayable)) && networkAvailable) {
                    // Catch-up content is cast to PlayProgram here, so a CATCHUP playable must be
                    // a PlayProgram holding a recording.
                    if(!isWatchableContent(currentPlayable)) {
                        ((currentPlayable instanceof Recording ? (Recording) currentPlayable : ((PlayProgram) currentPlayable).getRecording())).setPlayPosition(positionInSeconds);
                    }
                    setWatchableBookmark(currentPlayable, currentPlayable.getContentId(), currentPlayable.getSourceType(), positionInSeconds, durationInSeconds);
                } else if (isOfflineContent(currentPlayable) && downloadData != null && (downloadData.getOriginalPlayableType() == 3) && networkAvailable) {
                    setWatchableBookmark(currentPlayable, downloadData.getId(), downloadData.getSourceType(), positionInSeconds, durationInSeconds);
                } else if(isAudioBookContent(currentPlayable)) {
                    // Audio books keep their bookmark only in the local database, whatever the
                    // network state.
                    setLocalAudioBookBookmark(context.getApplicationContext(), currentPlayable.getContentId(), positionInSeconds, durationInSeconds);
                } else if(downloadData != null && !networkAvailable) {
                    manager.updatePlayPosition(currentPlayable, positionInSeconds, new Date().getTime());
                    manager.addPlayPositionOfflineUpdateToQueue(currentPlayable.getContentId());
                }
                // Signal that given playable bookmark has been updated
                EventBus.getDefault().post(new PlayableBookmarkUpdated(currentPlayable));
            }catch (NumberFormatException ignore){}
        }
    }

    /**
     * Marks the recording as watched once enough of it has been watched.
     */
    public static void setRecordingWatched(Playable currentPlayable, long watchedSeconds){
        Recording rec = null;
        if (isRecordingContent(currentPlayable)){
            rec = (Recording) currentPlayable;
        }
        // 10000 is compared against the value as passed in, and saveWatched divides the same kind
        // of value by 1000. This suggests milliseconds, so the threshold is about 10 seconds.
        if(rec!=null &&!rec.isWatched() && watchedSeconds >= 10000L){
            rec.setWatched(true);
            // Both results of the call are ignored. The local flag is already set, even if the
            // request fails.
            PrivirelApplication.getInstance().getRestAPI().setRecordingWatched(rec.getProgramId()).subscribe(() -> {}, (throwable) -> {});
        }
    }

    /**
     * Will return resume position (point where user stopped last time the program playback)
     * NOTE: Resume bookmark is stored in the userpreferences for VOD and recorded programs
     */
    public static void getResumePosition(final Playable playable, Consumer<Integer> onSuccess, Consumer<Throwable> onError, Context context){

        PrivirelDownloadManager manager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        DownloadData downloadData = manager.getDownloadData(playable);
        // Without network, a downloaded item always resumes from its locally stored position, and
        // the remote lookup is skipped.
        if(!Utility.isNetworkAvailable(context) && downloadData != null){
           Single.just(downloadData.getPlayPositionMs()).subscribe(onSuccess, onError);
           return;
        }
        try {
            // If the content matches none of these types, neither callback is ever called.
            if (isRecordingContent(playable) || isCatchupContent(playable) || isWatchableContent(playable)) {
                getWatchableResumePosition(playable.getContentId(), playable.getSourceType(), playable, onSuccess, onError);
            } else if(isOfflineContent(playable)) {
                if (downloadData != null && (downloadData.getOriginalPlayableType() == 3)) {
                    getWatchableResumePosition(downloadData.getId(), downloadData.getSourceType(), playable, onSuccess, onError);
                } else {
                    // An offline item with no download data, or with an original type other than
                    // 3, starts from 0.
                    Single.just(0).subscribe(onSuccess, onError);
                }
            } else if(isAudioBookContent(playable)) {
                getLocalAudioBookResumePosition(context.getApplicationContext(), playable, onSuccess, onError);
            }
        }catch (NumberFormatException ignore){}
    }

    private static void setLocalAudioBookBookmark(Context context, String contentId, int playPosition, int durationInSeconds) {
        AudioBookDataDatabase audioBookDB = getAudioBookmarkDb(context);
        AudioBookDao audioBookDao = audioBookDB.audioBookDao();
        AudioBookData audioBookData = new AudioBookData(contentId, playPosition);
        Completable operation;
        Consumer onError;

        // The bookmark is removed when playback is within 1000 of the duration or at 0, so the
        // book starts from the beginning next time. For example, with a duration of 5000, a
        // position of 4000 deletes the entry.
        if ((playPosition + 1000) >= durationInSeconds || playPosition == 0) {
            Utility.Log.d(TAG, "setLocalAudioBookBookmark deleting");
            operation = audioBookDao.removeAudioBookDataById(contentId).subscribeOn(Schedulers.io());
            onError = (obj) -> Utility.Log.e(TAG, "Failed to remove AudioBookData entry from database", (Throwable) obj);

        } else {
            Utility.Log.d(TAG, "setLocalAudioBookBookmark storing");
            operation = audioBookDao.updateAudioBookData(audioBookData).subscribeOn(Schedulers.io());
            onError = (obj) -> Utility.Log.e(TAG, "Failed to update AudioBookData to database", (Throwable) obj);
        }

        // Errors are logged and then turned into completion, so a failed write never reaches the
        // caller.
        operation
                .doOnError(onError)
                .onErrorComplete()
                .subscribe();

    }

    /**
     * The Room database is shared lazily. Building it again for each call would open several
     * instances of the same file.
     */
    private static AudioBookDataDatabase audioBookDataDb;
    private static AudioBookDataDatabase getAudioBookmarkDb(Context context) {
        // This check is not synchronized, so concurrent first calls could each build a database.
        if(audioBookDataDb == null) {
            audioBookDataDb = Room.databaseBuilder(context,
                    AudioBookDataDatabase.class, "AudioBookData").build();
        }
        return audioBookDataDb;
    }

    private static void getLocalAudioBookResumePosition(final Context context, final Playable content, Consumer onSuccess, Consumer onError){
        AudioBookDataDatabase audioBookDB = getAudioBookmarkDb(context);

        AudioBookDao audioBookDao = audioBookDB.audioBookDao();

        audioBookDao.getAudioBookDataForContentId(content.getContentId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(audioBookData -> {
                    int position = 0;
                    // A missing entry resumes from 0.
                    if(audioBookData != null) {
                        Utility.Log.d(TAG, "returning play position " + audioBookData.getPlayPositionMs());
                        position = audioBookData.getPlayPositionMs();
                    }
                    onSuccess.accept(position);
                }, onError);

    }

    private static void getWatchableResumePosition(String contentId, String sourceType, final Playable playable, Consumer onSuccess, Consumer onError){
        // The remote position wins unless the download's local update time is newer. A newer
        // remote position is also copied into the download data.
        PrivirelApplication.getInstance().getUserPrefsApi().getPlayPositionById(contentId, sourceType).subscribe((playPosition) -> {
            DownloadData downloadData = PrivirelApplication.getInstance().getPrivirelDownloadManager().getDownloadData(playable);
            if(downloadData != null && playPosition.getUpdated().getTime() > downloadData.getPlayPositionUpdateTime()){
                PrivirelApplication.getInstance().getPrivirelDownloadManager().updatePlayPosition(playable, playPosition.getPositionMs(), playPosition.getUpdated().getTime());
            }
            // The two update times are compared again after the local copy may have been refreshed
            // above. At that point they are equal, so the remote value is returned.
            onSuccess.accept(downloadData != null && downloadData.getPlayPositionUpdateTime() > playPosition.getUpdated().getTime() ? Integer.valueOf(downloadData.getPlayPositionMs()) : playPosition.getPositionMs());
        }, onError);
    }

    private static void setWatchableBookmark(final Playable currentPlayable, String contentId, String sourceType, int playPosition, int duration){
        // Errors are ignored. On success, the server's stored position and its update time are
        // mirrored into any matching download.
        PrivirelApplication.getInstance().getUserPrefsApi().createPlayPosition(contentId, sourceType, playPosition, duration).subscribe((playPositionRes) -> {
            PrivirelDownloadManager manager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
            DownloadData downloadData = manager.getDownloadData(currentPlayable);
            if(downloadData != null){
                manager.updatePlayPosition(currentPlayable, playPositionRes.getPositionMs(), playPositionRes.getUpdated().getTime());
            }
        }, (throwable)-> {
            // Do nothing
        });
    }

    public static List<String> getSupportedDrmSchemes() {
        List list = new ArrayList<>();
        list.add("clear");
        // "clear" is always listed first. The Widevine level depends on whether L1 playback should
        // be attempted.
        list.add(WidevineUtil.shouldAttemptWidevineL1Playback() ? "wvl1" : "wv");
        return list;
    }

    // Supported DRM-schemes in given order of preference starting from preferred
    public static List<String> getSupportedDrmSchemesForDownload() {
        List list = new ArrayList<>();
        // Only a Widevine scheme is offered for downloads, and "clear" is never offered.
        list.add(WidevineUtil.shouldDownloadWidevineL1() ? "wvl1" : "wv");
        return list;
    }

}
