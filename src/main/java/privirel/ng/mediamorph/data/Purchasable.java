/*
 * Models an offer of type TVOD, EST or SVOD for a watchable. It is filled by deserialization or,
 * for SVOD, by the constructor that merges CRM product data with one payment option. The
 * ServiceProduct overrides expose CRM texts, a formatted price and a cart request. That request's
 * shape depends on the type: SVOD sends product and campaign ids, other types the offer id. equals
 * and hashCode cover every instance field except watchableId.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;

import com.welvofen.privirel.R;

import java.util.Locale;
import java.util.Objects;

import privirel.model.Utility;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

/**
 * Represents a Purchasable CRM offer for Watchable
 */
@HalResource
public class Purchasable extends ServiceProduct
{

    /**
     * getPrice appends the per-month suffix only when crmPaymentType equals this value.
     */
    private static final String MONTHLY_PAYMENT = "MONTHLY";
    
    public enum Type
    {
        TVOD, EST, SVOD
    }

    private int rentalTimeHours;
    private Type type;
    private Quality quality;

	private String entertainmentService;
    private Link subscriptionDetails;
    private String offerId;
    private Double priceEurWithVat;
    private String actionTitle;
    private String watchableId;

    private String actionSubTitle;
    private String priceString;


    // CRM content
    private String crmName;
    private String crmTerms;
    private String crmDescription;
    private Integer crmProductId;
    private String crmPaymentDescription;
    private Integer crmCampaignId;
    private String crmPaymentType;

    // If updated, make sure to update
    // - this.equals
    // - this.hashCode
    // - getPrice

    private Link createCartEndpoint;
    /**
     * Overwritten on each getCartCreationRequest call. Because equals and hashCode include it,
     * calling that method can change equality and the hash.
     */
    private CartCreationRequest cartCreationRequest;

    public Purchasable() { }

    public Purchasable(String entertainmentService) {
        this.entertainmentService = entertainmentService;
    }

    /**
     * Sets only the service and product id. Type stays null, so isIncomplete returns true.
     */
    public Purchasable(String entertainmentService, Integer productId) {
        this.entertainmentService = entertainmentService;
        this.crmProductId = productId;
    }

    /**
     * Names, ids and description come from crmCfModel. Cart link, payment type and description,
     * terms and price come from the chosen option. The service comes from crmModel.
     */
    public Purchasable(CFCrmProduct crmCfModel, CrmProduct crmModel, CrmProduct.PaymentOption option) {
        this.actionTitle = crmCfModel.getActionTitle();
        this.crmCampaignId = crmCfModel.getCrmCampaignId();
        this.crmProductId = crmCfModel.getCrmProductId();
        this.crmDescription = crmCfModel.getDescription();
        this.crmName = crmCfModel.getName();


        this.type = Type.SVOD;

        this.createCartEndpoint = new Link();
        // Only the href is set, which is the one part getCartCreationRequest reads.
        createCartEndpoint.setHref(option.getCreateCartLink());

        this.crmPaymentType = option.getPaymentType();
        this.crmPaymentDescription = option.getPaymentDescription();
        this.crmTerms = option.getTerms();
        // The option price is cut to an int, then divided by 100.0 for floating-point division:
        // 995 becomes 9.95, and 995.7 first loses its fraction.
        this.priceEurWithVat = option.getPrice().intValue()/100.0;
        this.entertainmentService = crmModel.getEntertainmentService();
    }

