/*
 * A catalogue category that serves both as a series and, through its seasons list, as each season.
 * It answers SeriesContent from its own fields, turns genre names into Genre objects and looks up
 * image URLs in its Images object. Parcelling writes every field in one fixed order, which the
 * Parcel constructor reads back.
 */
package privirel.ng.katsomo.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ng.ui.vod.VodUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.ng.data.Genre;
import privirel.ng.data.SeriesContent;

/**
 * A catalogue category, shown as a series: its seasons are sub categories, and the episodes of a
 * season are the assets of that category. A season has its season number set.
 */
public class Category implements SeriesContent, Parcelable {
	private long id;

	private String title;

	private String description;

	private Images images;

	private List<String> genres;

	private int productionYear;

	private int episodeCount;

	private Integer season;

	private List<Category> seasons;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getImageUrl(int width, int height) {
		// Returns null when there is no Images object or it has no image for the requested size;
		// how sizes are matched is up to Images.getImage.
		if (this.images != null) {
			final Image image = this.images.getImage(width, height);
			if (image != null)
				return image.getUrl();
		}
		return null;
	}

	@Override
	public String getKeyArtUrl(int width, int maxWidth) {
		// Asks for a landscape-shaped image: VodUtil derives the height from the width for the
		// Landscape orientation, then the lookup runs as in getImageUrl.
		return this.getImageUrl(width, VodUtil.getHeightFromWidth(CoverOrientation.Landscape, width));
	}

	@Override
	public boolean hasProperKeyArt() {
		// Only checks that an Images object exists, not that it holds an image of any particular
		// size.
		return this.images != null;
	}

	/**
	 * A category is opened, not played.
	 */
	@Override
	public boolean isPlayable() {
		return false;
	}

	/**
	 * The genres come with the category, so the listener is never called.
	 */
	@Override
	public List<Genre> getGenres(GenreLoadListener callback) {
		if (this.genres == null)
			return Collections.emptyList();
		// Each genre name becomes a Genre with id 0, because the category carries names only; for
		// the names Drama and Comedy the result is two Genres, both with id 0.
		final List<Genre> result = new ArrayList<Genre>(this.genres.size());
		for (final String genre : this.genres)
			result.add(new Genre(0, genre));
		return result;
	}

	@Override
	public int getEpisodeCount() {
		return episodeCount;
	}

	@Override
	public int getSeasonCount() {
		// A null seasons list counts as zero seasons, while getSeasons still returns that null.
		return seasons != null ? seasons.size() : 0;
	}

	@Override
	public Integer getSeasonNumber() {
		return season;
	}

	@Override
	public List<Category> getSeasons() {
		return seasons;
	}

	@Override
	public int getYear() {
		return productionYear;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeParcelable(this.images, flags);
		dest.writeStringList(this.genres);
		dest.writeInt(this.productionYear);
		dest.writeInt(this.episodeCount);
		// writeValue keeps a null season distinct from 0, which writeInt could not do; the reader
		// casts the value back to Integer.
		dest.writeValue(this.season);
		dest.writeTypedList(this.seasons);
	}

	public Category() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Category(Parcel in) {
		this.id = in.readLong();
		this.title = in.readString();
		this.description = in.readString();
		this.images = in.readParcelable(Images.class.getClassLoader());
		this.genres = in.createStringArrayList();
		this.productionYear = in.readInt();
		this.episodeCount = in.readInt();
		this.season = (Integer) in.readValue(Integer.class.getClassLoader());
		// Reads nested seasons recursively through the same CREATOR; a null list written by
		// writeTypedList comes back as null.
		this.seasons = in.createTypedArrayList(Category.CREATOR);
	}

	public static final Creator<Category> CREATOR = new Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel source) {
			return new Category(source);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
