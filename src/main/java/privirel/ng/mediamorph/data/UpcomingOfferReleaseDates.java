/*
 * Holds upcoming release dates per offer type; here only the TVOD date, kept as unparsed text.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpcomingOfferReleaseDates
	implements Serializable
{

	/**
	 * Gson maps the JSON key "TVOD" to this field.
	 */
	@SerializedName(value = "TVOD")
	private String tvodReleaseDate;

	public String getTvodReleaseDate() {

		return tvodReleaseDate;
	}

	public void setTvodReleaseDate( String tvodReleaseDate ) {

		this.tvodReleaseDate = tvodReleaseDate;
	}
}
