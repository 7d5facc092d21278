package com.welvofen.privirel.ng.ui.mediamorph;

import androidx.core.util.Pair;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Action;
import privirel.ng.mediamorph.data.CFCrmProduct;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Quality;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;

/**
 * Static helpers that turn CF actions into purchasable offers the user may still buy.
 */
public abstract class WatchablePurchaseUtil {

    /**
     * Map a single {@link CFCrmProduct} to its corresponding {@link CrmProduct}. Only return the {@link Purchasable},
     * if indeed there is the campaign id for this CFCrmProduct
     *
     * @param cfProduct CFCrmProduct item
     * @param crmProduct: CrmProduct item
     * @return Purchasable, if found. If not found, NULL
     */
    private static Purchasable findPurchasable(CFCrmProduct cfProduct, CrmProduct crmProduct) {
        for (CrmProduct.PaymentOption paymentOption : crmProduct.getPaymentOptions()) {
            // Compares an int with a boxed campaign id; a null campaign id throws here.
            if (cfProduct.getCrmCampaignId() == paymentOption.getCampaignId().intValue()) {
                // We found a payment option the user can transition to, return
                return new Purchasable(cfProduct, crmProduct, paymentOption);
            }
        }
        return null;
    }

    /**
     * Extract all mutually exclusive product ids from the SubscribedCrmProduct objects list. Gather all
     * their discrete ids to a single set of long values
     *
     * @param crmResponse response from API
     * @return Set of long of mutually exclusive products
     */
    public static Set<Long> getMutualExclusions(CrmProductServiceSubscriptionResponse crmResponse) {
        // Collects the product ids excluded by any current subscription; returns an empty set when
        // there are none.
        Set<Long> exclusions = new HashSet<>();
        if (!Utility.isEmpty(crmResponse.getSubscriptions())) {
            for (SubscribedCrmProduct subscribedCrmProduct : crmResponse.getSubscriptions()) {
                if (!Utility.isEmpty(subscribedCrmProduct.getMutuallyExclusiveProducts())) {
                    exclusions.addAll(subscribedCrmProduct.getMutuallyExclusiveProducts());
                }
            }
        }
        return exclusions;
    }

    /**
     * Transform the list of CF actions into a list of purchasable objects
     *
     * @param cfActions list of CF actions to map
     * @return Single with Purchasable list
     */
    public static Single<List<Purchasable>> getProductsForActions(final List<Action> cfActions) {
        if (Utility.isEmpty(cfActions)) {
            return Single.just(Collections.emptyList());
        }

        // Products are keyed by CRM product id, and exclusions are built once from the same
        // response so both come from one snapshot.
        return PrivirelApplication.getInstance()
                .getUserAccountApi()
                .getAccountCrmProductsAndSubscriptions()
                .flatMap(crmProductServiceSubscriptionResponse ->
                        Observable.fromIterable(crmProductServiceSubscriptionResponse.getProducts())
                                .toMap(CrmProduct::getCrmProductId)
                                .map(map -> Pair.create(map, getMutualExclusions(crmProductServiceSubscriptionResponse))))
                .map(productPair -> {
                    Map<Integer, CrmProduct> crmProductMap = productPair.first;
                    Set<Long> exclusions = productPair.second;
                    List<Purchasable> purchasables = new ArrayList<>();
                    for (Action action : cfActions) {
                        // Actions without CRM products yield nothing; the result can be empty even
                        // when cfActions is not.
                        if (Utility.isEmpty(action.getCrmProducts())) {
                            // Nope, move on
                            continue;
                        }
                        for (CFCrmProduct parsedCfCrmProduct : action.getCrmProducts()) {
                            // First match the each CrmProduct to corresponding to parsedCFCrmProduct
                            CrmProduct crmProduct = crmProductMap.get(parsedCfCrmProduct.getCrmProductId());
                            if (crmProduct == null ||
                                    isProductExcluded(crmProduct, exclusions)) {
                                // Oops, user has not been offered the product we want or it's mutually
                                // exclusive with products user already owns, move on
                                continue;
                            }
                            // User has been offered upsale to this product
                            // For now it's OK to determine VOD action upsale products by quality. No more than 1 possible product offering per action
                            Purchasable purchasable = WatchablePurchaseUtil.findPurchasable(parsedCfCrmProduct, crmProduct);
                            if (purchasable != null) {
                                purchasables.add(purchasable);
                                // At most one purchasable per action: the first CF product that
                                // yields a payment option wins, in list order.
                                break;
                            }
                        }
                    }

                    return purchasables;
                });
    }

    /**
     * Return true if user has a product in the exclusions set that it will be mutually exclusive with
     * @param crmProduct crm product to examine
     * @param exclusions exclusions set
     * @return true if user has a product it's mutually exclusive with.
     */
    private static boolean isProductExcluded(CrmProduct crmProduct, Set<Long> exclusions) {
        // A product is excluded when any id it lists as mutually exclusive is already in the
        // subscription exclusions.
        if (!Utility.isEmpty(crmProduct.getMutuallyExclusiveProducts())) {
            for (Long excludedCrmproductId : crmProduct.getMutuallyExclusiveProducts()) {
                if (exclusions.contains(excludedCrmproductId)) {
                    // Uh-oh, user would be downgrading by transitioning to this product
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remap the given target quality to match one of the given purchase options. If there is no matching quality,
     * the closest matching quality is returned. Otherwise returns null.
     * For example if optimal quality was available but not standard, returns optimal.
     * @param items List of purchasables
     * @param targetQuality Target quality
     * @return Existing or closest or null if none found
     */
    public static Quality remapQualityToExisting(List<Purchasable> items, Quality targetQuality) {
        // Distance is the difference of enum ordinals, so the Quality declaration order defines
        // closeness. An empty list returns null, and items with a null quality count as infinitely
        // far.
        Quality closest = null;
        int distance = Integer.MAX_VALUE;
        Iterator<Purchasable> i = items.iterator();
        while (i.hasNext()) {
            Purchasable purchasable = i.next();
            Quality itemQuality = purchasable.getQuality();
            int candidateDistance = Integer.MAX_VALUE;

            if (itemQuality != null) {
                candidateDistance = Math.abs(itemQuality.ordinal() - targetQuality.ordinal());
            }

            // Only a strictly smaller distance replaces the pick, so ties keep the earlier item;
            // the first item is always taken to seed the search.
            if (closest == null || candidateDistance < distance) {
                closest = itemQuality;
                distance = candidateDistance;
            }
        }

        return closest;
    }
}
