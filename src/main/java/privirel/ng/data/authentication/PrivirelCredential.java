/*
 * A Parcelable pair of an account id and a username, with getters only. Its only constructor takes
 * a Parcel and reads the fields in the order writeToParcel writes them.
 */
package privirel.ng.data.authentication;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Privirel account that an Elisa ID or mobile ID login may continue with.
 */
public class PrivirelCredential implements Parcelable {
    private String id;
    private String username;

    /**
     * Reads id before username, as writeToParcel writes them; a null written for either comes back
     * as null.
     */
    protected PrivirelCredential(Parcel in) {
        id = in.readString();
        username = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
    }

    /**
     * CREATOR is the static field Android uses to rebuild instances; newArray only allocates an
     * empty array of the requested size.
     */
    public static final Creator<PrivirelCredential> CREATOR = new Creator<PrivirelCredential>() {
        @Override
        public PrivirelCredential createFromParcel(Parcel in) {
            return new PrivirelCredential(in);
        }

        @Override
        public PrivirelCredential[] newArray(int size) {
            return new PrivirelCredential[size];
        }
    };
}
