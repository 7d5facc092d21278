package privirel.ng.katsomo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Link to another part of the catalogue: a path, possibly with a query string such as
 * "?sort=popularity", and the title to show for it.
 */
public class Target implements Parcelable {
	private String path;

	private String title;

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// NavigationItem writes its own data right after these two strings. Changing this order or
		// adding a field shifts the subclass's data, so the writers and readers must change
		// together.
		dest.writeString(this.path);
		dest.writeString(this.title);
	}

	public Target() {
	}

	protected Target(Parcel in) {
		this.path = in.readString();
		this.title = in.readString();
	}

	public static final Creator<Target> CREATOR = new Creator<Target>() {
		@Override
		public Target createFromParcel(Parcel source) {
			return new Target(source);
		}

		@Override
		public Target[] newArray(int size) {
			return new Target[size];
		}
	};
}
