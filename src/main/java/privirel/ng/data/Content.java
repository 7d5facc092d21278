/*
 * Defines what a parcelable content item offers: a numeric id, a title, image and key-art URLs
 * sized to a target, playability, and a callback for when genres have loaded.
 */
package privirel.ng.data;

import android.os.Parcelable;

public interface Content extends Parcelable {

	public interface GenreLoadListener
	{
		public void onGenresLoaded();
	}

	public long getId();

	public String getImageUrl(int targetWidth, int targetHeight);

	public String getKeyArtUrl(int targetWidth, int targetHeight);

	public String getTitle();

	/**
	 * Returns true if getKeyArtUrl() will provide a proper image.
	 */
	public boolean hasProperKeyArt();

	public boolean isPlayable();
}
