/*
 * Records one watched item: the playable, where playback stopped, a cached duration and when it
 * was watched. Equality uses content type and content id, and isUnfinished compares the stop
 * position with the effective duration minus a tail allowance.
 */
package com.welvofen.privirel.ng.model;

import android.text.TextUtils;

import com.welvofen.privirel.player.PlayerUtility;

import privirel.ng.data.Playable;

public class WatchedPlayable implements Identifiable {
    private Playable playable;
    private int stopPosition;
    private int playableDuration;
    private long timestamp;

    /**
     * Stamps the creation time; stop position and cached duration start at 0.
     */
    public static WatchedPlayable from(Playable recording) {
        WatchedPlayable entry = new WatchedPlayable();
        entry.playable = recording;
        entry.timestamp = System.currentTimeMillis();
        return entry;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        WatchedPlayable other = (WatchedPlayable) obj;

        // Coupled with hashCode
        return (playable.getContentType() == other.playable.getContentType() && TextUtils.equals(playable.getContentId(), other.playable.getContentId()));
    }

    @Override
    public String getId() {
        return playable.getContentId();
    }

    public Playable getPlayable() {
        return playable;
    }

    public int getPlayableDuration() {
        // The cached duration is used only when positive and the content is not an ongoing
        // recording; otherwise the playable's own duration is read each time.
        if (playableDuration > 0 && !PlayerUtility.isOngoingRecordingContent(playable)) {
            return playableDuration;
        }
        return playable.getDurationInSeconds();
    }

    public int getStopPosition() {
        return stopPosition;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        // Coupled with equals
        return playable.hashCode();
    }

    /**
     * Example: with a duration of 3600 s and a non-recording range of 30, stop 3569 is unfinished
     * and 3570 is finished; for a recording the cut-off is 3270.
     */
    public boolean isUnfinished() {
        // Considered finished if not watched such it is 30 sec from the end or 5,5 min for recording.
        final int checkRange = PlayerUtility.isRecordingContent(playable) ? 330 : 30;
        return stopPosition < getPlayableDuration() - checkRange;
    }

    public void setStopPosition(int stopPosition) {
        this.stopPosition = stopPosition;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
