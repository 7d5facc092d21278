/*
 * A program that extends Program with background and cover images, a content URL, a Catchup window
 * and lists of actors and directors, and serves as both a PlayItem and a Playable. Most Playable
 * answers are fixed constants, such as content type CATCHUP, stream type "catchup", and no
 * episode, season or next episode. Image URLs come from chooseImage over the background image,
 * with a fallback to the cover. The parcel holds Program's data first and then this class's
 * fields, and the Parcel constructor must read them in the order writeToParcel writes them.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.metadata.Photo;
import privirel.ng.data.metadata.RoviImage;

public class PlayProgram extends Program implements PlayItem, Playable {
    public static final Parcelable.Creator<PlayProgram> CREATOR = new Parcelable.Creator<PlayProgram>() {
        @Override
        public PlayProgram createFromParcel(Parcel source) {
            return new PlayProgram(source);
        }

        @Override
        public PlayProgram[] newArray(int size) {
            return new PlayProgram[size];
        }
    };
    private RoviImage backgroundImage;
    private RoviImage coverImage;
    /**
     * The only field with a setter, so it can change after construction; it is carried through the
     * parcel with the rest.
     */
    private String contentUrl;
    private String title;
    private Catchup catchup;
    private List<PlayPerson> actors;
    private List<PlayPerson> directors;

    public PlayProgram() {
    }

    /**
     * Reads Program's part through super first, then this class's fields in writeToParcel's order.
     */
    protected PlayProgram(Parcel in) {
        super(in);
        this.backgroundImage = in.readParcelable(RoviImage.class.getClassLoader());
        this.coverImage = in.readParcelable(RoviImage.class.getClassLoader());
        this.contentUrl = in.readString();
        this.title = in.readString();
        this.catchup = in.readParcelable(Catchup.class.getClassLoader());
        // readList fills an existing list, so fresh lists are created first; an unparcelled
        // program therefore never holds null actor or director lists, even when null was written.
        this.actors = new ArrayList<>();
        in.readList(this.actors, PlayPerson.class.getClassLoader());
        this.directors = new ArrayList<>();
        in.readList(this.directors, PlayPerson.class.getClassLoader());
    }

    /**
     * Returns the URL of the narrowest photo wider than wantedWidth if one exists, and otherwise
     * the widest photo. For a wanted width of 500 and widths 300, 800, 600 in that order: 300 is
     * taken first; 800 replaces it because 300 is not wider than 500; then 600 replaces 800 as a
     * narrower photo that is still above 500, so the result is 600. An empty photo list gives
     * null.
     */
    private static String chooseImage(RoviImage source, int wantedWidth) {
        String result = null;

        int bestMatchWidth = 0;
        for (Photo photo : source.getPhotos()) {
            if (result == null) {
                // always make a choice
                result = photo.getUrl();
                bestMatchWidth = photo.getWidth();
            }

            // The comparisons are strict, so a photo exactly as wide as wanted can still be
            // replaced by a later, wider photo, and of two equal widths the earlier photo is kept.
            if (result == null ||
                    // if current choice is wider than wanted, prefer a narrower photo that is still wider than wanted
                    (bestMatchWidth > wantedWidth && photo.getWidth() > wantedWidth && photo.getWidth() < bestMatchWidth) ||
                    // a wider photo replaces the current choice while that choice is not wider than wanted
                    (bestMatchWidth <= wantedWidth && bestMatchWidth < photo.getWidth())) {
                result = photo.getUrl();
                bestMatchWidth = photo.getWidth();
            }
        }

        return result;
    }

    @Override
    public boolean canBePlayed() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<PlayPerson> getActors() {
        // Returns an immutable empty list instead of null when the field was never set.
        return actors == null ? Collections.emptyList() : actors;
    }

    @Override
    public RoviImage getBackgroundImage() {
        return backgroundImage;
    }

    public Catchup getCatchup() {
        return catchup;
    }

    @Override
    public String getContentDescription() {
        return getDescription();
    }

    @Override
    public String getContentId() {
        // The numeric program id as text; the analytics content id reuses it.
        return String.valueOf(getProgramId());
    }

    @Override
    public String getContentName() {
        return getName();
    }

    @Override
    public Playable.ContentType getContentType() {
        return Playable.ContentType.CATCHUP;
    }

    @Override
    public String getContentUrl() {
        return contentUrl;
    }

    @Override
    public RoviImage getCoverImage() {
        return coverImage;
    }

    public List<PlayPerson> getDirectors() {
        return directors == null ? Collections.emptyList() : directors;
    }

    @Override
    public int getDurationInSeconds() {
        // Divides getDuration by 1000 with truncation, so 5,400,999 becomes 5400.
        return (int) (getDuration() / 1000L);
    }

    @Override
    public Integer getEpisodeNumber() {
        return null;
    }

    @Override
    public String getImageUrl(int width, int height) {
        // The background image is preferred and the cover is used only when the background is
        // null; height is ignored, and only width steers the choice.
        RoviImage applicable = backgroundImage != null ? backgroundImage : coverImage;
        return applicable == null ? null : chooseImage(applicable, width);
    }

    @Override
    public String getPinProtectedImageUrl(int width, int height) {
        return null;
    }

    @Override
    public long getPlayItemId() {
        return getProgramId();
    }

    @Override
    public String getPlayerAnalyticsContentId() {
        return getContentId();
    }

    @Override
    public String getPlayerAnalyticsContentName() {
        // The result has the form name (formatted start time).
        return getName() + " (" + DateFormatter.formatPlayerAnalyticsTime(getStartTime()) + ")";
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsStreamType() {
        return "catchup";
    }

    @Override
    public String getPlayerAnalyticsSubPropertyId() {
        // Looks the channel up through the application-wide channel manager, so the application
        // instance must exist. The result is null when no channel is found, and otherwise
        // name(channelId) with no space before the parenthesis.
        Channel channelData = PrivirelApplication.getInstance().getChannelManager().getChannelData(getChannelId(), null);
        return channelData != null ? (channelData.getName() + "(" + channelData.getChannelId() + ")") : null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantId() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantName() {
        return null;
    }

    @Override
    public Integer getSeasonNumber() {
        return null;
    }

    @Override
    public String getSourceType() {
        return "privirel-program";
    }

    @Override
    public Long getSvodCategoryId() {
        return null;
    }

    /**
     * Ignores the value, so getSvodCategoryId keeps returning null.
     */
    @Override
    public void setSvodCategoryId(Long svodCategoryId) {

    }

    @Override
    public String getTitle() {
        // Derived from getName through Utility.stripName; the parcelled title field plays no part
        // in this result.
        return Utility.stripName(getName());
    }

    @Override
    public boolean hasNextEpisode() {
        return false;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Program's fields come first, to match super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.backgroundImage, flags);
        dest.writeParcelable(this.coverImage, flags);
        dest.writeString(this.contentUrl);
        dest.writeString(this.title);
        dest.writeParcelable(this.catchup, flags);
        dest.writeList(this.actors);
        dest.writeList(this.directors);
    }
}
