package privirel.ng.katsomo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subtitle track of an asset: its language and where it is loaded from. Only filled in by
 * deserialization and carried along in parcels; nothing reads it yet.
 */
public class Subtitle implements Parcelable {
	private String language;

	private String url;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel constructor reads the language, then the url, in this order. Either may be
		// null.
		dest.writeString(this.language);
		dest.writeString(this.url);
	}

	public Subtitle() {
	}

	protected Subtitle(Parcel in) {
		// Reads the fields in the order writeToParcel writes them.
		this.language = in.readString();
		this.url = in.readString();
	}

	public static final Creator<Subtitle> CREATOR = new Creator<Subtitle>() {
		@Override
		public Subtitle createFromParcel(Parcel source) {
			return new Subtitle(source);
		}

		@Override
		public Subtitle[] newArray(int size) {
			return new Subtitle[size];
		}
	};
}
