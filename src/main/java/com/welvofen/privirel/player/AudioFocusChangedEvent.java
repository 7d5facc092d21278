/*
 * Carries the focus change code reported by AudioManager as an EventBus event.
 */
package com.welvofen.privirel.player;

public class AudioFocusChangedEvent {
    public final int audioFocusState;

    public AudioFocusChangedEvent(int _audioFocusState) {
        this.audioFocusState = _audioFocusState;
    }
}
