/*
 * Builds the list of CRM products that may be offered for purchase from a fixed set of product
 * ids. getServiceProductSource fetches the account's products and subscriptions together with the
 * user's contract. filterProductsFromResponse then drops subscribed products and, depending on the
 * contract, product 3128. The stream keeps only products whose id is in ids. The ids, the
 * inherited hasAllData flag and the products list are written to a Parcel, so the model can be
 * passed between Android components.
 */
package com.welvofen.privirel.ng.ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.welvofen.privirel.ng.model.ServiceProductPurchaseModel;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.data.Contract;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse;
import privirel.ng.mediamorph.data.ServiceProduct;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;

public class CrmProductIdListPurchaseModel extends ServiceProductPurchaseModel {
    /**
     * Product ids to offer. The filter uses List.contains, so their order and any duplicates make
     * no difference to the result.
     */
    private final List<Integer> ids;

    public CrmProductIdListPurchaseModel(List<Integer> ids) {
        this.ids = ids;
    }

    @Override
    protected Single<List<ServiceProduct>> getServiceProductSource() {
        // If the contract lookup fails, onErrorReturnItem puts this default Contract in its place
        // so the product list still loads. A failure of the product and subscription request still
        // fails the whole Single.
        Contract emptyContract = new Contract();
        UserAccountAPI accountApi = PrivirelApplication.getInstance().getUserAccountApi();

        // Subscribed products are filtered out
        // product 3128 should not be available if a Privirel contract or application is present
        return accountApi.getAccountCrmProductsAndSubscriptions()
                .zipWith(accountApi.getUserPrivirelContract().onErrorReturnItem(emptyContract), (subscriptions, contract) -> Pair.create(subscriptions, contract))
                .flattenAsObservable(response -> filterProductsFromResponse(response))
                .filter(p -> ids.contains(p.getCrmProductId()))
                .cast(ServiceProduct.class)
                .toList();
    }

    /**
     * Example: products 10, 20 and 3128, a subscription to 20, and a contract holding an
     * application give [10]. Without such a contract the result is [10, 3128].
     */
    private List<CrmProduct> filterProductsFromResponse(Pair<CrmProductServiceSubscriptionResponse, Contract> response) {
        // A contract counts only if it is not empty and holds a Privirel contract or a Privirel
        // application.
        final boolean hasApplication = !response.second.isEmpty() &&
                ((response.second.getPrivirelContract() != null) ||
                (response.second.getPrivirelApplication() != null));

        List<SubscribedCrmProduct> subscribed = response.first.getSubscriptions();

        return response.first.getProducts().stream()
                .filter(p -> p.getCrmProductId() != 3128 || !hasApplication)
                .filter(p -> subscribed.stream().noneMatch(s -> p.getCrmProductId().equals(s.getCrmProductId())))
                .collect(Collectors.toList());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order ids, flag, products. The Parcel constructor must read them back in
        // this same order.
        dest.writeList(this.ids);
        dest.writeByte(this.hasAllData ? (byte) 1 : (byte) 0);
        dest.writeList(this.products);
    }

    protected CrmProductIdListPurchaseModel(Parcel in) {
        this.ids = new ArrayList<>();
        in.readList(this.ids, Integer.class.getClassLoader());
        this.hasAllData = in.readByte() != 0;
        this.products = new ArrayList<ServiceProduct>();
        in.readList(this.products, ServiceProduct.class.getClassLoader());
    }

    public static final Parcelable.Creator<CrmProductIdListPurchaseModel> CREATOR = new Parcelable.Creator<CrmProductIdListPurchaseModel>() {
        @Override
        public CrmProductIdListPurchaseModel createFromParcel(Parcel source) {
            return new CrmProductIdListPurchaseModel(source);
        }

        @Override
        public CrmProductIdListPurchaseModel[] newArray(int size) {
            return new CrmProductIdListPurchaseModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
