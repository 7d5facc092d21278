/*
 * Shows the subscriptions screen as a grid of cards for the contract, each subscribed product, the
 * user's devices and the available products, all fed from a SubscriptionsViewModel shared with the
 * activity. onViewCreated builds the grid and the adapter. onStart refreshes the view model and
 * wires each of its streams to an adapter setter, and onStop clears those subscriptions, so the
 * adapter must exist before onStart runs. Every adapter setter calls notifyDataSetChanged, which
 * reaches the data observer here; it reapplies the saved scroll position and switches between the
 * list and an empty-state message. Card callbacks come back into this fragment to activate a
 * service, open product details or confirm ending a subscription.
 */
package com.welvofen.privirel.ng.ui.subscriptions;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.events.Purchase;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.ui.subscriptions.cards.ContractCard;
import com.welvofen.privirel.ng.ui.subscriptions.cards.DevicesCard;
import com.welvofen.privirel.ng.ui.subscriptions.cards.ProductCard;
import com.welvofen.privirel.ng.ui.subscriptions.cards.SubscriptionCard;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import privirel.model.Utility;
import privirel.ng.data.partnerapi.AccountStatus;
import privirel.ng.data.partnerapi.MaxAccountStatus;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.data.Contract;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.Device;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;

/**
 * The fragment passes itself to registerForActivityResult in onCreate, so it is the callback for
 * activityLauncher.
 */
public class SubscriptionsFragment extends Fragment implements ActivityResultCallback<ActivityResult> {
    private TextView emptySubscriptionsInfoView;

    private RecyclerView recyclerView;
    private SubscriptionsAdapter adapter;
    /**
     * Layout manager state read from the saved bundle in onViewCreated under the key
     * "recyclerView". It stays set, so adapterDataObserver applies it again on each data change.
     */
    private Parcelable state;

    /**
     * Holds both the view-model stream subscriptions and any end-subscription request. clear() in
     * onStop disposes them all but, unlike dispose(), leaves the container usable for the next
     * onStart.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private SubscriptionsViewModel subscriptionsViewModel;

    private ActivityResultLauncher activityLauncher;

    /**
     * Runs on every adapter setter because each one ends in notifyDataSetChanged; it keeps scroll
     * position and empty-state visibility in step with the latest data.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The state is null on a first launch with no saved bundle; the check also covers a
            // RecyclerView that has no layout manager yet.
            if (state != null && layoutManager != null) {
                layoutManager.onRestoreInstanceState(state);
            }
            updateVisibility();
        }
    };

    /**
     * Returns without any action when there is no status or no sign-up URL, because there is
     * nothing to open. Only a MaxAccountStatus goes through a confirmation dialog, which calls
     * doActivate if the user accepts; any other status opens the URL straight away.
     */
    public void activate(AccountStatus status) {
        if (status == null || Utility.isEmpty(status.getSignUpUrl())) return;

        // requireContext throws if the fragment is detached; endSubscription uses a null check for
        // the same case instead.
        Context context = requireContext();

        if (status instanceof MaxAccountStatus) {
            DialogUtil.displayActivateSubscriptionConfirmationDialog(
                context,
                context.getResources().getString(R.string.max_dialog_title),
                context.getResources().getString(R.string.max_dialog_text),
                status,
                this::doActivate
            );
        } else {
            doActivate(status);
        }
    }

    private void doActivate(AccountStatus status) {
        ActivityUtil.openUrlToWebView(getContext(), status.getSignUpUrl());
    }

    /**
     * Only shows the confirmation dialog; the network call runs in doEndSubscription after the
     * user confirms. If the fragment has no context, it logs the problem and does nothing else.
     */
    public void endSubscription(final SubscribedCrmProduct subscription) {
        Context context = getContext();

        if (context == null) {
            Utility.Log.e("SubscriptionsFragment", "Context was null, can not show dialog");
            return;
        }
        DialogUtil.displayEndSubscriptionConfirmationDialog(context, subscription, this::doEndSubscription);
    }

