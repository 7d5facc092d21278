/*
 * Shows one subscription product, chosen by its id, as a dialog or screen built from a
 * single-column RecyclerView of detail rows. onStart merges the subscribed and store product
 * streams from the activity-scoped SubscriptionsViewModel, keeps items whose id matches, and
 * pushes each match into ViewAdapter. productChanged then starts further streams for account
 * status or overlap with existing subscriptions. The adapter's rows call back into the fragment
 * for subscribe, end and activate actions, which open dialogs, the purchase screen or a web view.
 * Every stream goes into one CompositeDisposable that is cleared in onStop, so nothing keeps
 * running while the fragment is stopped.
 */
package com.welvofen.privirel.ng.ui.subscriptions;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.ui.model.model.CrmProductPurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.ng.ui.purchase.PurchaseCompletedEvent;
import com.welvofen.privirel.ng.ui.subscriptions.details.DetailsActivate;
import com.welvofen.privirel.ng.ui.subscriptions.details.DetailsChannels;
import com.welvofen.privirel.ng.ui.subscriptions.details.DetailsContract;
import com.welvofen.privirel.ng.ui.subscriptions.details.DetailsGeneral;
import com.welvofen.privirel.ng.ui.subscriptions.details.DetailsPurchase;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kotlin.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.partnerapi.AccountStatus;
import privirel.ng.data.partnerapi.EvvAccountStatus;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.data.Channel;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;

/**
 * Container fragment for subscription product details. This is a specialized fragment
 * for product details and product subscription.
 */
public class SubscriptionDetailsFragment extends BaseDialogFragment {

    /**
     * Collects every Rx subscription this fragment starts, including the ones added by
     * productChanged and doEndSubscription. clear() rather than dispose() is used in onStop so the
     * same container can take new subscriptions when onStart runs again.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private RecyclerView recyclerView;
    private ViewAdapter adapter;
    /**
     * Read from the arguments in onCreate. If the key is missing it stays null, and the id filter
     * in onStart then matches nothing, so the list stays empty.
     */
    private Integer productId;
    /**
     * Obtained with requireActivity() as owner, so any fragment of the same activity gets the same
     * view model instance and its streams.
     */
    private SubscriptionsViewModel subscriptionsViewModel;

    /**
     * Receives presses on the activate row, with the status that row was bound to. Without a
     * context no dialog can be shown, so the press is only logged.
     */
    private void activateSubscriptionPressed(AccountStatus accountStatus) {
        Context context = getContext();
        if (context == null) {
            Utility.Log.e("SubscriptionDetailsFragment", "Context was null, can not show dialog");
        } else {
            if (accountStatus instanceof EvvAccountStatus) {
                // Evv account statuses skip the confirmation dialog and go straight to activation.
                // Every other status is confirmed first, and the dialog is given
                // doActivateSubscription as its callback.
                doActivateSubscription(accountStatus);
            } else {
                DialogUtil.displayActivateSubscriptionConfirmationDialog(context,
                        context.getResources().getString(R.string.max_dialog_title),
                        context.getResources().getString(R.string.max_dialog_text), accountStatus,
                        this::doActivateSubscription);
            }
        }

    }

    /**
     * Creates subscription details fragment for a product.
     *
     * @param product Product to show details for.
     * @return Fragment instance that displays product details.
     */
    public static SubscriptionDetailsFragment create(CrmProduct product) {
        // Only the product id goes into the arguments, not the product itself. The full product is
        // looked up again from the view model streams in onStart, so the screen shows current data
        // after being recreated.
        Bundle arguments = new Bundle();
        arguments.putSerializable("product", product.getCrmProductId());
        SubscriptionDetailsFragment result = new SubscriptionDetailsFragment();
        result.setArguments(arguments);
        return result;
    }

    /**
     * Opens the status's sign-up URL in a web view. A null status or an empty URL leaves the press
     * with no effect.
     */
    private void doActivateSubscription(AccountStatus accountStatus) {
        if (accountStatus != null) {
            if (!(Utility.isEmpty(accountStatus.getSignUpUrl()))) {
                ActivityUtil.openUrlToWebView(getContext(), accountStatus.getSignUpUrl());
            }
        }
    }

