package privirel.ng.katsomo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A genre of an asset with the catalogue path listing that genre. Only filled in by
 * deserialization and carried along in parcels; nothing reads it yet.
 */
public class GenrePath implements Parcelable {
	private String title;

	private String path;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel constructor reads title, then path, in this same order. Either may be null.
		dest.writeString(this.title);
		dest.writeString(this.path);
	}

	public GenrePath() {
	}

	protected GenrePath(Parcel in) {
		this.title = in.readString();
		this.path = in.readString();
	}

	public static final Creator<GenrePath> CREATOR = new Creator<GenrePath>() {
		@Override
		public GenrePath createFromParcel(Parcel source) {
			return new GenrePath(source);
		}

		@Override
		public GenrePath[] newArray(int size) {
			return new GenrePath[size];
		}
	};
}
