/*
 * Immutable Parcelable image reference holding a type, an aspect ratio, a url and a placeholder
 * flag. It also has a helper that maps a pixel width to the nearest of three named size labels.
 * The Parcel constructor and writeToParcel share the order type, aspectRatio, url, with the
 * boolean carried as one byte.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import java.util.Arrays;
import java.util.List;

public class EpgMetadataImage implements Parcelable {
    /**
     * Raw Pair list of reference widths and their size labels. getClosestImageSizeForWidth casts
     * first to int and second to String, so new entries must keep those types.
     */
    public static final List<Pair> IMAGE_WIDTHS = Arrays.asList(
            Pair.create(140, "small"),
            Pair.create(320, "medium"),
            Pair.create(600, "xLarge")
    );
    public final static Creator<EpgMetadataImage> CREATOR = new Creator<EpgMetadataImage>() {
        public EpgMetadataImage createFromParcel(Parcel in) {
            return new EpgMetadataImage(in);
        }

        public EpgMetadataImage[] newArray(int size) {
            return new EpgMetadataImage[size];
        }
    };
    public final String url;
    public final String aspectRatio;
    public final String type;
    public final boolean placeholder;

    private EpgMetadataImage(Parcel in) {
        this.type = in.readString();
        this.aspectRatio = in.readString();
        this.url = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        this.placeholder = in.readByte() != 0;
    }

    public EpgMetadataImage(String type, String aspectRatio, String url, boolean placeholder) {
        this.type = type;
        this.aspectRatio = aspectRatio;
        this.url = url;
        this.placeholder = placeholder;
    }

    public static String getClosestImageSizeForWidth(int width) {
        String imageSize = null;
        int closestRange = 0;
        for (Pair pair: IMAGE_WIDTHS) {
            int comparedRange = Math.abs(((int) pair.first)-width);

            // The imageSize null check lets the first entry win whatever the starting 0 range is.
            // After that, the strict comparison keeps the earlier entry on ties. For example,
            // width 400 gives distances 260, 80 and 200, so the result is medium, while 230 is 90
            // from both 140 and 320 and gives small.
            if (imageSize == null || comparedRange < closestRange) {
                imageSize = (String) pair.second;
                closestRange = comparedRange;
            }
        }
        return imageSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(aspectRatio);
        dest.writeString(url);
        dest.writeByte(placeholder ? (byte) 1 : 0);
    }
}
