/*
 * Adapts a connected Cast session to the app's player control and volume interfaces, so the player
 * UI can drive a receiver device the way it drives a local player. Playback, seek and track calls
 * go to the session's RemoteMediaClient, and state, position and track lists are read back from
 * its MediaStatus and MediaInfo. The track getters refill the audioTracks and textTracks caches,
 * and the track setters use those caches to decide which active ids to drop, so a getter for a
 * type should run before its setter. Volume is translated between the receiver's 0..1 scale and
 * the local music stream's step range.
 */
package com.welvofen.privirel.ng.cast;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.SystemProperties;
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

public class CastController implements
        PlayerControlInterface,
        PlayerVolumeInterface {
    private static final String TAG = CastController.class.getSimpleName();
    /**
     * Number of steps of the local music stream, read once in the constructor; getStreamVolume
     * scales the receiver volume onto 0..this value and getStreamMaxVolume reports it.
     */
    private final int maxAudioManagerLevel;
    private CastSession session;
    private RemoteMediaClient rmc;
    /**
     * Makes the missing-MediaStatus analytics event go out at most once per controller instance.
     */
    private boolean mediaErrorReported = false;

    /**
     * Filled by getSubtitleLanguages and getAudioLanguages with the receiver's tracks of each
     * type; setActiveMediaTracks removes these ids before adding a new selection, so while a list
     * is empty no earlier selection of that type is removed.
     */
    private List<MediaTrack> textTracks = new ArrayList<>();
    private List<MediaTrack> audioTracks = new ArrayList<>();

    /**
     * Caller-controlled gate, combined with the remote player state in readyToSeek(); it starts as
     * true.
     */
    private boolean readyToSeek = true;
    /**
     * Position of a seek still waiting for its result, or -1 when none is pending.
     */
    private long tempSeekPosition = -1;

    public CastController(CastSession session, PlayerListener listener, Context context) {
        this.session = session;
        // The client is taken once here, so the controller stays bound to this session's client
        // for its whole life.
        rmc = this.session.getRemoteMediaClient();
        final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read from the local device's AudioManager, not from the receiver.
        maxAudioManagerLevel = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void init(Context context, VideoModel video, ViewGroup viewContainer, PlayerListener listener, PlayerEventListener eventListener, boolean isMidRollAd) {
        // do nothing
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
    public void close() {
        // do nothing
    }

    @Override
    public String getPlayerType() {
        return null;
    }

    @Override
    public PlayerState getPlayerState() {
        // MediaStatus can be null, if Chromecast device is malfunctioning and not providing any data.
        // The first occurrence is reported to analytics.
        @Nullable final MediaStatus mediaStatus = rmc.getMediaStatus();
        if (mediaStatus == null) {
            if (!mediaErrorReported) {
                Analytics.event("Error", "Cast media error")
                        .label(SystemProperties.getDeviceInformation())
                        .send();
                mediaErrorReported = true;
            }
            return PlayerState.STOPPED;
        }
        // Buffering is reported as PLAYING; idle and any other state value not listed reach the
        // default and map to OPENING.
        switch (mediaStatus.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                // no break by intention
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return PlayerState.PLAYING;
            case MediaStatus.PLAYER_STATE_PAUSED:
                return PlayerState.PAUSED;
            // An unknown state is treated like a missing status and reported as STOPPED.
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                return PlayerState.STOPPED;
            default:
                return PlayerState.OPENING;
        }
    }

    @Override
    public long getDuration() {
        return rmc.getStreamDuration();
    }

    /*
     * The getApproximateStreamPosition doesn't return real value right after seeking, so catching the immediate result
     * of the mediaChannelResult and returning the seek value if available.
     */
    @Override
    public long getPosition() {
        return tempSeekPosition == -1 ? rmc.getApproximateStreamPosition() : tempSeekPosition;
    }

    @Override
    public void setPosition(long position) {
        // The callback clears the pending position once the receiver answers the seek, whatever
        // the result status, and getPosition then goes back to the approximate stream position.
        rmc.seek(position).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                tempSeekPosition = -1;
            }
        });
        // Set after the request is issued; until the result arrives, setPosition(90000) makes
        // getPosition return 90000 even if the approximate position still shows the old value.
        tempSeekPosition = position;
    }

    @Override
    public void duckVolume() {
        // do nothing
    }

    @Override
    public void restoreVolume() {
        // do nothing
    }

    @Override
    public boolean isAffectedByAudioFocus() {
        return false;
    }

    @Override
    public List<TrackModel> getVideoTracks() {
        // video tracks not supported
        return null;
    }

    @Override
    public List<TrackModel> getAudioLanguages() {
        // Also refreshes audioTracks, which setAudioTrack and setTracks need to know which ids to
        // remove.
        return getTrackModelsForTrackType(MediaTrack.TYPE_AUDIO, audioTracks);
    }

    @Override
    public List<TrackModel> getSubtitleLanguages() {
        return getTrackModelsForTrackType(MediaTrack.TYPE_TEXT, textTracks);
    }

    @Override
    public int getBufferedSec() {
        // getting buffered info not supported
        return 0;
    }

    @Override
    public void setSubtitle(TrackModel subtitle) {
        // The subtitle's tag must hold a Long track id, or -1 for the no-subtitles entry, as built
        // by getSubtitleLanguages.
        setActiveMediaTracks(Collections.singletonList(subtitle), textTracks);
    }

    @Override
    public void setAspectRatio(AspectRatio aspectRatio) {
        // aspect ratio changes not supported
    }

    @Override
    public void setAudioTrack(TrackModel audioTrack) {
        setActiveMediaTracks(Collections.singletonList(audioTrack), audioTracks);
    }

    @Override
    public void setVideoTrack(TrackModel videoTrack) {
        // video tracks not supported
    }

    @Override
    public void setTracks(TrackModel audioTrack, TrackModel subtitleTrack) {
        // Both cached lists are removed from the active set and then the chosen audio and subtitle
        // ids are added, so a single setActiveMediaTracks request changes both.
        setActiveMediaTracks(Arrays.asList(audioTrack, subtitleTrack), ListUtils.union(textTracks, audioTracks));
    }

    @Override
    public String getAnalyticsDeviceId() {
        return null;
    }

    public void setReadyToSeek(boolean readyToSeek) {
        this.readyToSeek = readyToSeek;
    }

    /**
     * Rebuilds the receiver's active track id set: ids of all tracks in trackTypesToRemove are
     * dropped, each selection's Long tag is added, and the result replaces the active tracks.
     * Example: with active ids [1, 5] and audio tracks 1 and 2, selecting audio tag 2 gives [5]
     * and then [5, 2]. Nothing is sent when the session is disconnected or no status or active ids
     * are available.
     */
    private void setActiveMediaTracks(List<TrackModel> tracksToSelect, List<MediaTrack> trackTypesToRemove) {
        if (!session.isConnected()) {
            return;
        }
        final MediaStatus mediaStatus = rmc.getMediaStatus();
        if (mediaStatus != null && mediaStatus.getActiveTrackIds() != null) {
            List<Long> tracksList = new ArrayList<>(Arrays.asList(ArrayUtils.toObject(mediaStatus.getActiveTrackIds())));
            // remove existing tracks by type from active tracks
            for (MediaTrack mediaTrack : trackTypesToRemove) {
                // Boxed as Long so that List.remove(Object) removes the matching id value rather
                // than resolving to remove(int index).
                final Long id = mediaTrack.getId();
                tracksList.remove(id);
            }
            for (TrackModel track : tracksToSelect) {
                // Tags are created as Long in getTrackModelsForTrackType; a tag of any other type
                // fails this cast.
                final long id = (Long) track.getTag();
                // don't add "no subtitles" line to active tracks when it's selected
                if (id != -1) {
                    tracksList.add(id);
                }
            }

            // re-add changes to the active track list
            rmc.setActiveMediaTracks(ArrayUtils.toPrimitive(tracksList.toArray(new Long[tracksList.size()])));
        }
    }

    /**
     * Returns null when media info, status, active ids or tracks of this type are missing.
     * Otherwise it returns one TrackModel for each track of the type that has a non-empty
     * language, marked selected when its id is active.
     */
    private List<TrackModel> getTrackModelsForTrackType(int type, List<MediaTrack> retrievedTracks) {
        final MediaStatus mediaStatus = rmc.getMediaStatus();
        final MediaInfo mediaInfo = rmc.getMediaInfo();
        final long[] activeTrackIds = mediaStatus != null ? mediaStatus.getActiveTrackIds() : null;

        if (mediaInfo == null || activeTrackIds == null) {
            return null;
        }

        final List<MediaTrack> allTracks = mediaInfo.getMediaTracks();
        if (allTracks == null) {
            return null;
        }

        // The shared cache is cleared and refilled with every track of the type, including tracks
        // without a language, so setActiveMediaTracks still removes those ids.
        retrievedTracks.clear();
        boolean found = false;
        // fill the track arrays from cast API with values
        for (MediaTrack track : allTracks) {
            if (track.getType() == type) {
                retrievedTracks.add(track);
            }
        }

        if (Utility.isEmpty(retrievedTracks)) {
            return null;
        }

        // collect the language names into TrackModel objects
        final List<TrackModel> tracks = new ArrayList<>(retrievedTracks.size());
        for (final MediaTrack track : retrievedTracks) {
            final String lang = track.getLanguage();
            if (!TextUtils.isEmpty(lang)) {
                // check if this track is active and should be selected
                final boolean selected = ArrayUtils.contains(activeTrackIds, track.getId());
                if (selected) {
                    found = true;
                }
                // use track's id as the TrackModel tag, will be used in setActiveMediaTracks() for re-setting the selection
                tracks.add(new TrackModel(lang, selected, Long.valueOf(track.getId())));
            }
        }

        // The extra entry is selected only when no listed subtitle track is active. For example,
        // with text tracks 3 and 4 and active ids [1] it is selected, and its -1 tag is skipped on
        // selection, which leaves no text track active.
        if (type == MediaTrack.TYPE_TEXT) {
            // add option to disable subtitle
            tracks.add(new TrackModel("_no_subtitles", !found, Long.valueOf(-1L)));
        }
        return tracks;
    }

    @Override
    public void setStreamVolume(int targetVolume, int maxVolume) {
        try {
            // Maps the caller's step scale onto the receiver's 0..1 range, so 5 of 10 becomes 0.5;
            // a failed request is only logged.
            session.setVolume((float) targetVolume / maxVolume);
        } catch (IOException e) {
            Utility.Log.e(TAG, "setStreamVolume: failed to set volume:", e);
        }
    }

    // For chromecast 0...1 range is converted to maxAudioManagerLevel values
    @Override
    public int getStreamVolume() {
        try {
            // chromecast vol are in 0-1
            int chromecastVolume = (int) (session.getVolume() * 10000);
            // normalization factor to convert chromecast vol (0-1) into audioManager vol (eg. 0..7)
            final int normalizationFactor = (int) ((1.0 / maxAudioManagerLevel) * 10000);
            // Both values are integers: with 15 local steps the factor is 666, so receiver volume
            // 0.5 gives 5000 / 666 = 7 and 1.0 gives 10000 / 666 = 15.
            final int normalizedVolume = chromecastVolume / normalizationFactor;
            return normalizedVolume;
        } catch(IllegalStateException ise) {
            Utility.Log.e(TAG, "getStreamVolume: failed to set volume:", ise);
            return 0;
        }
    }

    @Override
    public int getStreamMaxVolume() {
        return maxAudioManagerLevel;
    }

    @Override
    public void initializationComplete() {
        // do nothing
    }

    @Override
    public void midStreamContentChange() {
        // do nothing
    }

    @Override
    public boolean readyToSeek() {
        // Seeking is allowed only while an item is loaded, the receiver is actually playing
        // (buffering or paused do not count) and setReadyToSeek has not switched the flag off.
        return rmc.getCurrentItem() != null && rmc.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING && readyToSeek;
    }
}
