/*
 * Logo with a content type, a name and a HAL link, which can travel as a Parcelable or as a
 * Serializable. writeToParcel and the Parcel constructor must use the same field order: content
 * type, then name, then the link written as a serializable.
 */
package privirel.ng.mediamorph.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import privirel.ng.hal.Link;

public class Logo implements Parcelable, Serializable {

    private String contentType;
    private String name;
    private Link link;

    public Logo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side alone shifts
     * every later field and breaks the cast to Link.
     */
    protected Logo(Parcel in) {
        contentType = in.readString();
        name = in.readString();
        link = (Link) in.readSerializable();
    }

    public int describeContents() {
        return 0;
    }

    public String getContentType() {
        return contentType;
    }

    public Link getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contentType);
        dest.writeString(name);
        dest.writeSerializable(link);
    }

    /**
     * Parcelable factory that rebuilds each logo through the protected Parcel constructor and
     * allocates typed arrays.
     */
    public static final Creator<Logo> CREATOR = new Creator<Logo>() {
        public Logo createFromParcel(Parcel in) {
            return new Logo(in);
        }

        public Logo[] newArray(int size) {
            return new Logo[size];
        }
    };
}
