package privirel.ng.data.tunnistus;

/**
 * Immutable postal address entered by the user.
 */
public class UserAddress {
	private String street;
	private String zip;
	private String city;

	/**
	 * There are no setters, so the values are fixed here, nulls included.
	 */
	public UserAddress(String street, String zip, String city) {
		this.street = street;
		this.zip = zip;
		this.city = city;
	}
}