    private void doEndSubscription(SubscribedCrmProduct product) {
        UserAccountAPI userAccountApi = PrivirelApplication.getInstance().getUserAccountApi();
        // The request is added to the disposable, so stopping the fragment cancels it while it is
        // still running. On success the product list is refreshed, which reaches the adapter again
        // through the stream set up in onStart. Failures are only logged, with the contract id.
        disposable.add(userAccountApi.endSubscription(product.getContractId())
                .doOnComplete(() -> {
                    // doOnComplete runs before the subscriber's completion callback, so the
                    // analytics event is sent before the refresh starts.
                    SubscriptionsUtil.sendSubscriptionEndedAnalytics(product);
                })
                .subscribe(subscriptionsViewModel::refreshSubscriptions,
                        error -> Utility.Log.e("SubscriptionDetailsFragment", "Failed to end subscription for id %d",
                                error, product.getContractId())));
    }

    private void endSubscriptionPressed(SubscribedCrmProduct product) {
        Context context = getContext();
        if (context == null) {
            Utility.Log.e("SubscriptionDetailsFragment", "Context was null, can not show dialog");
        } else {
            // Nothing ends until the user confirms the dialog, which then calls doEndSubscription
            // with the same product.
            DialogUtil.displayEndSubscriptionConfirmationDialog(context, product, this::doEndSubscription);
        }
    }

    /**
     * Starts extra streams that depend on the product's kind. It runs on every match emitted in
     * onStart, and each call adds new subscriptions to the disposable, which are all dropped
     * together in onStop.
     */
    private void productChanged(CrmProduct product) {
        if (product instanceof SubscribedCrmProduct) {
            // Of subscribed products, only the two kinds checked here get an account status and so
            // an activate row. Any other subscribed product leaves accountStatus unset.
            if (product.isHbo()) {
                disposable.add(subscriptionsViewModel.observerMaxAccountStatus()
                        .subscribe(status -> adapter.setAccountStatus(status)));
            } else if (product.isViaplay()) {
                disposable.add(subscriptionsViewModel.observeEvvAccountStatus()
                        .subscribe(status -> adapter.setAccountStatus(status)));
            }
        } else {
            // Flags a store product as overlapping when any subscribed product shares at least one
            // mutually exclusive entry with it. For example, exclusives {A, B} against a
            // subscription with {B} intersect with size 1, so the result is true and the purchase
            // row is hidden.
            disposable.add(subscriptionsViewModel.observeSubscribedProducts()
                    .map(products -> products
                            .stream()
                            .filter(current -> CollectionUtils.intersection(product.getMutuallyExclusiveProducts(),
                                    current.getMutuallyExclusiveProducts()).size() > 0)
                            .findFirst()
                            .orElse(null) != null)
                    .subscribe(adapter::setOverlappingProduct));
        }
    }

