/*
 * Describes one image size by its URL, width and height, and copies it through Parcels. Setters
 * let code fill in or adjust a Thumbnail after creating it with the no-argument constructor.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One size of an image: its URL and pixel dimensions.
 */
public class Thumbnail implements Parcelable {

    public static final Creator<Thumbnail> CREATOR = new Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel in) {
            return new Thumbnail(in);
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };

    private String url;
    private int width;
    private int height;

    public Thumbnail() {
    }

    /**
     * Reads url, width and height in writeToParcel's order. Width and height are plain ints with
     * no range check, so a zero or negative size passes through unchanged.
     */
    protected Thumbnail(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
