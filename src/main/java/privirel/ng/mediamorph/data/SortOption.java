/*
 * A sort choice offered to the user: a sort key, a display title, a direction, and flags for
 * whether it is active or the default.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("all")
public class SortOption
	implements Serializable
{
	/**
	 * These hold the two direction strings; nothing in this class checks that direction contains
	 * one of them.
	 */
	public static final String ASCENDING = "ASC";
	public static final String DESCENDING = "DESC";

	private boolean active;
	private boolean defaultOption;
	private String sort;
	private String title;
	/**
	 * Gson fills this field from the JSON key "dir", not from "direction".
	 */
	@SerializedName("dir")
	private String direction;

	public String getDirection() {

		return direction;
	}

	public String getSort() {

		return sort;
	}

	public String getTitle() {

		return title;
	}

	public boolean isActive() {

		return active;
	}

	public boolean isDefaultOption() {

		return defaultOption;
	}

}
