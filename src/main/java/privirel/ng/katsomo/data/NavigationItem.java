package privirel.ng.katsomo.data;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.NamedItem;

/**
 * Node of the navigation tree. It is a target itself, and its sub items, if any, are shown as
 * choices under it.
 */
public class NavigationItem extends Target implements NamedItem {
	private List<NavigationItem> subs;

	public List<NavigationItem> getSubs() {
		return subs;
	}

	@Override
	public String getName() {
		// The name is the Target title.
		return getTitle();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Target's fields come first, then the sub items. The parcel constructor reads them in the
		// same order through super(in).
		super.writeToParcel(dest, flags);
		dest.writeTypedList(this.subs);
	}

	public NavigationItem() {
	}

	protected NavigationItem(Parcel in) {
		super(in);
		// Sub items are read recursively. Null when a null list was written.
		this.subs = in.createTypedArrayList(NavigationItem.CREATOR);
	}

	public static final Creator<NavigationItem> CREATOR = new Creator<NavigationItem>() {
		@Override
		public NavigationItem createFromParcel(Parcel source) {
			return new NavigationItem(source);
		}

		@Override
		public NavigationItem[] newArray(int size) {
			return new NavigationItem[size];
		}
	};
}