    /**
     * The exact-class check keeps subclass instances unequal to a Purchasable. Enum fields are
     * compared with ==.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Purchasable that = (Purchasable) o;
        return rentalTimeHours == that.rentalTimeHours &&
                type == that.type &&
                quality == that.quality &&
                Objects.equals(entertainmentService, that.entertainmentService) &&
                Objects.equals(subscriptionDetails, that.subscriptionDetails) &&
                Objects.equals(offerId, that.offerId) &&
                Objects.equals(priceEurWithVat, that.priceEurWithVat) &&
                Objects.equals(actionTitle, that.actionTitle) &&
                Objects.equals(actionSubTitle, that.actionSubTitle) &&
                Objects.equals(priceString, that.priceString) &&
                Objects.equals(crmName, that.crmName) &&
                Objects.equals(crmTerms, that.crmTerms) &&
                Objects.equals(crmDescription, that.crmDescription) &&
                Objects.equals(crmProductId, that.crmProductId) &&
                Objects.equals(crmPaymentDescription, that.crmPaymentDescription) &&
                Objects.equals(crmCampaignId, that.crmCampaignId) &&
                Objects.equals(crmPaymentType, that.crmPaymentType) &&
                Objects.equals(cartCreationRequest, that.cartCreationRequest) &&
                Objects.equals(createCartEndpoint, that.createCartEndpoint);
    }

    /**
     * Must hash the same fields equals compares so equal objects share a hash; watchableId is left
     * out of both.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(rentalTimeHours, type, quality, entertainmentService, subscriptionDetails,
                offerId, priceEurWithVat, actionTitle, actionSubTitle, priceString, crmName, crmTerms,
                crmDescription, crmProductId, crmPaymentDescription, crmCampaignId, crmPaymentType,
                cartCreationRequest, createCartEndpoint);
    }

    public String getActionSubTitle()
    {
        return actionSubTitle;
    }

    public String getActionTitle()
    {
        return actionTitle;
    }

    /**
     * Rebuilds and stores the request on each call. SVOD dereferences createCartEndpoint,
     * crmProductId and crmCampaignId, so all must be non-null. Other types need createCartEndpoint
     * and pass offerId. Both paths take the platform from Utility.getPlatform.
     */
    @Override
    public CartCreationRequest getCartCreationRequest()
    {
        if(type == Type.SVOD) {
            cartCreationRequest = CartCreationRequest.Companion.getCrmProduct(createCartEndpoint.getHref(),
                    crmProductId.toString(), crmCampaignId.toString(), Utility.getPlatform(),
                    null, null);
        } else {
            cartCreationRequest = CartCreationRequest.Companion.getOffer(createCartEndpoint.getHref(), offerId, Utility.getPlatform());
        }
        return cartCreationRequest;
    }

    @Override
    public Integer getCrmCampaignId() {
        return crmCampaignId;
    }

    public String getCrmName() {
        return crmName;
    }

    @Override
    public Integer getCrmProductId()
    {
        return crmProductId;
    }

    @Override
    public String getDescription()
    {
        return crmDescription;
    }

	@Override
	public String getEntertainmentService()
	{
		return entertainmentService;
	}

    @Override
    public String getName() {
        return crmName;
    }

    public String getOfferId() {
        return offerId;
    }

    /**
     * Generates a string that describes the price
     * @param context application context. Can be obtained with getContext()
     */
    @Override
    public String getPrice(Context context) {
        // The fi-FI locale makes number conversions in the resource pattern use Finnish
        // separators, such as a decimal comma.
        StringBuilder price = new StringBuilder(String.format(new Locale("fi","FI"), context.getString(R.string.product_short_price), priceEurWithVat));

        // The constant is on the left so a null crmPaymentType just yields no suffix.
        if (MONTHLY_PAYMENT.equals(crmPaymentType))
        {
            price.append(context.getString(R.string.product_per_month_suffix));
        }

        return price.toString();
    }

    public Double getPriceEurWithVat()
    {
        return priceEurWithVat;
    }

	/**
	 * @return price as double
	 */
	@Override
	public Double getPriceValue() {
		return priceEurWithVat;
	}

    public Quality getQuality()
    {
        return quality;
    }

    @Override
    public String getRelatedWatchableId()
    {
        return watchableId;
    }

    public int getRentalTimeHours()
    {
        return rentalTimeHours;
    }

	public Link getSubscriptionDetails() { return subscriptionDetails; }

	@Override
	public String getTerms()
	{
		return crmTerms;
	}

    public Type getType()
    {
        return type;
    }

    @Override
    public String getTypeString()
    {
        // A missing type returns null rather than the text "null".
        return type != null ? type.toString() : null;
    }

    /**
     * True for a missing type, a missing cart endpoint, or any SVOD offer, so even the CRM
     * constructor's offers count as incomplete.
     */
    @Override
	public boolean isIncomplete() {
        return type == null || type == Type.SVOD || createCartEndpoint == null;
    }

    @Override
    public boolean isSubscriptionProduct()
    {
        return type == Type.SVOD;
    }

    public void setActionSubTitle(String actionSubTitle)
    {
        this.actionSubTitle = actionSubTitle;
    }

    public void setActionTitle(String actionTitle)
    {
        this.actionTitle = actionTitle;
    }

	public void setEntertainmentService(String entertainmentService) {
		this.entertainmentService = entertainmentService;
	}

	public void setWatchableId(String watchableId)
    {
        this.watchableId = watchableId;
    }
}
