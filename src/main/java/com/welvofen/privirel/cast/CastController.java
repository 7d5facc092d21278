/*
 * Adapts a Cast session's remote media client to the app's player control and volume interfaces,
 * so that player UI can drive a receiver instead of a local player. Playback, seeking and duration
 * calls go straight to the remote client, and many local-player hooks are empty or return null or
 * zero. Track lists are rebuilt from the remote media info into audioTracks and textTracks.
 * setActiveMediaTracks uses those same cached lists to decide which ids to drop, so the language
 * getters need to run before the track setters. A pending seek target is held in tempSeekPosition
 * until the receiver answers.
 */
package com.welvofen.privirel.cast;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.welvofen.privirel.player.PlayerControlInterface;
import com.welvofen.privirel.player.PlayerEventListener;
import com.welvofen.privirel.player.PlayerListener;
import com.welvofen.privirel.player.PlayerVolumeInterface;
import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.VideoModel;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;

import privirel.model.Utility;

public class CastController implements PlayerControlInterface, PlayerVolumeInterface {

    private static final String TAG = CastController.class.getSimpleName();
    private final PlayerListener listener;
    private CastSession session;
    private RemoteMediaClient rmc;
    private boolean mediaErrorReported = false;
    /**
     * Maximum STREAM_MUSIC level of the phone, read once in the constructor. It maps the
     * receiver's 0..1 volume onto the same integer steps the local player uses.
     */
    private final int maxAudioManagerLevel;
    /**
     * Cache of text MediaTrack objects from the last getSubtitleLanguages call that found media
     * info. It is left as it was when remote status or info is missing.
     */
    private List textTracks = new ArrayList<>();
    private List audioTracks = new ArrayList<>();
    /**
     * Flag set from outside through setReadyToSeek; readyToSeek() also needs a current item and
     * the playing state.
     */
    private boolean readyToSeek = true;
    /**
     * Seek target while a seek request is outstanding, or -1 when none is pending; getPosition
     * reports it so the UI doesn't jump back to the old remote position.
     */
    private long tempSeekPosition = -1;

    public CastController(CastSession session, PlayerListener listen, Context context) {
        this.session = session;
        // The session must already have a remote media client, because every later playback call
        // uses rmc without a null check.
        rmc = session.getRemoteMediaClient();

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxAudioManagerLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        listener = listen;
    }

    @Override
    public void init(Context context, VideoModel model, ViewGroup container, PlayerListener listener, PlayerEventListener ev, boolean navigationButtonsRequired) {}

    @Override
    public void initializationComplete() {

    }

    @Override
    public void setAspectRatio(AspectRatio aspectRatio) {

    }

    @Override
    public PlayerState getPlayerState() {
        MediaStatus status = rmc.getMediaStatus();

        // No media status means nothing is loaded on the receiver, which is reported as stopped.
        if (status == null) {
            if (!mediaErrorReported) {
                mediaErrorReported = true;
            }
            return PlayerState.STOPPED;
        }

        // Buffering counts as playing, while paused and unknown map directly; any other remote
        // state, such as idle or loading, is shown as opening.
        switch (status.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return PlayerState.PLAYING;
            case MediaStatus.PLAYER_STATE_PAUSED:
                return PlayerState.PAUSED;
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                return PlayerState.STOPPED;
            default:
                return PlayerState.OPENING;
        }
    }

    @Override
    public void play() {
        rmc.play();
    }

    @Override
    public void pause() {
        rmc.pause();
    }

    @Override
    public boolean readyToSeek() {
        // All three must hold: a current queue item, the remote player in the playing state
        // (buffering fails this test), and the external flag.
        return rmc.getCurrentItem() != null && rmc.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING && readyToSeek;
    }

    public void setReadyToSeek(boolean readyToSeek) {
        this.readyToSeek = readyToSeek;
    }

    @Override
    public void midStreamContentChange() {

    }

    @Override
    public String getPlayerType() {
        return null;
    }

    @Override
    public String getAnalyticsDeviceId() {
        return null;
    }

    @Override
    public long getDuration() {
        return rmc.getStreamDuration();
    }

    @Override
    public int getBufferedSec() {
        return 0;
    }

    @Override
    public long getPosition() {
        // Example: after setPosition(300) returns and before the seek result arrives, this returns
        // 300 rather than the receiver's approximate position.
        return tempSeekPosition == -1 ? rmc.getApproximateStreamPosition() : tempSeekPosition;
    }

