/*
 * Parcelable consent template holding a uid, a bundle type, permission templates both grouped and
 * ungrouped, and four display texts. Instances come from the no-arg constructor, which has no
 * setters to go with it, or from a Parcel through CREATOR. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, or a round trip will shift values into the
 * wrong fields.
 */
package privirel.ng.data.consents;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ConsentTemplate implements Parcelable {
    /**
     * These are the expected values of type. getType returns the raw string, so callers compare it
     * against these constants.
     */
    public static final String CONSENT_TEMPLATE_TYPE_MANDATORY = "mandatoryBundle";
    public static final String CONSENT_TEMPLATE_TYPE_OPTIONAL = "optionalBundle";
    public static final Creator<ConsentTemplate> CREATOR = new Creator<ConsentTemplate>() {
        @Override
        public ConsentTemplate createFromParcel(Parcel in) {
            return new ConsentTemplate(in);
        }

        @Override
        public ConsentTemplate[] newArray(int size) {
            return new ConsentTemplate[size];
        }
    };
    private String type;
    private String uid;
    private List<PermissionTemplateGroup> permissionGroups;
    private List<PermissionTemplate> permissions;
    private String header;
    private String footer;
    private String heading;
    private String label;

    @SuppressWarnings("unused")
    public ConsentTemplate() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: uid, type, groups,
     * permissions, then the four texts. This is not the declaration order, and adding a field
     * means changing both methods.
     */
    protected ConsentTemplate(Parcel parcel) {
        uid = parcel.readString();
        type = parcel.readString();
        // createTypedArrayList rebuilds each element with that class's CREATOR. A list written as
        // null by writeTypedList comes back as null, not empty.
        permissionGroups = parcel.createTypedArrayList(PermissionTemplateGroup.CREATOR);
        permissions = parcel.createTypedArrayList(PermissionTemplate.CREATOR);
        header = parcel.readString();
        footer = parcel.readString();
        heading = parcel.readString();
        label = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public String getHeading() {
        return heading;
    }

    public String getLabel() {
        return label;
    }

    public List<PermissionTemplateGroup> getPermissionGroups() {
        return permissionGroups;
    }

    public List<PermissionTemplate> getPermissions() {
        return permissions;
    }

    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(type);
        dest.writeTypedList(permissionGroups);
        dest.writeTypedList(permissions);
        dest.writeString(header);
        dest.writeString(footer);
        dest.writeString(heading);
        dest.writeString(label);
    }
}
