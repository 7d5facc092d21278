/*
 * Parcelable holder for a partner request: partner type, partner string, return URL and whether
 * user login is required. newInstance sets the first three, and the login flag has its own setter.
 * The Parcel constructor must read the fields in the same order that writeToParcel writes them:
 * return URL, partner string, type ordinal, then the login flag.
 */
package com.welvofen.privirel.ng.ui.partner;

import android.os.Parcel;
import android.os.Parcelable;

import privirel.model.Utility;

public class PartnerData implements Parcelable {

    /**
     * Android uses this to rebuild instances, for example from Intent extras.
     */
    public static final Parcelable.Creator<PartnerData> CREATOR = new Parcelable.Creator<PartnerData>() {
        @Override
        public PartnerData createFromParcel(Parcel source) {
            return new PartnerData(source);
        }

        @Override
        public PartnerData[] newArray(int size) {
            return new PartnerData[size];
        }
    };


    private PartnerType partnerType;
    private String returnUrl;
    private String partnerString;
    private boolean userLoginRequired;

    public PartnerData() {
    }

    protected PartnerData(Parcel in) {
        this.returnUrl = in.readString();
        this.partnerString = in.readString();
        int tmpPartnerType = in.readInt();
        // -1 stands for a null type, and any other value is an ordinal into PartnerType.values().
        this.partnerType = tmpPartnerType == -1 ? null : PartnerType.values()[tmpPartnerType];
        this.userLoginRequired = Utility.readBoolean(in);
    }

    private static PartnerType detectPartnerType(String partnerString) {
        return PartnerType.Unknown;
    }

    public static PartnerData newInstance(String partnerString, String returnUrl) {
        PartnerData instance = new PartnerData();
        instance.partnerType = detectPartnerType(partnerString);
        instance.partnerString = partnerString;
        instance.returnUrl = returnUrl;

        return instance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PartnerType getPartnerType() {
        return partnerType;
    }

    public PartnerUiData getUiData() {
        PartnerUiDataFactory.createUiData(getPartnerType());
        return null;
    }

    public boolean isUserLoginRequired() {
        return userLoginRequired;
    }

    public void setUserLoginRequired(boolean userLoginRequired) {
        this.userLoginRequired = userLoginRequired;
    }

    @Override
    public String toString() {
        // Example output: "Unknown, partner string: abc, return url: null".
        return String.format("%s, partner string: %s, return url: %s", partnerType, partnerString, returnUrl);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.returnUrl);
        dest.writeString(this.partnerString);
        // Writing the ordinal ties parcels to the current order of the PartnerType constants.
        dest.writeInt(this.partnerType == null ? -1 : this.partnerType.ordinal());
        Utility.writeBoolean(this.userLoginRequired, dest);
    }
}
