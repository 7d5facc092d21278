package privirel.ng.mediamorph.data;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A data structure that is used to deserialize the payment providers response JSON
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class Providers
{
	// The JSON key is "idpLinks"; the field name does not match it.
	@SerializedName("idpLinks") private List<BankData> banks;
	// Lifetime of the response in seconds, counted from when the object is created.
	private int expiresIn;

	// Uses monotonic uptime in seconds, so changes to the wall clock do not affect expiry.
	private final long createdAt = SystemClock.elapsedRealtime() / 1000;

	public List<BankData> getBanks()
	{
		return banks;
	}


	// For example, created at 1000 s with expiresIn 300 expires at 1300 s. An expiresIn of 0 or a
	// missing value makes it expired at once.
	public boolean hasExpired() { return (SystemClock.elapsedRealtime() / 1000) >= (createdAt + expiresIn);}

}
