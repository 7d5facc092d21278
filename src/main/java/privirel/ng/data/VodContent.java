/*
 * Contract for an on-demand item. It covers age and content ratings, genres, categories, season
 * and episode numbers, a validity window, favorite and purchase state, and an Android share Intent
 * built from a context and a filename.
 */
package privirel.ng.data;

import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.List;

public interface VodContent extends Content {

	String getAgeLimit();

	List<? extends NamedItem> getCategories();

	List<String> getContentRating();

	String getDescription();

	int getDurationInSeconds();

	int getEpisode();

	List<Genre> getGenres();

	int getLength();

	int getSeason();

	Intent getShareIntent(Context context, String filename);

	Float getStarRating();

	Date getValidFrom();

	Date getValidTo();

	int getYear();

	boolean isFavorite();

	boolean isPremiumContent();

	boolean isPurchased();

	boolean isShareSupported();

	void setPurchased(boolean isPurchased);
	
	void setValidTo(Date validTo);
}
