/*
 * Describes a titled stripe of videos and what it needs: a content resource, a detail-view
 * resource, display settings and the user-state kinds it depends on. The nested enums give the
 * values those lists and fields can hold. Hyphenated JSON names map to Java constants through
 * @SerializedName.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

/**
 * A block titled stripe of videos.
 */
@HalResource
public class WatchableStripeBlock extends Block implements Serializable{
	private String title;
	private String contentOrigin;
	private List<Configuration> configurations;
	private IconType iconType;
	/**
	 * Read through getContent as AsyncResource<Content>; no setter exists in this class.
	 */
	private ContentAsyncResource content;
	/**
	 * Resource for the view definition used for details, exposed as AsyncResource<ViewDefinition>.
	 */
	private ViewDefinitionAsyncResource detailView;
	private String uiContext;
	/**
	 * Which kinds of user state the stripe depends on; null when none were set.
	 */
	private List<Observable> observables;
	private ItemBlockStyle itemBlockStyle;

	public enum Observable {
		@SerializedName("CONTINUE-WATCHING") CONTINUE_WATCHING,
		PURCHASES,
		FAVORITE,
		@SerializedName("PLAY-POSITION") PLAY_POSITION,
	}

	/**
	 * Holds the stripe's options; the only value is read from the JSON name DIRECT-PLAY.
	 */
	public enum Configuration {
		@SerializedName("DIRECT-PLAY") DIRECT_PLAY
	}

	public enum IconType {
		NEW,
		LATEST,
		RECOMMENDED,
		GENERAL_RECOMMENDATIONS,
		MOST_WATCHED,
		COMING_SOON,
		FAVORITE,
		CONTINUE_WATCHING,
		USER_PURCHASES,
		FILMS,
		SERIES,
		CAMPAIGN
	}

	public List<Configuration> getConfigurations() {
		return configurations;
	}

	public AsyncResource<Content> getContent() {
		return content;
	}

	public String getContentOrigin() {
		return contentOrigin;
	}

	public AsyncResource<ViewDefinition> getDetailView() {
		return detailView;
	}

	private static final String TAG = "WatchableStripeBlock";

	public IconType getIconType() {
		return iconType;
	}

	public ItemBlockStyle getItemBlockStyle() {
		return itemBlockStyle;
	}

	public List<Observable> getObservables() {
		return observables;
	}

	public String getTitle() {
		return title;
	}

	public String getUiContext() {
		return uiContext;
	}
}
