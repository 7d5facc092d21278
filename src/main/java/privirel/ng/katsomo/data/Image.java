/*
 * Holds one rendition of an image, a URL and its pixel width, and carries both through Android
 * parcels by way of writeToParcel, the Parcel constructor and CREATOR.
 */
package privirel.ng.katsomo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One size of an image.
 */
public class Image implements Parcelable {
	private String url;

	private int width;

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.url);
		dest.writeInt(this.width);
	}

	public Image() {
	}

	/**
	 * Reads in the order writeToParcel writes, url then width; reordering one side alone would
	 * misread both values.
	 */
	protected Image(Parcel in) {
		this.url = in.readString();
		this.width = in.readInt();
	}

	public static final Creator<Image> CREATOR = new Creator<Image>() {
		@Override
		public Image createFromParcel(Parcel source) {
			return new Image(source);
		}

		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
