/*
 * Works out which subscription products to offer, then shows either a selection screen or a
 * single-product purchase screen. The intent carries either CRM product ids, matched against the
 * CRM product list from the user account API, or serialized products. A lone incomplete product
 * that names an entertainment service is expanded through WatchablePurchaseUtil, either by
 * campaign or by service. The resulting Single is subscribed once the layout is set, and
 * selectFragment picks the fragment from the product count.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.mediamorph.WatchablePurchaseUtil;
import com.welvofen.privirel.ui.BaseActivity;
import com.welvofen.privirel.ui.LifeCycleDisposable;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.CFCrmProduct;
import privirel.ng.mediamorph.data.ServiceProduct;

public class ProgramLibraryPurchaseActivity extends BaseActivity {

    private static final String TAG = ProgramLibraryPurchaseActivity.class.getSimpleName();
    private LifeCycleDisposable disposable = new LifeCycleDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with the lifecycle before any subscription is added to it.
        getLifecycle().addObserver(disposable);
        Bundle extras = getIntent().getExtras();
        Single<List<ServiceProduct>> productSingle;

        if (extras.containsKey("key_product_ids")) {
            // Only product ids were given, so load the matching products from the CRM product list
            ArrayList<Integer> productIds = extras.getIntegerArrayList("key_product_ids");
            // An empty or missing id list closes the activity instead of loading anything.
            if (Utility.isEmpty(productIds)) {
                Utility.Log.e(TAG, "onCreate: no ids!");
                finish();
                return;
            }
            // Each CRM product whose id appears in the given list is kept and cast to
            // ServiceProduct. The list is delivered on the main thread because selectFragment
            // commits a fragment transaction.
            productSingle = PrivirelApplication.getInstance().getUserAccountApi().getCrmProducts()
                    .flattenAsObservable(crmProducts -> crmProducts)
                    .filter(product -> productIds.contains(product.getCrmProductId()))
                    .cast(ServiceProduct.class)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread());

        } else {
            ArrayList<ServiceProduct> products = (ArrayList<ServiceProduct>) extras.getSerializable("key_products");
            if (Utility.isEmpty(products)) {
                Utility.Log.e(TAG, "onCreate: no products!");
                finish();
                return;
            }
            // Only a single product that is marked incomplete and names an entertainment service
            // is resolved further. Its service string is compared with the CFCrmProduct class name
            // to choose a campaign lookup over a service lookup, and any other input is used as
            // given.
            if (products.size() == 1 && products.get(0).isIncomplete() && products.get(0).getEntertainmentService() != null) {
                ServiceProduct product = products.get(0);
                if (product.getEntertainmentService().equals(CFCrmProduct.class.getName())) {
                    productSingle = WatchablePurchaseUtil.getProductsForCampaign(product.getCrmProductId(), product.getCrmCampaignId());
                } else {
                    productSingle = WatchablePurchaseUtil.getProductsForEntertainmentService(product.getEntertainmentService());
                }
            } else {
                productSingle = Single.just(products);
            }
        }
        // The container is set before subscribing, since a Single.just source may emit at once and
        // selectFragment needs the container to exist.
        setContentView(R.layout.generic_fragment_container);

        // On error the empty handler does nothing, so the container stays empty.
        disposable.add(productSingle.subscribe(this::selectFragment, throwable -> {
        }));
    }

    private void selectFragment(List<ServiceProduct> products) {
        FragmentManager manager = getSupportFragmentManager();
        // An existing fragment under either tag, such as one restored after recreation, is kept
        // instead of adding a second one.
        Fragment fragment = manager.findFragmentByTag("select_service");
        if (fragment == null) {
            fragment = manager.findFragmentByTag("purchase_service");
        }
        if (fragment == null) {
            String tag;
            // More than one product opens the selection screen; otherwise the purchase screen
            // opens for the first product.
            if (products.size() > 1) {
                tag = "select_service";
                fragment = SvodPurchaseSelectionFragment.newInstance(products);
            } else {
                fragment = ProgramLibraryPurchaseFragment.newInstance(products.get(0));
                tag = "purchase_service";
            }
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, tag);
            transaction.commit();
        }
    }

}