    /**
     * The call joins the screen's data subscriptions from onStart, which keep the lists updating.
     * On success the view model refreshes everything, and analytics are sent only when the call
     * completes.
     */
    private void doEndSubscription(SubscribedCrmProduct subscription) {
        UserAccountAPI userAccountApi = PrivirelApplication.getInstance().getUserAccountApi();
        // Because the request sits in the same CompositeDisposable, the clear() in onStop also
        // disposes a request that is still running, so its refresh callback never fires.
        disposable.add(
                userAccountApi.endSubscription(subscription.getContractId())
                        .doOnComplete(() ->
                                SubscriptionsUtil.sendSubscriptionEndedAnalytics(subscription))
                        .subscribe(
                                () -> subscriptionsViewModel.refreshAll(requireContext()),
                                error -> Utility.Log.e("SubscriptionsFragment", "Failed to end subscription for id %d", error, subscription.getContractId())
                        )
        );
    }

    public void onActivityResult(ActivityResult result) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to the activity, so it and its cached streams outlive this
        // fragment's view and are shared with other fragments of the same activity.
        subscriptionsViewModel = new ViewModelProvider(requireActivity()).get(SubscriptionsViewModel.class);
        // registerForActivityResult has to be called before the fragment is started, which is why
        // this happens in onCreate rather than later.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscriptions_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager != null) {
            // This key must match the one read back in onViewCreated.
            outState.putParcelable("recyclerView", layoutManager.onSaveInstanceState());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        PrivirelAnalytics.INSTANCE.logScreenView("subscriptions-view");

        // The refresh is requested before subscribing, so the streams below pick up whatever the
        // view model emits after this refresh.
        subscriptionsViewModel.refreshAll(requireContext());

        // Each stream goes to the matching adapter setter, and every setter redraws the whole
        // list.
        disposable.addAll(
            subscriptionsViewModel.observeSubscribedProducts().subscribe(adapter::setData),
            subscriptionsViewModel.observeDevices().subscribe(adapter::setDevices),
            subscriptionsViewModel.observeContract()
                .filter(contract -> !contract.isEmpty())
                .subscribe(adapter::setContractData),
            subscriptionsViewModel.observeEvvAccountStatus().subscribe(adapter::setEvvAccountStatus),
            subscriptionsViewModel.observerMaxAccountStatus().subscribe(adapter::setMaxAccountStatus),
            subscriptionsViewModel.observeProducts().subscribe(adapter::setProducts)
        );
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the addAll in onStart; because clear() keeps the container usable, a later
        // onStart can subscribe again.
        disposable.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        int cardsPerRow;

        if (savedInstanceState != null) {
            this.state = savedInstanceState.getParcelable("recyclerView");
        }

