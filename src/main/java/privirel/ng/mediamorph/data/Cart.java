/*
 * Serializable shopping cart that holds an id, a status, prices, a currency symbol, coupons,
 * offers, payment methods, an allowed coupon type and several terms texts. Only
 * getSupportedPaymentMethods computes anything: it filters the payment methods into a new list and
 * leaves the stored list unchanged.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import privirel.ng.data.Coupon;

/** Shopping cart. */
public class Cart implements Serializable {
    private CouponType allowedCouponType;
    private long cartId;
    private String cartStatus;
    private List<Coupon> coupons;
    private String currencySymbol;
    /**
     * Defaults to true, so a cart whose value is never assigned counts as having accepted the
     * latest terms.
     */
    private boolean customerAcceptedLatestEstTerms = true;
    private String estTerms;
    private String legalInformation;
    /**
     * Both prices are boxed Double values, so either one may be null.
     */
    private Double normalPrice;
    private String omnibusTerms;
    private List<Offer> offers;
    private List<PaymentMethod> paymentMethods;
    private Double price;

    public CouponType getAllowedCouponType() {
        return allowedCouponType;
    }

    public long getCartId() {
        return cartId;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public String getEstTerms() {
        return estTerms;
    }

    public String getLegalInformation() {
        return legalInformation;
    }

    public String getOmnibusTerms() {
        return omnibusTerms;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public Double getPrice() {
        return price;
    }

    // Payment methods that have both a payment type and a payment method type
    public List<PaymentMethod> getSupportedPaymentMethods() {
        // A new list is built on each call, so callers can change it without touching
        // paymentMethods. A null paymentMethods gives an empty list, never null.
        List<PaymentMethod> supportedPaymentMethods = new ArrayList<>();
        if (paymentMethods != null) {
            Iterator<PaymentMethod> it = paymentMethods.iterator();
            while (it.hasNext()) {
                PaymentMethod pm = it.next();
                // Null entries are skipped, and so are entries that lack either type. For example,
                // from [A(type, methodType), B(type, null), null] only A is kept.
                if (pm != null && pm.getPaymentType() != null && pm.getPaymentMethodType() != null) {
                    supportedPaymentMethods.add(pm);
                }
            }
        }
        return supportedPaymentMethods;
    }

    public boolean isCustomerAcceptedLatestEstTerms() {
        return customerAcceptedLatestEstTerms;
    }

    public enum CouponType {
        ALL,
        NONE
    }
}
