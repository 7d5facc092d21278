package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A discount coupon of the user. price is the discounted price once the coupon has been tried in
 * a cart, and null before that. Two coupons are equal when their ids are equal.
 */
public class Coupon implements Parcelable, Serializable {

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    private long id;
    private int offerPercent;
    private Double price;
    private String type;
    private Date validTo;

    public Coupon() {
    }

    /**
     * Reads in the order writeToParcel writes; -1 in the date slot stands for null.
     */
    protected Coupon(Parcel in) {
        id = in.readLong();
        offerPercent = in.readInt();
        // readValue pairs with writeValue, which writes a type tag, so a null price comes back as
        // null.
        price = (Double) in.readValue(Double.class.getClassLoader());
        type = in.readString();
        long tmpValidTo = in.readLong();
        // A zero time is a real date; only -1 stands for null.
        validTo = tmpValidTo == -1 ? null : new Date(tmpValidTo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only id is compared, so a priced and an unpriced copy of one coupon are equal.
        return id == ((Coupon) o).id;
    }

    public long getId() {
        return id;
    }

    public int getOfferPercent() {
        return offerPercent;
    }

    public Double getPrice() {
        return price;
    }

    public String getType() {
        return type;
    }

    public Date getValidTo() {
        return validTo;
    }

    @Override
    public int hashCode() {
        // Uses id alone to match equals. Changing id while the coupon sits in a hash collection
        // breaks lookups there; setPrice does not.
        return Long.hashCode(id);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "Coupon{id=" + id + ", type=" + type + ", offerPercent=" + offerPercent
                + ", price=" + price + ", validTo=" + validTo + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(offerPercent);
        dest.writeValue(price);
        dest.writeString(type);
        // -1 marks a null date, the same convention as Utility.writeDate.
        dest.writeLong(validTo != null ? validTo.getTime() : -1L);
    }
}
