/*
 * A Parcelable pair of a permission category and a permission type, read through getters and
 * copied through Parcels in the order category, then type.
 */
package privirel.ng.data.consents;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One permission of a consent template, identified by its category and type.
 */
public class PermissionTemplate implements Parcelable {
    /**
     * Rebuilds instances for Android's Parcel mechanism by handing each Parcel to the protected
     * constructor.
     */
    public static final Creator<PermissionTemplate> CREATOR = new Creator<PermissionTemplate>() {
        @Override
        public PermissionTemplate createFromParcel(Parcel in) {
            return new PermissionTemplate(in);
        }

        @Override
        public PermissionTemplate[] newArray(int size) {
            return new PermissionTemplate[size];
        }
    };
    private String category;
    private String type;

    @SuppressWarnings("unused")
    public PermissionTemplate() {

    }

    /**
     * Reads the two strings in writeToParcel's order; a null string written there comes back as
     * null.
     */
    protected PermissionTemplate(Parcel parcel) {
        category = parcel.readString();
        type = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(type);
    }
}
