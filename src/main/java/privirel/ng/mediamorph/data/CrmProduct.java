/*
 * Subscription product built on ServiceProduct. It carries product metadata, channel data,
 * platform and device exclusions, and a list of payment options. The price, campaign, terms and
 * cart methods that take no option use the first payment option through getPaymentOption, so the
 * order of paymentOptions matters. Overloads that take an explicit PaymentOption let callers pick
 * another one. getCartCreationRequest combines an option with the product id to make a cart
 * request, and isIncomplete reports when needed parts are missing. Option prices are integers in
 * hundredths and are divided by 100 for display and for getPriceValue.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;
import android.text.TextUtils;

import com.welvofen.privirel.R;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import privirel.model.Utility;
import privirel.ng.restapi.RestAPI;

public class CrmProduct extends ServiceProduct {
    /**
     * Compared with PaymentOption.paymentType to decide whether a price is per month;
     * isMonthlyPayment uses the same check.
     */
    private static final String MONTHLY_PAYMENT = "MONTHLY";
    private Long bundleId;
    private List<String> categories;
    private ChannelData channelData;
    private String description;
    private String iconUrl;
    private List<Device> mutuallyExclusiveDevices;
    private String mutuallyExclusiveProductName;
    private List<Long> mutuallyExclusiveProducts;
    private String name;
    private List<PaymentOption> paymentOptions;
    private List<Platform> platforms;
    private Integer productId;
    private Boolean requiresNetpvrService;
    private Boolean requiresPlatformSelection;
    private List<String> services;
    private String service;
    private String termsAndConditions;
    private String payTVProductType;

    /**
     * Returns the first payment option, or null when Utility.isEmpty(paymentOptions) holds. This
     * is the default option for the price, terms and cart methods that take no option.
     */
    private PaymentOption getPaymentOption() {
        return !Utility.isEmpty(paymentOptions) ? paymentOptions.get(0) : null;
    }

    public Long getBundleId() {
        return bundleId;
    }

    @Override
    public CartCreationRequest getCartCreationRequest() {
        // The default cart request uses the first payment option, with no package ids and no
        // device ids.
        return getCartCreationRequest(getPaymentOption(), null, null);
    }

    public CartCreationRequest getCartCreationRequest(
            PaymentOption paymentOption, List<Integer> packageIds, List<Integer> deviceIds) {
        // The option, the product id and the option's campaign id must all be present; otherwise
        // the method returns null rather than a partial request. createCartLink is passed on as it
        // is, and isIncomplete is where it gets checked.
        if (paymentOption != null && productId != null && paymentOption.campaignId != null) {
            // Both ids are sent as strings, and the platform comes from Utility.getPlatform, not
            // from this product's platforms list.
            return CartCreationRequest.Companion.getCrmProduct(paymentOption.createCartLink,
                    productId.toString(), paymentOption.campaignId.toString(),
                    Utility.getPlatform(), packageIds, deviceIds);
        }
        return null;
    }

    public List<String> getCategories() {
        return categories;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    @Override
    public Integer getCrmCampaignId() {
        // Reads the same first option as getPaymentOption. It gives null when there are no
        // options; otherwise it returns that option's campaign id, which can itself be null.
        return !Utility.isEmpty(paymentOptions) ? paymentOptions.get(0).campaignId : null;
    }

    @Override
    public Integer getCrmProductId() {
        return productId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getEntertainmentService() {
        // Returns the single service string, the same value as getService. The services list is
        // separate and is what isRuutu reads.
        return service;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<Device> getMutuallyExclusiveDevices() {
        return mutuallyExclusiveDevices;
    }

    public String getMutuallyExclusiveProductName() {
        return mutuallyExclusiveProductName;
    }

    public List<Long> getMutuallyExclusiveProducts() {
        return mutuallyExclusiveProducts;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPayTVProductType() {
        return payTVProductType;
    }

    public List<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    @Override
    public String getPrice(Context context) {
        return getPrice(context, getPaymentOption());
    }

    public String getPrice(Context context, PaymentOption paymentOption) {
        // Returns null when there is no option or no price. Otherwise the price is in hundredths,
        // so 1290 becomes 12.9f and is formatted with the product_short_price pattern in the
        // Finnish locale, where decimals use a comma.
        if (paymentOption != null && paymentOption.price != null) {
            String shortPrice = String.format(new Locale("fi", "FI"),
                    context.getString(R.string.product_short_price), paymentOption.price / 100f);
            // Monthly options get the per-month suffix added, while any other payment type, null
            // included, gets the bare short price.
            return MONTHLY_PAYMENT.equals(paymentOption.paymentType)
                    ? shortPrice + context.getString(R.string.product_per_month_suffix)
                    : shortPrice;

        }
        return null;
    }

    @Override
    public Double getPriceValue() {
        PaymentOption option = getPaymentOption();
        // Uses the same hundredths conversion as getPrice but returns a double, so 1290 gives
        // 12.9. It is null when there is no option or no price.
        return option != null && option.price != null ? option.price / 100d : null;
    }

    /** Services can not define this. */
    @Override
    public String getRelatedWatchableId() {
        return null;
    }

    @Override
    public boolean getRequiresNetpvrService() {
        // A missing flag counts as false.
        return requiresNetpvrService != null ? requiresNetpvrService : false;
    }

    /**
     * Unlike getRequiresNetpvrService, this returns the raw Boolean, which may be null.
     */
    public Boolean getRequiresPlatformSelection() {
        return requiresPlatformSelection;
    }

    public String getService() {
        return service;
    }

    public List<String> getServices() {
        return services;
    }

    @Override
    public String getTerms() {
        PaymentOption option = getPaymentOption();
        // Returns the terms of the first payment option, not termsAndConditions, which has its own
        // getter.
        return option != null ? option.terms : null;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    @Override
    public String getTypeString() {
        // The same fixed type label for every instance.
        return "SVOD";
    }

    @Override
    public boolean isIncomplete() {
        PaymentOption option = getPaymentOption();
        // The product is incomplete when the default cart path lacks a product id, a first payment
        // option, or that option's createCartLink.
        return productId == null || option == null || option.createCartLink == null;
    }

    @Override
    public boolean isRuutu() {
        // True only when the services list holds the string form of the RUUTUPLUS id. A null list
        // gives false, and the single service field is not consulted.
        return services != null && services.contains(RestAPI.ProductServiceId.RUUTUPLUS.toString());
    }

    public boolean isService(String service) {
        // TextUtils.equals treats two nulls as equal, so isService(null) is true when service is
        // unset.
        return TextUtils.equals(this.service, service);
    }

    @Override
    public boolean isSubscriptionProduct() {
        return true;
    }

    /**
     * Discount text with an Integer price; nothing in this class reads or converts that price.
     */
    public static class Discount implements Serializable {
        private String description;
        private Integer price;

        public String getDescription() {
            return description;
        }

        public Integer getPrice() {
            return price;
        }
    }

    /**
     * One way to pay for the product: a campaign id, a cart link, a price in hundredths as
     * getPrice reads it, a normal price, a payment type, terms, and fixed-term and discount
     * details. The outer class reads its private fields directly.
     */
    public static class PaymentOption implements Serializable {
        private Integer campaignId;
        private String createCartLink;
        private Discount discount;
        private String discountDescription;
        /**
         * Fixed-term length in months and its total cost; the outer class does not use them.
         */
        private Integer fixedTermDurationMonths;
        private Integer fixedTermTotalCost;
        private Boolean hasDiscount;
        private Integer normalPrice;
        private String paymentDescription;
        private String paymentType;
        private Integer price;
        private String terms;

        public Integer getCampaignId() {
            return campaignId;
        }

        public String getCreateCartLink() {
            return createCartLink;
        }

        public Discount getDiscount() {
            return discount;
        }

        public String getDiscountDescription() {
            return discountDescription;
        }

        public Integer getFixedTermDurationMonths() {
            return fixedTermDurationMonths;
        }

        public Integer getFixedTermTotalCost() {
            return fixedTermTotalCost;
        }

        public Boolean getHasDiscount() {
            return hasDiscount;
        }

        public Integer getNormalPrice() {
            return normalPrice;
        }

        public String getPaymentDescription() {
            return paymentDescription;
        }

        public String getPaymentType() {
            return paymentType;
        }

        public Integer getPrice() {
            return price;
        }

        public String getTerms() {
            return terms;
        }

        /**
         * The same MONTHLY check that getPrice uses to add the per-month suffix.
         */
        public boolean isMonthlyPayment() {
            return MONTHLY_PAYMENT.equals(paymentType);
        }
    }
}
