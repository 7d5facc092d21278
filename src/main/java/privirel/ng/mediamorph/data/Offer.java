/*
 * Serializable offer data: currency symbol, id, price, a price description and rental time in
 * hours as text. No accessors are defined.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class Offer implements Serializable{
    private String currencySymbol;
    private int offerId;
    private Double price;
    private String priceValueDescription;
    private String rentalTimeHours;

}
