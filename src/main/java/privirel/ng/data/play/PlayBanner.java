/*
 * A Parcelable banner that pairs a description with a list of Thumbnail images. The parcel round
 * trip writes the string and then the typed list, and reads them back in that order through
 * Thumbnail.CREATOR.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Thumbnail;

public class PlayBanner implements Parcelable {
    public static final Parcelable.Creator<PlayBanner> CREATOR = new Parcelable.Creator<PlayBanner>() {
        @Override
        public PlayBanner createFromParcel(Parcel source) {
            return new PlayBanner(source);
        }

        @Override
        public PlayBanner[] newArray(int size) {
            return new PlayBanner[size];
        }
    };
    private String description;
    private List<Thumbnail> images;

    /**
     * Starts with non-null values so that the getters return an empty string and an empty list,
     * not null, before any data arrives.
     */
    public PlayBanner() {
        this.description = "";
        this.images = new ArrayList<>();
    }

    protected PlayBanner(Parcel in) {
        this.description = in.readString();
        // createTypedArrayList returns null when a null list was written, so an unparcelled banner
        // can hold a null image list even though the default constructor never does.
        this.images = in.createTypedArrayList(Thumbnail.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public List<Thumbnail> getImages() {
        return images;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeTypedList(this.images);
    }
}
