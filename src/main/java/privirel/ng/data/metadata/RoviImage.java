/*
 * Groups the photos of one image type under a numeric type id. The photo list is parcelled as a
 * typed list, so each Photo is written by its own writeToParcel and rebuilt through Photo.CREATOR.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One Rovi image type (see the type ids in RoviImageOrder) with the photos available for it in
 * different sizes.
 */
public class RoviImage implements Parcelable {

    public static final Parcelable.Creator<RoviImage> CREATOR = new Parcelable.Creator<RoviImage>() {
        @Override
        public RoviImage createFromParcel(Parcel in) {
            return new RoviImage(in);
        }

        @Override
        public RoviImage[] newArray(int size) {
            return new RoviImage[size];
        }
    };

    private long typeId;
    private List<Photo> photos;

    public RoviImage() {
    }

    protected RoviImage(Parcel in) {
        typeId = in.readLong();
        // createTypedArrayList needs Photo.CREATOR to rebuild each element. It returns null when
        // writeTypedList was given a null list, so photos can still be null after unparcelling.
        photos = in.createTypedArrayList(Photo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public long getTypeId() {
        return typeId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(typeId);
        dest.writeTypedList(photos);
    }
}
