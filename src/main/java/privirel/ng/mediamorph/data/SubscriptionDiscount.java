/*
 * A discounted price together with an end time that arrives as text. getEndTime parses that text
 * into a Date on first use and keeps the result in endDate for later calls.
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import privirel.model.Utility;

public class SubscriptionDiscount
	implements Serializable
{

	private Long discountedPrice;
	private String endTime;
	/**
	 * Holds the parsed endTime; it is also written when the object is serialized.
	 */
	private Date endDate;

	public Long getDiscountedPrice() {

		return discountedPrice;
	}

	public Date getEndTime() {

		// With no end time text, the result is null and the cached Date is never consulted.
		if ( endTime == null ) {
			return null;
		}

		if ( endDate != null ) {
			return endDate;
		}

		// The pattern has no time zone, so the text is read in the formatter's default zone;
		// SimpleDateFormat.parse also ignores any trailing text after the seconds.
		final DateFormat f = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", PrivirelApplication.getLocale() );

		try {
			endDate = f.parse( endTime );
		} catch ( ParseException e ) {
			// On failure endDate stays null, so each later call parses and logs again and returns
			// null.
			Utility.Log.e( "SubscriptionDiscount", "Could not parse date", e );
		}

		return endDate;
	}
}
