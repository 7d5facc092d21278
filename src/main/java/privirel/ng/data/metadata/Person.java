/*
 * A Parcelable holder of a single name string. It has no getter, so within this class the name is
 * only written to and read back from Parcels.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Actor or director of a recording or program.
 */
public class Person implements Parcelable {

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    private String name;

    public Person() {
    }

    /**
     * Reads back the single string that writeToParcel writes.
     */
    protected Person(Parcel in) {
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
