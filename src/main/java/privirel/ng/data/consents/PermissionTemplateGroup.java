/*
 * Parcelable group of permission templates with a title and description, so a group can travel
 * inside a Parcel along with ConsentTemplate. The no-arg constructor leaves every field null.
 * CREATOR rebuilds instances through the protected Parcel constructor, which mirrors
 * writeToParcel.
 */
package privirel.ng.data.consents;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PermissionTemplateGroup implements Parcelable {
    public static final Creator<PermissionTemplateGroup> CREATOR = new Creator<PermissionTemplateGroup>() {
        @Override
        public PermissionTemplateGroup createFromParcel(Parcel in) {
            return new PermissionTemplateGroup(in);
        }

        @Override
        public PermissionTemplateGroup[] newArray(int size) {
            return new PermissionTemplateGroup[size];
        }
    };
    private String title;
    private String description;
    private List<PermissionTemplate> permissionTemplates;

    @SuppressWarnings("unused")
    public PermissionTemplateGroup() {

    }

    /**
     * Reads title, description and then the template list, matching the order in writeToParcel.
     * Any change to the fields must be made in both places.
     */
    protected PermissionTemplateGroup(Parcel parcel) {
        title = parcel.readString();
        description = parcel.readString();
        // Each element is rebuilt through PermissionTemplate.CREATOR, so PermissionTemplate must
        // stay Parcelable. A list written as null comes back as null.
        permissionTemplates = parcel.createTypedArrayList(PermissionTemplate.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public List<PermissionTemplate> getPermissionTemplates() {
        return permissionTemplates;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeTypedList(permissionTemplates);
    }
}
