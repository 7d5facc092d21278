/*
 * Holds one channel logo's URL and pixel size and passes it between Android components as a
 * Parcelable. The Parcel constructor reads the three fields back in the order writeToParcel writes
 * them: url, then width, then height.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One logo image of a channel with its pixel size.
 */
public class ChannelLogo implements Parcelable {

    public static final Creator<ChannelLogo> CREATOR = new Creator<ChannelLogo>() {
        @Override
        public ChannelLogo createFromParcel(Parcel in) {
            return new ChannelLogo(in);
        }

        @Override
        public ChannelLogo[] newArray(int size) {
            return new ChannelLogo[size];
        }
    };

    private String url;
    private int width;
    private int height;

    public ChannelLogo() {
    }

    /**
     * Must read in writeToParcel's order, because a Parcel is a positional stream with no field
     * names.
     */
    protected ChannelLogo(Parcel in) {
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