    @Override
    public boolean setPosition(long seconds) {
        // The callback clears the pending target whenever the receiver answers, whether the seek
        // succeeded or failed, so getPosition falls back to the live remote position.
        rmc.seek(seconds).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                tempSeekPosition = -1;
            }
        });

        // The method always reports true, because the outcome is only known later in the callback.
        tempSeekPosition = seconds;
        return true;
    }

    @Override
    public void close(Activity activity) {

    }

    @Override
    public List getVideoTracks() {
        return null;
    }

    @Override
    public List getAudioLanguages() {
        // Also refreshes the audioTracks cache, which setAudioTrack and setTracks rely on.
        return getTrackModelsForTrackType(MediaTrack.TYPE_AUDIO, audioTracks);
    }

    @Override
    public List getSubtitleLanguages() {
        return getTrackModelsForTrackType(MediaTrack.TYPE_TEXT, textTracks);
    }

    @Override
    public void setVideoTrack(TrackModel track) {

    }

    @Override
    public void setAudioTrack(TrackModel track) {
        setActiveMediaTracks(Collections.singletonList(track), audioTracks);
    }

    @Override
    public void setSubtitle(TrackModel track) {
        setActiveMediaTracks(Collections.singletonList(track), textTracks);
    }

    @Override
    public void setTracks(TrackModel subtitle, TrackModel audio) {
        // Both caches are cleared from the active set together, so one call replaces the text and
        // the audio selection at once.
        setActiveMediaTracks(Arrays.asList(subtitle, audio), ListUtils.union(textTracks, audioTracks));
    }

    @Override
    public int getStreamVolume() {
        int currentLevel = 0;
        try {
            // Scales the receiver volume (0..1) to local steps with integer math at 1/10000
            // precision. Example: with a max level of 15 and a session volume of 0.5, this gives
            // 5000 / 666 = 7.
            currentLevel = (((int) (this.session.getVolume() * 10000)) / ((int) ((1.0 / this.maxAudioManagerLevel) * 10000)));
        } catch (IllegalStateException e) {
            Utility.Log.e(TAG, "getStreamVolume: failed to set volume:", e);
        }

        return currentLevel;
    }

    @Override
    public int getStreamMaxVolume() {
        return maxAudioManagerLevel;
    }

    @Override
    public void setStreamVolume(int index, int flags) {
        try {
            // An IOException from the session is logged and swallowed, so callers get no signal
            // that the call failed.
            session.setVolume(((float) index) / flags);
        } catch (IOException e) {
            Utility.Log.e(TAG, "setStreamVolume: failed to set volume:", e);
        }
    }

    @Override
    public boolean isAffectedByAudioFocus() {
        return false;
    }

    @Override
    public void duckVolume() {

    }

    @Override
    public void restoreVolume() {

    }

    /**
     * Returns TrackModels for tracks of the given MediaTrack type. It returns null when the
     * status, the active ids, the media info or the track list is missing, or when no track of
     * that type exists. As a side effect it refills trackTypeList with the matching MediaTrack
     * objects, which setActiveMediaTracks later uses as the ids to remove.
     */
    private List getTrackModelsForTrackType(int type, List trackTypeList) {
        MediaStatus status = rmc.getMediaStatus();
        MediaInfo info = rmc.getMediaInfo();

        long[] activeTracks = status != null ? status.getActiveTrackIds() : null;
        List<MediaTrack> tracks;
        if (info != null && activeTracks != null && (tracks = info.getMediaTracks()) != null) {
            trackTypeList.clear();

            for (MediaTrack track : tracks) {
                if (track.getType() == type) {
                    trackTypeList.add(track);
                }
            }

            if (!Utility.isEmpty(trackTypeList)) {
                List<TrackModel> models = new ArrayList<>(trackTypeList.size());
                TrackModel model;

                boolean isSomeTrackActive = false;

                // Tracks with an empty language get no model but stay in trackTypeList, so they
                // are still removed from the active set when a new track is chosen. Example: text
                // ids 3 "en" and 4 "fr" with active ids [1, 4] give en (inactive, 3), fr (active,
                // 4) and an inactive no-subtitles entry.
                for (Object mediaTrack : trackTypeList) {
                     String lang = ((MediaTrack) mediaTrack).getLanguage();
                     if (!TextUtils.isEmpty(lang)) {
                         boolean isActive = ArrayUtils.contains(activeTracks, ((MediaTrack) mediaTrack).getId());
                         if (isActive) {
                             isSomeTrackActive = true;
                         }
                         model = new TrackModel(lang, isActive, ((MediaTrack) mediaTrack).getId());

                         models.add(model);
                     }
                 }

                 //no active subtitle is default track (No subtitles, tag -1)
                if (type == MediaTrack.TYPE_TEXT) {
                    // Synthetic entry with tag -1, active only when no listed text track is
                    // active. setActiveMediaTracks skips tag -1, so choosing this entry just
                    // clears the text tracks.
                    model = new TrackModel("_no_subtitles", !isSomeTrackActive, -1L);
                    models.add(model);
                }
                return models;
            }

        }

        return null;
    }

    private void setActiveMediaTracks(List models, List<MediaTrack> tracksToNullify) {
        // Nothing is sent when the session is disconnected or the receiver reports no active-track
        // list.
        if (session.isConnected()) {
            MediaStatus status = rmc.getMediaStatus();
            if (status != null && status.getActiveTrackIds() != null) {

                //remove all currently active subtitle and audio tracks
                List<Long> activeIds = new ArrayList<>(Arrays.asList(ArrayUtils.toObject(status.getActiveTrackIds())));
                for (MediaTrack track : tracksToNullify) {
                    // getId returns a long, so this boxes it and removes by value, not by index.
                    activeIds.remove(track.getId());
                }

                //add newly selected tracks to active tracks, except no-subtitle track
                for (Object model : models) {
                    // Tags are expected to be the Long ids set in getTrackModelsForTrackType.
                    // Example: active ids [1, 5] with audio cache ids 1 and 2; choosing 2 removes
                    // 1 and adds 2, and [5, 2] is sent.
                    Long tag = (Long) ((TrackModel) model).getTag();
                    if (tag != -1) {
                        activeIds.add(tag);
                    }
                }

                rmc.setActiveMediaTracks(ArrayUtils.toPrimitive(activeIds.toArray(new Long[activeIds.size()])));
            }
        }
    }

}
