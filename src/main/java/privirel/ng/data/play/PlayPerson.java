/*
 * A Parcelable holder of a person's first and last name, with getters only. CREATOR rebuilds it
 * from a Parcel through the protected constructor, which reads the two names in the order
 * writeToParcel writes them.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Actor or director of a catch-up program.
 */
public class PlayPerson implements Parcelable {

    public static final Parcelable.Creator<PlayPerson> CREATOR = new Parcelable.Creator<PlayPerson>() {
        @Override
        public PlayPerson createFromParcel(Parcel source) {
            return new PlayPerson(source);
        }

        @Override
        public PlayPerson[] newArray(int size) {
            return new PlayPerson[size];
        }
    };

    private String firstName;
    private String lastName;

    public PlayPerson() {
    }

    /**
     * Either name may be null; writeString and readString carry null through unchanged, so a
     * missing last name stays null rather than becoming an empty string.
     */
    protected PlayPerson(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
    }
}
