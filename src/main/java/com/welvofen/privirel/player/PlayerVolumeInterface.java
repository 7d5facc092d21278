package com.welvofen.privirel.player;

/**
 * Interface to control Player volume.
 */
public interface PlayerVolumeInterface {
    int getStreamVolume();
    int getStreamMaxVolume();
    /**
     * delta is passed along with the target index. Its meaning is left to the implementation.
     */
    void setStreamVolume(int newIndex, int delta);
}
