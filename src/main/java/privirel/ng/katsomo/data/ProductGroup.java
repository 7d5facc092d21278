package privirel.ng.katsomo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product group an asset belongs to. Only filled in by deserialization and carried along in
 * parcels; nothing reads it yet.
 */
public class ProductGroup implements Parcelable {
	private long id;

	private String name;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		// The parcel constructor reads the id, then the name, in this order. The name may be null.
		dest.writeString(this.name);
	}

	public ProductGroup() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	protected ProductGroup(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
	}

	public static final Creator<ProductGroup> CREATOR = new Creator<ProductGroup>() {
		@Override
		public ProductGroup createFromParcel(Parcel source) {
			return new ProductGroup(source);
		}

		@Override
		public ProductGroup[] newArray(int size) {
			return new ProductGroup[size];
		}
	};
}
