/*
 * A Parcelable record of an image URL and its width, with no height; RoviImage keeps a list of
 * these, one for each available size.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One size of a Rovi image.
 */
public class Photo implements Parcelable {

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    private String url;
    private int width;

    public Photo() {
    }

    /**
     * Reads url before width, as writeToParcel writes them; the Parcel carries no height.
     */
    protected Photo(Parcel in) {
        url = in.readString();
        width = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
    }
}
