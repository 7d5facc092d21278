package privirel.ng.mediamorph.data;

import java.io.Serializable;

// Info about an audio track in a playback material
public class AudioTrack implements Serializable {
    /**
     * Not exposed by a getter, so it is only carried along with the object.
     */
    private String channelPosition; // Channel position information of the audio track (if available)
    private String channels; // Amount of audio channels in the audio track
    private String language; // Audio track language code

    /**
     * Channel count as a string, exactly as the response sends it.
     */
    public String getChannels() {
        return channels;
    }

    public String getLanguage() {
        return language;
    }
}
