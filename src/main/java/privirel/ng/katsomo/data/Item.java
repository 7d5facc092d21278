/*
 * Wraps either an asset or a category so that one list can show both as Content, with every
 * Content method forwarding to whichever one getContent picks. Both go into a parcel, asset first,
 * and are read back in that order.
 */
package privirel.ng.katsomo.data;

import android.os.Parcel;
import android.os.Parcelable;

import privirel.ng.data.Content;

/**
 * Entry of a curated row or of a similar-assets list. It holds either an asset or a category and
 * shows as the one it holds.
 */
public class Item implements Content {
	private Asset asset;

	private Category category;

	public Asset getAsset() {
		return asset;
	}

	/**
	 * Prefers the asset, so a category set alongside it is ignored; with neither set this returns
	 * null and each forwarding method below throws NullPointerException.
	 */
	public Content getContent() {
		return asset != null ? asset : category;
	}

	@Override
	public long getId() {
		return getContent().getId();
	}

	@Override
	public String getImageUrl(int targetWidth, int targetHeight) {
		return getContent().getImageUrl(targetWidth, targetHeight);
	}

	@Override
	public String getKeyArtUrl(int targetWidth, int targetHeight) {
		return getContent().getKeyArtUrl(targetWidth, targetHeight);
	}

	@Override
	public String getTitle() {
		return getContent().getTitle();
	}

	@Override
	public boolean hasProperKeyArt() {
		return getContent().hasProperKeyArt();
	}

	@Override
	public boolean isPlayable() {
		return getContent().isPlayable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeParcelable also records a null, so an item holding only a category keeps its null
		// asset through the parcel.
		dest.writeParcelable(this.asset, flags);
		dest.writeParcelable(this.category, flags);
	}

	public Item() {
	}

	protected Item(Parcel in) {
		// Each read uses its own type's class loader so the parcel can rebuild the class it wrote.
		this.asset = in.readParcelable(Asset.class.getClassLoader());
		this.category = in.readParcelable(Category.class.getClassLoader());
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel source) {
			return new Item(source);
		}

		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};
}
