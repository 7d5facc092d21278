package privirel.ng.data.tunnistus;

/**
 * User data sent with a strong identification session.
 */
public class TunnistusUserInfo {
	/**
	 * The only data sent. It holds the given address object without copying it.
	 */
	private UserAddress address;

	public TunnistusUserInfo(UserAddress address) {
		this.address = address;
	}
}
