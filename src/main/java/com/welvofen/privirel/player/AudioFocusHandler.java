/*
 * Requests and abandons audio focus on the music stream and forwards each focus change the system
 * reports. Changes are posted to the default EventBus as an AudioFocusChangedEvent. The same
 * handler instance is the listener for both request and abandon, so releaseFocus only releases
 * focus taken by this instance's requestFocus.
 */
package com.welvofen.privirel.player;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility.Log;

public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

    private final static String TAG = AudioFocusHandler.class.getSimpleName();

    private AudioManager audioManager;

    public AudioFocusHandler(@NonNull Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Event passed to EventBus
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.v(TAG, "onAudioFocusChange: %d", focusChange);
        // Posting goes to every subscriber of AudioFocusChangedEvent on the default bus. The raw
        // code is passed on unchanged, for example AUDIOFOCUS_LOSS_TRANSIENT.
        EventBus.getDefault().post(new AudioFocusChangedEvent(focusChange));
    }

    public boolean releaseFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestFocus() {
        int result = audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // A refused request is logged with the system's result code. The caller still learns of it
        // through the false return value.
        if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "requestFocus failed: %d", result);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
