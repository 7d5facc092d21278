/*
 * Carries a series, its category and product ids, an action string and a VOD item between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor handle the same five values
 * in the same order, and CREATOR is what the platform calls to rebuild an instance from a parcel.
 */
package com.welvofen.privirel.ng.model;

import android.os.Parcel;
import android.os.Parcelable;

import privirel.ng.data.SeriesContent;
import privirel.ng.data.VodContent;

/*
    Stores the info we need to load particular series.
 */

public class SeriesDetailsParameters implements Parcelable {
    private SeriesContent seriesContent;
    private long svodCategoryId;
    private long svodProductId;
    private String customAction;
    private VodContent vodContent;

    public SeriesDetailsParameters(SeriesContent seriesContent, long svodCategoryId, long svodProductId,
                                   String customAction, VodContent vodContent) {
        this.seriesContent = seriesContent;
        this.svodCategoryId = svodCategoryId;
        this.svodProductId = svodProductId;
        this.customAction = customAction;
        this.vodContent = vodContent;
    }

    public SeriesContent getSeriesContent() {
        return seriesContent;
    }

    public long getSvodCategoryId() {
        return svodCategoryId;
    }

    public VodContent getVodContent() {
        return vodContent;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; swapping the two readLong
     * calls on one side only would silently swap the category and product ids.
     */
    protected SeriesDetailsParameters(Parcel in) {
        seriesContent = in.readParcelable(SeriesContent.class.getClassLoader());
        svodCategoryId = in.readLong();
        svodProductId = in.readLong();
        customAction = in.readString();
        vodContent = in.readParcelable(VodContent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(seriesContent, flags);
        dest.writeLong(svodCategoryId);
        dest.writeLong(svodProductId);
        dest.writeString(customAction);
        dest.writeParcelable(vodContent, flags);
    }

    /**
     * Required by the Parcelable contract; newArray only allocates an array of the given size
     * filled with nulls.
     */
    public static final Creator<SeriesDetailsParameters> CREATOR = new Creator<SeriesDetailsParameters>() {
        @Override
        public SeriesDetailsParameters createFromParcel(Parcel in) {
            return new SeriesDetailsParameters(in);
        }

        @Override
        public SeriesDetailsParameters[] newArray(int size) {
            return new SeriesDetailsParameters[size];
        }
    };
}