    /**
     * Receives presses on the purchase row with the chosen payment option.
     */
    private void subscribePressed(CrmProduct product, CrmProduct.PaymentOption cycle) {
        // A user without stored credentials is shown a login prompt and returns here. The prompt
        // carries a subscription intent with FLAG_ACTIVITY_CLEAR_TOP, and nothing is purchased on
        // this path.
        if (!CredentialManager.getInstance(getContext()).hasCredentials()) {
            Intent intent = IntentHelper.newSubscriptionIntent(requireContext());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DialogUtil.displayLoginPromptDialog(getContext(), intent, false);
            return;
        }

        Intent intent = new Intent(getContext(), PurchaseActivity.class);
        // Hands PurchaseActivity a list with a single pair of product id and the option's campaign
        // id, wrapped in the params extra.
        CrmProductPurchaseModelInitParams params = new CrmProductPurchaseModelInitParams(
                Collections.singletonList(new Pair<>(product.getCrmProductId(), cycle.getCampaignId())),
                true, null);
        intent.putExtra("params", params);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDestroy, so purchase events arrive
        // for the whole fragment lifetime, including while it is stopped.
        EventBus.getDefault().register(this);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("product")) {
            productId = arguments.getInt("product");
        }
        subscriptionsViewModel = new ViewModelProvider(requireActivity()).get(SubscriptionsViewModel.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The style has to be set before super builds the dialog, otherwise the frameless style is
        // not applied to it.
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_recycler_view, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onPurchaseCompleted(PurchaseCompletedEvent event) {
        // A finished purchase refreshes all view model data, and the updated products come back
        // through the stream set up in onStart.
        this.subscriptionsViewModel.refreshAll(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivirelAnalytics.INSTANCE.logScreenView("subscription-details-view");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each emission of subscribed products starts an inner subscription to the store products.
        // The inner stream emits one combined list per store update, flattened into single
        // products and filtered by id.
        disposable.add(subscriptionsViewModel.observeSubscribedProducts()
                .flatMap(subscribedProducts -> subscriptionsViewModel.observeProducts()
                        .map(storeProducts -> {
                            // Subscribed products come first, so when an id appears in both lists
                            // the store entry is delivered last and is the one the adapter finally
                            // holds.
                            List<CrmProduct> result = new ArrayList<>(subscribedProducts);
                            result.addAll(storeProducts);
                            return result;
                        })
                )
                .flatMapIterable(item -> item)
                .filter(current -> current.getCrmProductId().equals(productId))
                .subscribe(current -> {
                    // productChanged runs before setProduct, so the status and overlap streams for
                    // this product are already subscribed when its rows are built.
                    productChanged(current);
                    adapter.setProduct(current);
                }));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every stream, including in-flight end-subscription requests, so no adapter
        // callbacks fire while the fragment is stopped.
        disposable.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getShowsDialog()) {
            // Only in dialog mode is the minimum width set to 85% of the screen width, for example
            // 0.85 × 1080 px = 918 px.
            view.setMinimumWidth((int) (view.getResources().getDisplayMetrics().widthPixels * 0.85F));
        }
        // The adapter calls back through method references to this fragment, so each row action
        // runs on the fragment's current context and view model.
        adapter = new ViewAdapter(view.getResources(), this::endSubscriptionPressed,
                this::subscribePressed,
                this::activateSubscriptionPressed);
        recyclerView = view.findViewById(R.id.recycler);
        // A grid with a span count of 1 lays the rows out as one vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1,
                RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int index = parent.getChildAdapterPosition(view);
                // Spacing is set in dp and scaled by screen density. For example, 32 dp at density
                // 2.75 gives 88 px on each side.
                float padding = view.getResources().getBoolean(R.bool.small_screen) ? 24F : 32F;
                int size = (int) (view.getResources().getDisplayMetrics().density * padding);
                // Only the first row gets a top offset. The other rows get only left, right and
                // bottom offsets, so the gap between two rows is one size, not two.
                if (index == 0) {
                    outRect.set(size, size, size, size);
                } else {
                    outRect.set(size, 0, size, size);
                }
            }
        });
    }

    /**
     * Adapter class for the Product Details recycler view.
     */
    private static class ViewAdapter extends CustomizableAdapter {

        private final Resources resources;
        /**
         * Stored as raw types. The constructor's typed parameters fix what each callback accepts.
         */
        private final Consumer activateSubscriptionFunction;
        private final BiConsumer subscribeFunction;
        private final Consumer endSubscriptionFunction;
        private CrmProduct product;
        private AccountStatus accountStatus;
        /**
         * Set by the overlap stream in productChanged. When true it hides the purchase row.
         */
        private boolean isOverlappingProduct = false;

        /**
         * @param resources          Resources.
         * @param endFunction        Function for handling quit button presses on subscribed products.
         * @param subscribeFunction  Function for handling subscribe button presses on unsubscribed products.
         * @param activateFunction   Function for handling activate button presses on unactivated products.
         */
        public ViewAdapter(Resources resources, Consumer<SubscribedCrmProduct> endFunction,
                           BiConsumer<CrmProduct, CrmProduct.PaymentOption> subscribeFunction,
                           Consumer<AccountStatus> activateFunction) {
            this.resources = resources;
            this.activateSubscriptionFunction = activateFunction;
            this.endSubscriptionFunction = endFunction;
            this.subscribeFunction = subscribeFunction;
        }

        /**
         * Each setter stores its value and calls notifyDataSetChanged, so the whole list is
         * rebuilt from the count suppliers in getViewTypes.
         */
        private void setAccountStatus(AccountStatus status) {
            this.accountStatus = status;
            notifyDataSetChanged();
        }

        private void setOverlappingProduct(boolean overlappingProduct) {
            this.isOverlappingProduct = overlappingProduct;
            notifyDataSetChanged();
        }

        private void setProduct(CrmProduct product) {
            this.product = product;
            notifyDataSetChanged();
        }

        /**
         * Lists the rows in display order: general, activate, contract, default channels,
         * selectable channels, extra channels, purchase. Each entry has a count supplier that
         * returns 0 or 1 from the current state, and every bind lambda relies on its supplier
         * having already checked that product and channel data are not null.
         */
        @Override
        ViewType[] getViewTypes() {
            return new ViewType[]{
                    new ViewType<DetailsGeneral, CrmProduct>(DetailsGeneral.class,
                            R.layout.subscriptions_details_general_view, DetailsGeneral::new, (holder, addressList) ->
                            holder.bind(product), () -> product != null ? 1 : 0),
                    new ViewType<DetailsActivate, AccountStatus>(DetailsActivate.class,
                            R.layout.subscriptions_details_activate_view,
                            (value) -> new DetailsActivate(value, activateSubscriptionFunction), (holder, bundle) ->
                            holder.bind(accountStatus), () -> accountStatus != null ? 1 : 0),
                    new ViewType<DetailsContract, SubscribedCrmProduct>(DetailsContract.class,
                            R.layout.subscriptions_details_contract_view,
                            (value) -> new DetailsContract(value, endSubscriptionFunction),
                            (holder, bundle) ->
                                    holder.bind((SubscribedCrmProduct) product),
                            () -> product instanceof SubscribedCrmProduct ? 1 : 0),
                    new ViewType<DetailsChannels, List<Channel>>(DetailsChannels.class,
                            R.layout.subscriptions_details_channels_view, DetailsChannels::new,
                            (holder, bundle) ->
                                    holder.bind(product.getChannelData().getChannels(),
                                            resources.getString(R.string.package_default_channels), null),
                            () -> product != null && product.getChannelData() != null &&
                                    !Utility.isEmpty(product.getChannelData().getChannels()) ? 1 : 0),
                    new ViewType<DetailsChannels, List<Channel>>(DetailsChannels.class,
                            R.layout.subscriptions_details_channels_view, DetailsChannels::new,
                            (holder, bundle) -> {
                                // Reached only when the count supplier found a non-empty list of
                                // customizable channels.
                                List<Channel> channels = product.getChannelData().getCustomizableChannels();
                                String title = resources.getString(R.string.package_selectable_channels);
                                // The subscribed version does not show how many additional channels
                                // you can select.
                                String text = product instanceof SubscribedCrmProduct ? null :
                                        resources.getString(
                                                R.string.package_selectable_channels_description_template,
                                                product.getChannelData().getCustomizableChannelCount());
                                holder.bind(channels, title, text);
                            },
                            () -> product != null && product.getChannelData() != null &&
                                    !Utility.isEmpty(product.getChannelData().getCustomizableChannels()) ? 1 : 0),
                    new ViewType<DetailsChannels, List<Channel>>(DetailsChannels.class,
                            R.layout.subscriptions_details_channels_view, DetailsChannels::new, (holder, bundle) -> {
                        // The price is divided by 100F before formatting, so a stored 499 is shown
                        // as 4.99.
                        List<Channel> channels = product.getChannelData().getChargeableChannels();
                        String title = resources.getString(R.string.package_extra_channels);
                        String text = product instanceof SubscribedCrmProduct ? null :
                                resources.getString(R.string.package_extra_channels_description_template,
                                        product.getChannelData().getChargeableChannelPrice() / 100F);
                        // As with selectable channels, the description is null for a product that
                        // is already subscribed, so only the title and channels are bound.
                        holder.bind(channels, title, text);
                    }, () -> product != null && product.getChannelData() != null &&
                            !Utility.isEmpty(product.getChannelData().getChargeableChannels()) ? 1 : 0),
                    new ViewType<DetailsPurchase, CrmProduct>(DetailsPurchase.class,
                            R.layout.subscriptions_details_purchase_view,
                            (value) -> new DetailsPurchase(value, subscribeFunction), (holder, bundle) ->
                            holder.bind(product), () -> product != null && !(product instanceof SubscribedCrmProduct) &&
                            !isOverlappingProduct ? 1 : 0)
            };
        }
    }

}
