/*
 * Turns an age rating string and a list of content-rating tags into drawable ids and sized
 * ImageViews. Two static tables map age strings and tag names to drawables. The constructor and
 * setContentRating lower-case the tags with the app locale, so the membership tests against the
 * lower-case constants match. An exempt tag suppresses every icon, and an adult tag replaces the
 * age icon with the denied 18 icon. addAllContentIcons adds the age icon first and then the
 * content icons into the given ViewGroup.
 */
package privirel.ng.data;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class VodContentIconHelper {
	/**
	 * Keys must match the age string exactly, which is why both "S" and "s" are listed. Several
	 * ages share an icon: "0" and "3" show the S icon, "11" and "13" the 12 icon, and "15" the 16
	 * icon. An unlisted age such as "10" gets no icon.
	 */
	public static final Hashtable<String, Integer> AgeIconDrawableMap = new Hashtable<String, Integer>();
	public static final String DRUGS = "drugs";
	public static final String DRUGS_INTOXICATION = "drugs_intoxication";
	public static final String ANGUISH = "anguish";
	public static final String ANXIETY = "anxiety";
	public static final String SEX = "sex";
	public static final String SEXUAL_CONTENT = "sexual_content";
	public static final String VIOLENCE = "violence";
	public static final String VIOLENT = "violent";
	public static final String EXEMPT = "exempt";
	public static final String ADULT = "adult";
	static {
		AgeIconDrawableMap.put("S", R.drawable.icon_age_s);
		AgeIconDrawableMap.put("s", R.drawable.icon_age_s);
		AgeIconDrawableMap.put("7", R.drawable.icon_age_7);
		AgeIconDrawableMap.put("12", R.drawable.icon_age_12);
		AgeIconDrawableMap.put("16", R.drawable.icon_age_16);
		AgeIconDrawableMap.put("18", R.drawable.icon_age_18);
		AgeIconDrawableMap.put("0", R.drawable.icon_age_s);
		AgeIconDrawableMap.put("3", R.drawable.icon_age_s);
		AgeIconDrawableMap.put("11", R.drawable.icon_age_12);
		AgeIconDrawableMap.put("13", R.drawable.icon_age_12);
		AgeIconDrawableMap.put("15", R.drawable.icon_age_16);
	}
	/**
	 * Synonym tags share one drawable. Keys are lower case to match the stored tags. exempt and
	 * adult are not keys, so they never produce a content icon themselves.
	 */
	public static final Hashtable<String, Integer> ContentRatingDrawableMap = new Hashtable<String, Integer>();
	static {
		ContentRatingDrawableMap.put(DRUGS, R.drawable.icon_drugs);
		ContentRatingDrawableMap.put(DRUGS_INTOXICATION, R.drawable.icon_drugs);
		ContentRatingDrawableMap.put(ANGUISH, R.drawable.icon_anguish);
		ContentRatingDrawableMap.put(ANXIETY, R.drawable.icon_anguish);
		ContentRatingDrawableMap.put(SEX, R.drawable.icon_sex);
		ContentRatingDrawableMap.put(SEXUAL_CONTENT, R.drawable.icon_sex);
		ContentRatingDrawableMap.put(VIOLENT, R.drawable.icon_violence);
		ContentRatingDrawableMap.put(VIOLENCE, R.drawable.icon_violence);
	}
	private String ageRating;
	private List<String> contentRating;

	/**
	 * Leaves contentRating null. Until setContentRating is called, every isRated check returns
	 * false and getContentRatingIcons returns an empty list.
	 */
	public VodContentIconHelper() {

	}

	public VodContentIconHelper(String ageRating, List<String> contentRating) {
		this.ageRating = ageRating;

		// ensure lower case when comparison is made
		this.contentRating = getLowerCaseRatings(contentRating);
	}

	// size and padding are dimension resource ids; 0 selects the default dimension
	private static ImageView createImageView(Context context, int iconResourceId, int widthResId, int horizontalPaddingResId) {
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(iconResourceId);
		Resources res = context.getResources();
		// Zero stands for the default dimension, so the short overloads that pass 0 get the
		// standard icon size and padding. The width is used for both sides of the layout params.
		int width = res.getDimensionPixelSize(widthResId == 0 ? R.dimen.vod_details_content_rating_icon_size : widthResId);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		int horizontalPadding = res.getDimensionPixelSize(horizontalPaddingResId == 0 ? R.dimen.vod_details_ratings_icon_horizontal_padding : horizontalPaddingResId);
		imageView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}

	/**
	 * Never returns null. A null input gives an empty list, and null entries are dropped. After
	 * the two-argument constructor or the setter, contentRating is therefore non-null.
	 */
	private List<String> getLowerCaseRatings(List<String> contentRating) {
		ArrayList<String> lowerCaseContentRating = new ArrayList<String>();
		if (contentRating != null) {
			Locale usedLocale = PrivirelApplication.getLocale();
			for (String rating : contentRating) {
				if (rating != null) {
					lowerCaseContentRating.add(rating.toLowerCase(usedLocale));
				}
			}
		}
		return lowerCaseContentRating;
	}

	public void addAllContentIcons(Context context, ViewGroup clickableView, int iconWidth, int horizontalPadding) {
		ImageView ratingIcon = getAgeRatingIcon(context, iconWidth, horizontalPadding);
		if (ratingIcon != null) {
			clickableView.addView(ratingIcon);
		}
		ArrayList<ImageView> contentIcons = getContentRatingIcons(context, iconWidth, horizontalPadding);
		for (ImageView contentIcon : contentIcons) {
			clickableView.addView(contentIcon);
		}
	}

	public String getAgeRating() {
		return ageRating;
	}

	public ImageView getAgeRatingIcon(Context context) {
		return getAgeRatingIcon(context, 0, 0);
	}

	/**
	 * Returns null when no age icon applies, such as an exempt item, a null rating or an unlisted
	 * age. addAllContentIcons checks for this before adding.
	 */
	public ImageView getAgeRatingIcon(Context context, int iconWidth, int horizontalPadding) {
		ImageView imageView = null;
		int resourceId = getAgeRatingIconResId();
		if (resourceId != 0) {
			imageView = createImageView(context, resourceId, iconWidth, horizontalPadding);
		}
		return imageView;
	}

	/**
	 * The order matters: exempt wins over adult, and adult wins over the table. With ageRating
	 * "7", tags [adult] give icon_age_18_denied and [exempt, adult] give 0. An adult tag has no
	 * effect here while ageRating is null.
	 */
	public int getAgeRatingIconResId() {
		int drawableId = 0;
		if (!isContentExempt() && ageRating != null) {
			if (isRatedAdult()) {
				drawableId = R.drawable.icon_age_18_denied;
			} else if (AgeIconDrawableMap.containsKey(ageRating)) {
				drawableId = AgeIconDrawableMap.get(ageRating);
			}
		}
		return drawableId;
	}

	public List<String> getContentRating() {
		return contentRating;
	}

	public ArrayList<ImageView> getContentRatingIcons(Context context) {
		return getContentRatingIcons(context, 0, 0);
	}

	public ArrayList<ImageView> getContentRatingIcons(Context context, int iconWidth, int horizontalPadding) {
		ArrayList<ImageView> list = new ArrayList<ImageView>();
		if (contentRating != null && !isContentExempt()) {
			for (String rating : contentRating) {
				// Stored tags are already lower case, so the containsKey test and the get with the
				// stored string look up the same key. Tags without an entry, such as adult, are
				// skipped.
				if (ContentRatingDrawableMap.containsKey(rating.toLowerCase())) {
					list.add(createImageView(context, ContentRatingDrawableMap.get(rating), iconWidth, horizontalPadding));
				}
			}
		}
		return list;
	}

	public boolean isContentExempt() {
		// contains is an exact match, so this relies on the tags having been lower-cased when they
		// were stored. An input of "EXEMPT" still counts.
		return contentRating != null && contentRating.contains(EXEMPT);
	}

	public boolean isRatedAdult() {
		return contentRating != null && contentRating.contains(ADULT);
	}

	public boolean isRatedAnguish() {
		return contentRating != null && contentRating.contains(ANGUISH);
	}

	public boolean isRatedDrugs() {
		return contentRating != null && contentRating.contains(DRUGS);
	}

	public boolean isRatedSex() {
		return contentRating != null && contentRating.contains(SEX);
	}

	public boolean isRatedViolent() {
		return contentRating != null && contentRating.contains(VIOLENT);
	}

	public void setAgeRating(String ageRating) {
		this.ageRating = ageRating;
	}

	public void setContentRating(List<String> contentRating) {
		this.contentRating = getLowerCaseRatings(contentRating);
	}
}
