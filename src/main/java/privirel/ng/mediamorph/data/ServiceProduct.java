/*
 * Abstract base class for a purchasable service product. Subclasses supply the name, texts, price,
 * ids, cart request and state flags. Several concrete checks are built on getEntertainmentService:
 * each one compares that string with the string form of a RestAPI.ProductServiceId constant to
 * sort the product into a service family. getRequiresNetpvrService returns false unless a subclass
 * overrides it.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;

import java.io.Serializable;

import privirel.ng.restapi.RestAPI;

@SuppressWarnings("all")
public abstract class ServiceProduct
	implements Serializable
{

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getTerms();

	/**
	 * Unlike getPriceValue, this takes a Context, so the returned text can depend on the context
	 * passed in.
	 */
	public abstract String getPrice(Context context);

	public abstract Double getPriceValue();

	public abstract String getTypeString();

	public abstract String getRelatedWatchableId();

	public abstract String getEntertainmentService();

	public abstract Integer getCrmProductId();

	public abstract Integer getCrmCampaignId();

	public abstract CartCreationRequest getCartCreationRequest();

	public abstract boolean isSubscriptionProduct();

	public abstract boolean isIncomplete();

	public boolean getRequiresNetpvrService() {

		return false;
	}

	public boolean isRuutu() {

		// The comparison starts from the constant, so a null entertainment service returns false
		// instead of throwing.
		return RestAPI.ProductServiceId.RUUTUPLUS.toString().equals(getEntertainmentService());
	}

	public boolean isViaplay() {

		// Either of the two Viaplay ids matches; getEntertainmentService is called once for each
		// comparison.
		return RestAPI.ProductServiceId.Viaplaytm.toString().equals(getEntertainmentService()) || RestAPI.ProductServiceId.Viaplaygold.toString().equals(getEntertainmentService());
	}

	public boolean isHbo() {

		return RestAPI.ProductServiceId.HBO.toString().equals(getEntertainmentService());
	}
}
