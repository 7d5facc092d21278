/*
 * A Parcelable pair of an id and a display name that also fulfils NamedItem through getName. It
 * can be built empty, from an id and a name, or from a Parcel written by writeToParcel.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Program genre: an id and a display name.
 */
public class Genre implements Parcelable, NamedItem {

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    private long id;
    private String name;

    public Genre() {
    }

    public Genre(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads the long id before the name string, as writeToParcel writes them; swapping the two
     * would misread the stream.
     */
    protected Genre(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }
}