        // This is the pixel size of 1 sp, so dividing the screen width in pixels by it gives the
        // width in sp.
        float bodyTextPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0f, getResources().getDisplayMetrics());
        float cardWidth = getResources().getDisplayMetrics().widthPixels;

        boolean isSmallScreen = view.getContext().getResources().getBoolean(R.bool.small_screen);

        // Picks the number of columns. Small screens always get 1. For example, with 1 sp = 2 px,
        // a 1200 px portrait screen is 600 sp wide, which is not below 450, so it gets 2. A 1400
        // px landscape screen is 700 sp wide, which is over 625, so it gets 3. A 1000 px portrait
        // screen is 500 sp wide and gets 2, while 800 px (400 sp) gets 1.
        if (!isSmallScreen && (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || !(cardWidth / bodyTextPixelSize < 450))) {
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && cardWidth / bodyTextPixelSize > 625) {
                cardsPerRow = 3;
            } else {
                cardsPerRow = 2;
            }
        } else {
            cardsPerRow = 1;
        }

        recyclerView = view.findViewById(R.id.recycler);

        RecyclerView.LayoutManager rLayoutMgr = new GridLayoutManager(view.getContext(), cardsPerRow, GridLayoutManager.VERTICAL, false);
        // The adapter receives these method references and passes them into the cards, so card
        // buttons call back into this fragment.
        adapter = new SubscriptionsAdapter(this::activate, this::openDetails, this::endSubscription);

        // The observer is registered before the adapter is attached, so the first data change
        // already triggers visibility updates and state restoration.
        adapter.registerAdapterDataObserver(adapterDataObserver);
        recyclerView.setLayoutManager(rLayoutMgr);
        recyclerView.setAdapter(adapter);

        emptySubscriptionsInfoView = view.findViewById(R.id.no_subscriptions_info);
        SpannableString fixedText = new SpannableString(getText(R.string.no_subscriptions_info_text));

        // The text is a SpannableString so its link spans survive; LinkMovementMethod on the next
        // line is what makes those links clickable.
        emptySubscriptionsInfoView.setText(AppUtility.stripUnderline(fixedText));
        emptySubscriptionsInfoView.setMovementMethod(LinkMovementMethod.getInstance());

        AppUtility.setActionBarTitle(this, R.string.tab_subscriptions);
    }

    /**
     * Opens information about the given product.
     *
     * @param product which info to display
     */
    private void openDetails(CrmProduct product) {
        // Larger screens show the details as a floating dialog. Small screens instead replace the
        // R.id.main container and add the transaction to the back stack, so Back returns to this
        // list.
        boolean useDialog = !getResources().getBoolean(R.bool.small_screen);

        DialogFragment details = SubscriptionDetailsFragment.create(product);

        if (useDialog) {
            details.show(getParentFragmentManager(), "SubscriptionDetails");
        }
        else {
            getParentFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main, details)
                    .addToBackStack(null)
                    .commit();
        }

        // The product-view event is sent whichever way the details were shown.
        AnalyticsHelpers.sendProductViewEvent(getContext(), null, null, product);
    }

    private void updateVisibility() {
        // The count covers every card type, so the empty message appears only when there is no
        // contract card, no subscriptions, no devices card and no products.
        if (adapter.getItemCount() == 0) {
            emptySubscriptionsInfoView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            emptySubscriptionsInfoView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the latest value from each view-model stream and declares four card types: a contract
     * card, one card per subscribed product, one devices card, and one card per product. The
     * integer given to each binder is used as an index into that type's own list.
     */
    private static class SubscriptionsAdapter extends CustomizableAdapter {
        private List<SubscribedCrmProduct> data = new ArrayList<>();
        private List<CrmProduct> products = new ArrayList<>();
        private List<Device> devicesData = new ArrayList<>();

        private final Consumer<AccountStatus> activateFunction;

        private final Consumer<CrmProduct> openDetailsFunction;
        private final Consumer<SubscribedCrmProduct> endSubscriptionFunction;
        private Contract contract;
        private AccountStatus evvAccountStatus;
        private AccountStatus maxAccountStatus;

        public SubscriptionsAdapter(Consumer<AccountStatus> activate, Consumer<CrmProduct> openDetails, Consumer<SubscribedCrmProduct> endSubscription) {
            this.openDetailsFunction = openDetails;
            this.endSubscriptionFunction = endSubscription;
            this.activateFunction = activate;
        }

        private void sendItemListAnalytics(List<CrmProduct> products) {
            // Skips logging when the list is null or empty, so no empty item-list event is sent.
            if (products == null || products.size() == 0) return;

            Purchase.Item[] items = new Purchase.Item[products.size()];

            for (int i = 0; i < products.size(); i++) {
                // Each item's first argument is its position i in the list. Product and campaign
                // ids become strings, or null when they are missing, and the quantity is always 1.
                Purchase.Item item = new Purchase.Item(
                        i,
                        products.get(i).getCrmProductId() != null
                                ? products.get(i).getCrmProductId().toString()
                                : null,
                        products.get(i).getName(),
                        null ,
                        "Elisa",
                        products.get(i).getTypeString(),
                        null,
                        null, products.get(i).getPriceValue(),
                        1L,
                        products.get(i).getEntertainmentService() ,
                        products.get(i).getCrmCampaignId() != null
                                ? products.get(i).getCrmCampaignId().toString()
                                : null
                );
                items[i] = item;
            }

            PrivirelAnalytics.INSTANCE
                    .getPurchase()
                    .logViewItemList("subscriptions-view", null, null, items);
        }

        @Override
        CustomizableAdapter.ViewType[] getViewTypes() {
            return new ViewType[]{
                    new ViewType<>(ContractCard.class,
                            R.layout.contract_item,
                            ((view) -> {
                                // Each card type's factory gives its view a CardBackground before
                                // creating the holder.
                                addBackground(view.getContext(), view);
                                return new ContractCard(view);
                            }),
                            (holder, integer) -> {
                                ((ContractCard) holder).bind(contract);
                            },
                            () -> contract != null &&
                                    (contract.getPrivirelApplication() != null ||
                                            contract.getPrivirelContract() != null) ? 1 : 0
                    ),

                    new ViewType<>(SubscriptionCard.class,
                            R.layout.subscription_item,
                            ((view) -> {
                                addBackground(view.getContext(), view);
                                return new SubscriptionCard(view, activateFunction, openDetailsFunction, endSubscriptionFunction);
                            }),
                            (holder, integer) -> {
                                SubscribedCrmProduct item = data.get(integer);

                                // Items flagged isViaplay get evvAccountStatus, items flagged
                                // isHbo get maxAccountStatus, and all others get null; the card
                                // receives this status and may pass it back to activate.
                                AccountStatus status = item.isViaplay() ? evvAccountStatus
                                        : item.isHbo() ? maxAccountStatus : null;

                                ((SubscriptionCard) holder).bind(item, status);
                            },
                            () -> data.size()),

                    new ViewType<>(DevicesCard.class,
                            R.layout.device_list_item,
                            ((view) -> {
                                addBackground(view.getContext(), view);
                                return new DevicesCard(view);
                            }),
                            (holder, integer) -> ((DevicesCard)holder).bind(devicesData),
                            () -> devicesData.size() > 0 ? 1 : 0),

                    new ViewType<>(ProductCard.class,
                            R.layout.product_item,
                            ((view) -> {
                                addBackground(view.getContext(), view);
                                return new ProductCard(view, openDetailsFunction);
                            }),
                            (holder, integer) -> {
                                ProductCard productCard = (ProductCard)holder;

                                CrmProduct product = products.get(integer);
                                // The product card also receives the devices and the subscribed
                                // products alongside the product itself.
                                productCard.bind(product, devicesData, data);
                            },
                            () -> products.size())
            };
        }

        private void addBackground(Context context, View view) {
            // This cast requires the inflated card view to carry MarginLayoutParams; any other
            // kind throws ClassCastException. The background then takes the card's top margin.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            CardBackground background = new CardBackground(context);
            background.setMargin(params.topMargin);

            view.setBackground(background);
        }

        private void dataChanged() {
            // A full notifyDataSetChanged is used because any single setter can change the counts
            // of several card types. It also fires the fragment's adapterDataObserver.
            notifyDataSetChanged();
        }

        public void setContractData(Contract data) {
            this.contract = data;
            dataChanged();
        }

        public void setData(List<SubscribedCrmProduct> data) {
            // The list is stored by reference and not copied.
            this.data = data;
            dataChanged();
        }

        public void setDevices(List<Device> devicesData) {
            this.devicesData = devicesData;
            dataChanged();
        }

        public void setEvvAccountStatus(AccountStatus status) {
            this.evvAccountStatus = status;
            dataChanged();
        }

        public void setMaxAccountStatus(AccountStatus status) {
            this.maxAccountStatus = status;
            dataChanged();
        }

        public void setProducts(List<CrmProduct> products) {
            this.products = products;
            // Analytics are logged each time the products stream emits, before the list is
            // redrawn.
            sendItemListAnalytics(products);
            dataChanged();
        }
    }
}
