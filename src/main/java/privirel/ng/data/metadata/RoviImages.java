/*
 * Mutable Parcelable holding two optional RoviImage values, one portrait and one landscape. Both
 * are written with writeParcelable and read back with readParcelable in the same order, portrait
 * first. A round trip therefore restores each image to its own slot.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

public class RoviImages implements Parcelable {

    public static final Parcelable.Creator<RoviImages> CREATOR = new Parcelable.Creator<RoviImages>() {
        @Override
        public RoviImages createFromParcel(Parcel in) {
            return new RoviImages(in);
        }

        @Override
        public RoviImages[] newArray(int size) {
            return new RoviImages[size];
        }
    };
    private RoviImage portraitImage;
    private RoviImage landscapeImage;

    public RoviImages() {
    }

    protected RoviImages(Parcel in) {
        // Passing RoviImage's class loader lets readParcelable find the concrete class. An image
        // written as null comes back as null.
        this.portraitImage = in.readParcelable(RoviImage.class.getClassLoader());
        this.landscapeImage = in.readParcelable(RoviImage.class.getClassLoader());
    }

    public RoviImage getLandscapeImage() {
        return landscapeImage;
    }

    public RoviImage getPortraitImage() {
        return portraitImage;
    }

    public void setLandscapeImage(RoviImage landscapeImage) {
        this.landscapeImage = landscapeImage;
    }

    public void setPortraitImage(RoviImage portraitImage) {
        this.portraitImage = portraitImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the class name with the data, and readParcelable uses it to
        // choose the creator.
        dest.writeParcelable(this.portraitImage, flags);
        dest.writeParcelable(this.landscapeImage, flags);
    }
}
