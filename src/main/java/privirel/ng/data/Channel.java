/*
 * Models a TV channel that can be passed between Android components as a Parcelable and identified
 * through Identifiable by its id. Its state is a name, logos, a media type and flags for
 * recording, scrambling, hiding and live TV access; the copy constructor, the Parcel constructor
 * and writeToParcel each handle the same set of fields. getLogoURL picks the logo closest to a
 * requested size and aspect ratio, and the static getListIndex finds a channel's position in a
 * list by id.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.model.Identifiable;

import java.util.List;

/**
 * Equality is decided by id alone, and hashCode is derived from the id, so hash-based collections
 * treat equal channels as one key.
 */
public class Channel implements Parcelable, Identifiable {

    /**
     * Used by Android to rebuild channels from a Parcel through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {

        @Override
        public Channel createFromParcel(Parcel in)
        {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size)
        {
            return new Channel[size];
        }
    };

    public enum MediaType {
        sd, hd
    }
    private boolean hiddenByUser;
    private int id;
    private ChannelLogo[] logos;
    /**
     * Tri-state: null means there is no live TV information, which hasLiveTv checks, while
     * hasLiveTvAccess reads the boolean value.
     */
    private Boolean liveTvAccess;
    private String name;

    private boolean recordable;

    private boolean recordableForAuthorized;
    private boolean scrambled;
    private MediaType mediaType;

    /**
     * recordableForAuthorized is copied by the copy constructor and written to the parcel, so it
     * survives both.
     */
    public Channel() {
        hiddenByUser = false;
    }

    public Channel(Channel channel) {
        id = channel.id;
        name = channel.name;
        recordable = channel.recordable;
        scrambled = channel.scrambled;
        mediaType = channel.mediaType;
        // Copies the array reference, so the copy and the original share one logo array.
        logos = channel.logos;
        hiddenByUser = channel.hiddenByUser;
        liveTvAccess = channel.liveTvAccess;
        recordableForAuthorized = channel.recordableForAuthorized;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other, or every later field is misread.
     */
    protected Channel(Parcel in) {
        hiddenByUser = false;
        id = in.readInt();
        name = in.readString();
        recordable = in.readByte() != 0;
        scrambled = in.readByte() != 0;
        int tmpMediaType = in.readInt();
        // -1 encodes a null media type; any other value is an ordinal, so reordering the MediaType
        // constants changes how parcels decode.
        mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        logos = in.createTypedArray(ChannelLogo.CREATOR);
        hiddenByUser = in.readByte() != 0;
        // readValue pairs with writeValue and keeps a null value, which a byte flag could not.
        liveTvAccess = (Boolean) in.readValue(Boolean.class.getClassLoader());
        recordableForAuthorized = in.readByte() != 0;
    }

    /**
     * Linear scan returning the first index whose channel id matches, or -1 for a null list or no
     * match.
     */
    public static int getListIndex(int channelId, List<Channel> channelList) {
        int index = -1;
        int numberOfChannels;
        if (channelList != null) {
            numberOfChannels = channelList.size();
            for (int i = 0; i < numberOfChannels; i++) {
                if (channelList.get(i)
                        .getChannelId() == channelId) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Exact class check, so a subclass instance never equals a Channel, even with the same id.
        if (other == null || other.getClass() != Channel.class) {
            return false;
        }
        Channel otherChannel = (Channel) other;
        return (id == otherChannel.id);
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getChannelId() {
        return id;
    }

    /**
     * String form of the numeric id, e.g. 42 becomes "42".
     */
    @Override public String getId()
    {
        return Integer.toString(id);
    }

    public int getListIndex(List<Channel> channelList) {
        return getListIndex(this.id, channelList);
    }

    /**
     * Scores each logo by its absolute pixel-count difference plus its aspect-ratio mismatch
     * weighted by the requested pixel count, adding a tenth of the requested pixels when the logo
     * has fewer pixels than asked. The lowest score wins, and ties keep the earlier logo. For
     * 100x50 (5000 pixels), a 200x100 logo scores 15000, an 80x40 logo 1800 + 500 = 2300 and a
     * 100x100 logo 5000 + 5000 = 10000, so 80x40 is chosen. Returns null when there are no logos.
     */
    public String getLogoURL(int width, int height) {
        String url = null;
        if (logos != null && logos.length > 0) {
            ChannelLogo bestMatch = null;
            // The float casts avoid integer division, which would truncate a 4:3 ratio to 1.
            double desiredAspectRatio = (float) width / (float) height;
            int desiredPixels = width * height;
            double bestScore = Double.MAX_VALUE;
            double penaltyForBeingBiggerThanDesired = desiredPixels / 10f;

            for (ChannelLogo potential : logos) {
                int actualWidth = potential.getWidth();
                int actualHeight = potential.getHeight();
                int actualPixels = actualWidth * actualHeight;
                int difference = desiredPixels - actualPixels;

                double aspectRatioMismatch = Math.abs((float) actualWidth
                        / (float) actualHeight
                        - desiredAspectRatio);
                double score = Math.abs(difference) + aspectRatioMismatch * desiredPixels;
                // difference is positive when the logo is smaller than requested.
                if (difference > 0) {
                    score += penaltyForBeingBiggerThanDesired;
                }
                if (score < bestScore) {
                    bestScore = score;
                    bestMatch = potential;
                }
            }
            url = bestMatch != null ? bestMatch.getUrl() : null;
        }
        return url;
    }

    public ChannelLogo[] getLogos() {
        return logos;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getName() {
        return name;
    }

    /**
     * True whenever live TV information is present, even when access is false.
     */
    public boolean hasLiveTv() {
        return (liveTvAccess != null);
    }

    public boolean hasLiveTvAccess() {
        return ((liveTvAccess != null) ? liveTvAccess.booleanValue() : false);
    }

    public boolean isHiddenByUser() {
        return hiddenByUser;
    }

    public boolean isRecordable() {
        return recordable;
    }

    public boolean isRecordableForAuthorized() {
        return recordableForAuthorized;
    }

    public boolean isScrambled() {
        return scrambled;
    }

    public void setChannelId(int id) {
        this.id = id;
    }

    public void setHiddenByUser(boolean hiddenByUser) {
        this.hiddenByUser = hiddenByUser;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecordable(boolean recordable) {
        this.recordable = recordable;
    }

    public void setRecordableForAuthorized(boolean recordableForAuthorized) {
        this.recordableForAuthorized = recordableForAuthorized;
    }

    public void setScrambled(boolean scrambled) {
        this.scrambled = scrambled;
    }

    @Override
    public String toString() {
        return "Channel[id=" + id + ",name=" + name + ",recordable=" + recordable + ",scrambled="
                + scrambled + ",mediaType=" + mediaType + ",hiddenByUser=" + hiddenByUser
                + ",liveTvAccess=" + liveTvAccess + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (recordable ? 1 : 0));
        dest.writeByte((byte) (scrambled ? 1 : 0));
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        dest.writeTypedArray(logos, flags);
        dest.writeByte((byte) (hiddenByUser ? 1 : 0));
        dest.writeValue(liveTvAccess);
        dest.writeByte((byte) (recordableForAuthorized ? 1 : 0));
    }
}
