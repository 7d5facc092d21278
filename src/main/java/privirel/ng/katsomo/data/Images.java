/*
 * Holds an asset's portrait and landscape image lists and picks the single image that best fits a
 * requested size. getImage first chooses a list from the shape of the request, then scans that
 * list for the closest width; height matters only for the list choice. Both lists are parcelled in
 * order, portrait then landscape.
 */
package privirel.ng.katsomo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;

public class Images implements Parcelable {
	private List<Image> portrait;
    
    private List<Image> landscape;

	public List<Image> getPortrait() {
		return portrait;
	}

	public void setPortrait(List<Image> portrait) {
		this.portrait = portrait;
	}

	public List<Image> getLandscape() {
		return landscape;
	}

	public void setLandscape(List<Image> landscape) {
		this.landscape = landscape;
	}
	
	public Image getImage(int width, int height) {
		// A square request counts as portrait, because only a width strictly greater than the
		// height selects landscape.
		final boolean isLandScape = width > height;
		List<Image> images = null;
		// Prefer the list matching the requested orientation, fall back to the other one
		if (isLandScape) {
			images = !Utility.isEmpty(this.landscape) ? this.landscape : this.portrait;
		} else {
			images = !Utility.isEmpty(this.portrait) ? this.portrait : this.landscape;
		}
		if (!Utility.isEmpty(images)) {
			// Keeps the first image with the smallest width difference, so ties go to the earlier
			// one. Example: widths 320, 640 and 1280 against a request of 700 give differences
			// 380, 60 and 580, so 640 wins.
			int smallestWidthDiff = Integer.MAX_VALUE;
			Image result = null;
			for (final Image image : images) {
				if (result == null) {
					result = image;
					smallestWidthDiff = Math.abs(image.getWidth() - width);
				} else {
					final int widthDiff = Math.abs(image.getWidth() - width);
					if (widthDiff < smallestWidthDiff) {
						smallestWidthDiff = widthDiff;
						result = image;
					}
				}
			}
			return result;
		}
		// Reached when Utility.isEmpty reports both lists empty.
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.portrait);
		dest.writeList(this.landscape);
	}

	public Images() {
	}

	/**
	 * Reads in the writer's order, and both lists come back as non-null ArrayLists.
	 */
	protected Images(Parcel in) {
		this.portrait = new ArrayList<Image>();
		in.readList(this.portrait, Image.class.getClassLoader());
		this.landscape = new ArrayList<Image>();
		in.readList(this.landscape, Image.class.getClassLoader());
	}

	public static final Creator<Images> CREATOR = new Creator<Images>() {
		@Override
		public Images createFromParcel(Parcel source) {
			return new Images(source);
		}

		@Override
		public Images[] newArray(int size) {
			return new Images[size];
		}
	};
}
