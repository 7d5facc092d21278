/*
 * A Parcelable validity window, given as from and to dates for a program id, whose dates map from
 * the JSON keys validFromUTC and validToUTC. The parcel carries the program id and then both dates
 * as epoch milliseconds, with -1 standing for a null date. The Parcel constructor reads these in
 * the same order.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Catchup implements Parcelable {
    public static final Parcelable.Creator<Catchup> CREATOR = new Parcelable.Creator<Catchup>() {
        @Override
        public Catchup createFromParcel(Parcel source) {
            return new Catchup(source);
        }

        @Override
        public Catchup[] newArray(int size) {
            return new Catchup[size];
        }
    };
    private long programId;
    @SerializedName("validFromUTC")
    private Date validFrom;
    @SerializedName("validToUTC")
    private Date validTo;

    public Catchup() {
    }

    protected Catchup(Parcel in) {
        this.programId = in.readLong();
        long tmpValidFrom = in.readLong();
        // Because -1 is the null marker, a date exactly one millisecond before the epoch would
        // also read back as null.
        this.validFrom = tmpValidFrom == -1 ? null : new Date(tmpValidFrom);
        long tmpValidTo = in.readLong();
        this.validTo = tmpValidTo == -1 ? null : new Date(tmpValidTo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getProgramId() {
        return programId;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match the Parcel constructor exactly; reordering either side makes
        // later values read from the wrong slots.
        dest.writeLong(this.programId);
        dest.writeLong(this.validFrom != null ? this.validFrom.getTime() : -1L);
        dest.writeLong(this.validTo != null ? this.validTo.getTime() : -1L);
    }
}
