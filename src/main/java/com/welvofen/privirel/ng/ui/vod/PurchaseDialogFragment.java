/*
 * Runs the purchase dialog for the PurchaseModel that the host activity carries in its "model"
 * intent extra. When the model offers several choices, a selection child lists the products and
 * coupons; otherwise the default product goes straight to cart creation. A chosen product is
 * checked against login state, a cart is built through the shared CartManager, and a confirmation
 * child then lists the cart's payment methods, enabling confirm only when PIN, terms and
 * requirement rules are met. Confirming calls back into this fragment's doPurchase, and the
 * CartManager listen stream then reports the outcome. Success posts PurchaseCompletedEvent and
 * either finishes the activity or shows a thanks page that polls account status.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.InformationDialogFragment;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.mediamorph.WatchablePurchaseUtil;
import com.welvofen.privirel.ng.ui.model.PurchaseModel;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.common.util.BiConsumer;

import io.reactivex.Flowable;
import io.reactivex.Notification;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.reactivestreams.Publisher;

import retrofit2.HttpException;

import ru.noties.markwon.Markwon;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Coupon;
import privirel.ng.data.partnerapi.EvvAccountStatus;
import privirel.ng.mediamorph.CartManager;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.data.Cart;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.PaymentMethod;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.PurchaseError;
import privirel.ng.mediamorph.data.Quality;
import privirel.ng.mediamorph.data.ServiceProduct;
import privirel.ng.mediamorph.data.UpcomingOfferReleaseDates;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.restapi.RestAPI;

/**
 * Host dialog whose child fragments (selection, confirmation, thanks) are swapped into
 * R.id.dialog_content. Children reach it through getParentFragment and call its package-private
 * methods.
 */
public class PurchaseDialogFragment extends DialogFragment {
    private static final String TAG = PurchaseDialogFragment.class.getSimpleName();
    /**
     * Holds cart-listener subscriptions from onStart and purchasableSelected. It is cleared, not
     * disposed, in onStop, so the same container can take new subscriptions on the next start.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Read once from the activity intent. While it stays null, onCreate starts no flow at all.
     */
    private PurchaseModel model;
    private TextView errorText;
    /**
     * Registered on the child fragment manager, so any earlier error text is hidden each time a
     * child fragment starts. clearError dereferences errorText, so this relies on onViewCreated
     * having run before a child starts.
     */
    private FragmentManager.FragmentLifecycleCallbacks lifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
            clearError();
        }
    };

    public static PurchaseDialogFragment newInstance() {
        return new PurchaseDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Only the first onCreate reads the extra; a model already set is kept.
        if (activity != null && model == null)
            model = activity.getIntent().getParcelableExtra("model");
        if (model == null) return;

        // Child fragments already exist when the fragment manager restores state, so the initial
        // child is not replaced or duplicated.
        if( getChildFragmentManager().getFragments().size() != 0 )
            return;

        // With several choices the user picks from a list. Otherwise the default product is
        // selected at once with no coupon, and showConfirmation later swaps in the confirmation
        // child once the cart exists.
        if (model.hasMultipleChoices()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.dialog_content, PurchaseSelectionFragment.newInstance())
                    .commit();
        } else {
            // Start purchase right away.
            if( model.getDefaultServiceProduct() != null )
                purchasableSelected( model.getDefaultServiceProduct(), model.getDefaultPaymentOption(), null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The false flag limits the callbacks to direct children of this dialog. They are removed
        // again in onDestroyView, so a recreated view registers exactly once.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(lifecycleCallbacks, false);
        return inflater.inflate(R.layout.purchase_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        errorText = view.findViewById(R.id.error_text);
    }

    @Override
    public void onStart() {
        super.onStart();
        // listen() delivers Notification<Boolean> values; onCartChanged treats an onNext of true
        // as a completed purchase.
        disposables.add(PrivirelApplication.getInstance().getCartManager().listen()
                .subscribe(this::onCartChanged));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getChildFragmentManager().unregisterFragmentLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops cart listening while the dialog is not visible; onStart subscribes again.
        disposables.clear();
    }

    /**
     * Set by doPurchase. onCartChanged reads it to choose between showing ViaplayThanksFragment
     * and finishing the activity.
     */
    private boolean isViaplay = false;

    /**
     * Starts payment for the chosen product. The flag is true when the product's entertainment
     * service equals one of three RestAPI.ProductServiceId values. A product with no entertainment
     * service that is a Purchasable goes through purchase with the watchable and the save-card
     * choice. Everything else goes through purchaseService, which receives no save-card flag.
     * Neither call returns a result here; the outcome arrives through the listen stream.
     */
    private void doPurchase(ServiceProduct purchasable, PaymentMethod method, String pin, boolean saveCreditCard) {
        isViaplay = RestAPI.ProductServiceId.Viaplaytm.toString().equals(purchasable.getEntertainmentService())
                || RestAPI.ProductServiceId.Viaplaygold.toString().equals(purchasable.getEntertainmentService())
                || RestAPI.ProductServiceId.Aitio.toString().equals(purchasable.getEntertainmentService());

        CartManager cartManager = PrivirelApplication.getInstance().getCartManager();
        if (purchasable.getEntertainmentService() == null && purchasable instanceof Purchasable)
            cartManager.purchase(requireActivity(), model.getWatchable(), (Purchasable) purchasable, method, pin, saveCreditCard);
        else
            cartManager.purchaseService(
                    requireActivity(),
                    purchasable,
                    method,
                    pin);
    }

    /**
     * Entry point for a chosen product, from onCreate or from PurchaseSelectionFragment. Without
     * stored credentials it shows a login prompt and stops. Otherwise it resets the cart, resolves
     * the real product to buy, creates a cart for it and shows the confirmation page. Failures are
     * shown through handleError.
     */
    private void purchasableSelected(ServiceProduct purchasable, CrmProduct.PaymentOption paymentOption, @Nullable Coupon coupon) {
        CredentialManager credentialManager = CredentialManager.getInstance(requireContext());
        if (!credentialManager.hasCredentials()) {
            Watchable watchable = model.getWatchable();
            // The prompt's vod flag is true only for a product that is neither a CrmProduct nor
            // tied to an entertainment service.
            boolean vod = !(purchasable instanceof CrmProduct) && purchasable.getEntertainmentService() == null;
            Intent intent = requireActivity().getIntent();
            // The prompt gets the current activity's own intent, marked with from_login and
            // FLAG_ACTIVITY_CLEAR_TOP, which clears activities stacked above an existing instance
            // of that activity when it is started.
            intent.putExtra("from_login", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DialogUtil.displayLoginPromptDialog(requireContext(), purchasable, watchable, intent, vod );
            return;
        }

        CartManager cartManager = PrivirelApplication.getInstance().getCartManager();
        // Resetting before createCart means cart state from an earlier selection is not carried
        // into this one.
        cartManager.reset();

        Single<ServiceProduct> productSingle;
        // A non-CRM service product that is incomplete, or that has the HBO service id, is swapped
        // for the first product the service lists, skipping ones that need net PVR unless the user
        // has it. firstOrError fails when none qualifies, and that failure reaches handleError as
        // an Unknown error.
        if (!(purchasable instanceof CrmProduct) && purchasable.getEntertainmentService() != null
                && (purchasable.isIncomplete() || RestAPI.ProductServiceId.HBO.toString().equals(purchasable.getEntertainmentService()) )) {
            // Fetch purchasable only when it's a product without content, or an HBO subscription product.
            productSingle = WatchablePurchaseUtil.getProductsForEntertainmentService(purchasable.getEntertainmentService()).flatMapObservable(Observable::fromIterable)
                    .filter(p -> !p.getRequiresNetpvrService() || credentialManager.useNetPvr())
                    .firstOrError();
        } else { // Purchasable.
            // Products of any other kind are used exactly as passed in.
            productSingle = Single.just(purchasable);
        }

        // Zipping the product alongside the cart hands the success handler the product that was
        // actually resolved, which can differ from the one passed in. The listen subscription is
        // added again here next to the one from onStart.
        disposables.addAll(
                cartManager.listen().subscribe(this::onCartChanged),
                productSingle.flatMap(p ->
                        cartManager.createCart(
                                model.getPaymentDimensions(),
                                model.getWatchable(),
                                p,
                                paymentOption,
                                true
                        ).zipWith(Single.just(p), Pair::create)
                ).subscribe(cartProductPair -> {
                    // On cart created
                    ServiceProduct p = cartProductPair.second;
                    // The coupon goes onto the cart only after the cart exists, because
                    // addCouponToCart acts on the cart just created.
                    if(coupon != null) {
                        Analytics.event("User actions","Use coupon").send();
                        cartManager.addCouponToCart(coupon);
                    }
                    // The confirmation page gets the resolved product and the coupon so it can
                    // describe them.
                    showConfirmation(p,coupon);
                }, e -> {
                    Utility.Log.d(TAG, "failed to create cart");
                    // Cart creation errors, including the resolution error above, share the same
                    // error mapping.
                    handleError(e);
                })
        );
    }

    /**
     * Maps a failure to a message in the error text. HTTP 401 means a bad PIN code. Any other HTTP
     * code is first offered to PurchaseError.handleGeoBlockError, and the Unknown text is shown
     * only when that returns false; for example, a 500 it does not handle ends as Unknown. A
     * non-HTTP error with the message "redirect_payment_error" means a card payment failure, and
     * any other error is Unknown.
     */
    private void handleError(Throwable e) {
        if (e instanceof HttpException) {
            int code = ((HttpException) e).code();
            if (code == 401)
                setErrorMessage(TvodPurchaseHelper.PurchaseError.InvalidPinCode);
            else if (!PurchaseError.handleGeoBlockError(e, getParentFragmentManager()))
                setErrorMessage(TvodPurchaseHelper.PurchaseError.Unknown);
        } else if ("redirect_payment_error".equals(e.getMessage())) {
            // Matched by exact message text, so any other wording of this failure falls through to
            // Unknown.
            setErrorMessage(TvodPurchaseHelper.PurchaseError.CreditCardPaymentError);
        } else
            setErrorMessage(TvodPurchaseHelper.PurchaseError.Unknown);
    }

    /**
     * Needs errorText from onViewCreated; a call before the view exists would fail on the null
     * field.
     */
    private void setErrorMessage(TvodPurchaseHelper.PurchaseError error) {
        String message = TvodPurchaseHelper.getErrorMessage(error, getResources());
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void clearError()
    {
        errorText.setVisibility(View.GONE);
    }

    /**
     * Only an onNext carrying true counts as completion. An onNext of false and an onError both
     * fall to the logging branch.
     */
    private void onCartChanged(Notification<Boolean> notification) {
        if (notification.isOnNext() && notification.getValue().equals(true)) {
            // The cart and the cached view definitions are cleared so later screens show the new
            // ownership state.
            PrivirelApplication.getInstance().getCartManager().reset();
            PrivirelApplication.getInstance().getViewDefinitionManager().clear();
            // Announces completion to any EventBus subscriber of PurchaseCompletedEvent.
            EventBus.getDefault().post( new PurchaseCompletedEvent() );
            // For the three services matched in doPurchase, the dialog stays open with a thanks
            // page; for everything else the host activity closes.
            if( isViaplay ) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.dialog_content, ViaplayThanksFragment.newInstance() )
                        .commit();
            }
            else
                requireActivity().finish();
        } else {
            Utility.Log.e(TAG, "error", notification.getError());
        }
    }

    /**
     * Swaps in the confirmation page. It always passes the model's default payment option, so the
     * option given to purchasableSelected is used only for building the cart.
     */
    private void showConfirmation(ServiceProduct purchasable, @Nullable Coupon coupon) {
        CrmProduct.PaymentOption paymentOption = model.getDefaultPaymentOption();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction().replace(R.id.dialog_content, ConfirmPurchaseFragment.newInstance(purchasable, paymentOption, coupon));

        // Add back action support if came from purchase selection.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        // A back-stack entry is added only when the single current child is the selection list, so
        // back returns to that list. In the direct path there is nothing to return to.
        if (childFragments.size() == 1 && childFragments.get(0) instanceof PurchaseSelectionFragment)
            ft.addToBackStack(null);

        ft.commit();
    }

    // called when the purchase was completed
    public static class PurchaseCompletedEvent {
    }

    /**
     * Thanks page shown after a completed purchase for the matched services. It polls the account
     * status until the account is active or offers a sign-up URL, and then reveals the activate
     * button.
     */
    public static class ViaplayThanksFragment extends Fragment {

        private Disposable disposable;

        /**
         * Last status received; null until the first successful poll.
         */
        private EvvAccountStatus status;

        private View progress;
        private View activateButton;
        public static Fragment newInstance() {
            return new ViaplayThanksFragment();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.viaplay_thanks, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            progress = view.findViewById(R.id.progress);
            activateButton = view.findViewById(R.id.activate_button);
            // Opens the sign-up page in a web view only when a status has arrived, the account is
            // inactive and the URL is not empty. In any other state the click does nothing.
            activateButton.setOnClickListener(v -> {
                if (status != null && !status.isActive()) {
                    if( !Utility.isEmpty( status.getSignUpUrl()) ) {
                        ActivityUtil.openUrlToWebView(getContext(), status.getSignUpUrl());
                    }
                }
            });

            // Closing ends the host activity, and the dialog with it.
            view.findViewById(R.id.close_button).setOnClickListener((v) -> requireActivity().finish());
        }

        @Override
        public void onStart() {
            super.onStart();
            // Taken once per start, so the retry window is measured from when polling began rather
            // than from each attempt.
            long currentTime = System.currentTimeMillis();
            progress.setVisibility(View.VISIBLE);
            RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();
            // An inactive account without a sign-up URL counts as not ready yet. A bare Throwable
            // is raised so that retryWhen tries again.
            disposable = restAPI.getViaplayAccountStatus().flatMap(accountStatus -> {
                if (!accountStatus.isActive() && Utility.isEmpty(accountStatus.getSignUpUrl()))
                    return Single.error(new Throwable());
                return Single.just(accountStatus);
            }).retryWhen(flow -> flow.flatMap(throwable -> this.retryAfterDelay(currentTime, throwable)))
                    .subscribe(accountStatus -> {
                        // Success hides the spinner and shows the button; the button's click
                        // listener then decides what to do from status.
                        status = accountStatus;
                        progress.setVisibility(View.GONE);
                        activateButton.setVisibility(View.VISIBLE);
                    }, e -> {
                        // Reached once retries stop. The button is made INVISIBLE, so it keeps its
                        // space in the layout.
                        Utility.Log.e(TAG, "Error getting viaplay status", e);
                        progress.setVisibility(View.GONE);
                        activateButton.setVisibility(View.INVISIBLE);
                    });
        }

        /**
         * Decides the next retry step. An IOException, or 60 seconds or more since start, ends
         * retrying by passing the error on. Otherwise it waits 2 seconds and then resubscribes.
         * For example, an account stuck as inactive without a URL is polled about every 2 seconds
         * until the 60-second mark, and then the error branch runs.
         */
        private Publisher retryAfterDelay(long startTime, Throwable throwable) throws Exception {
            if (throwable instanceof IOException || System.currentTimeMillis() - startTime >=  60  * 1000) {
                return Flowable.error(throwable);
            }
            return Flowable.timer(2, TimeUnit.SECONDS);
        }

        @Override
        public void onStop() {
            super.onStop();
            // Disposing stops any pending timer. The next onStart begins a new poll with a new
            // 60-second window.
            if (disposable != null) {
                disposable.dispose();
                disposable = null;
            }
        }
    }

    /**
     * Row for payment type 6, which asks for strong identification; the button starts the
     * registration flow.
     */
    static class IdentificationHolder extends RecyclerView.ViewHolder {

        private final IconButton identificationButton;

        public IdentificationHolder(View itemView) {
            super(itemView);
            identificationButton = itemView.findViewById(R.id.identification_button);
        }
    }

    /**
     * Row for type 4. The checkbox must be ticked before confirm enables when the cart demands EST
     * terms acceptance.
     */
    static class EstTermsHolder extends RecyclerView.ViewHolder {

        private final CheckBox agreeEst;
        private final TextView agreeText;

        public EstTermsHolder(View itemView) {
            super(itemView);

            agreeEst = itemView.findViewById(R.id.agree_est);
            agreeText = itemView.findViewById(R.id.agree_est_text);
        }
    }

    /**
     * Row for type 3 (redirect methods). It shows two visual states, and switchMethod toggles
     * between them when the group holds both card payment types.
     */
    static class CreditHolder extends RecyclerView.ViewHolder {

        private final CheckBox saveCard;
        private final TextView switchMethod;
        private final TextView title;
        private final TextView description;
        private final TextView label;
        private final ImageView cardIcon;

        public CreditHolder(View itemView) {
            super(itemView);

            saveCard = itemView.findViewById(R.id.save_card_checkbox);
            cardIcon = itemView.findViewById(R.id.credit_card_icon);
            title = itemView.findViewById(R.id.title);
            label = itemView.findViewById(R.id.label);
            description = itemView.findViewById(R.id.description);
            switchMethod = itemView.findViewById(R.id.change_type_text);

        }

        /**
         * The visible saveCard checkbox marks this state; bindCreditHolder's toggle reads that
         * visibility to tell which state is showing.
         */
        void showNewCardState() {
            saveCard.setVisibility(View.VISIBLE);
            cardIcon.setVisibility(View.GONE);
            title.setText(R.string.pay_with_another_card);
            description.setVisibility(View.VISIBLE);
            switchMethod.setText(R.string.pay_with_saved_card);
            label.setText(R.string.save_card);
            switchMethod.setVisibility(View.VISIBLE);
        }

        /**
         * The label is filled from the method's card info (issuer and masked number), so the
         * method must carry credit card info.
         */
        void showSavedCardState(PaymentMethod paymentMethod) {
            saveCard.setVisibility(View.GONE);
            cardIcon.setVisibility(View.VISIBLE);
            title.setText(R.string.pay_with_saved_card);
            description.setVisibility(View.GONE);
            switchMethod.setText(R.string.pay_with_another_card);
            // Formatted with the saved_credit_card string resource, which takes the issuer and the
            // masked number as arguments.
            label.setText(itemView.getResources().getString(R.string.saved_credit_card, paymentMethod.getCreditCardInfo().getIssuer(), paymentMethod.getCreditCardInfo().getMaskedPan()));
            switchMethod.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row for type 2 (oneClick methods); bound with empty info and a hidden title.
     */
    static class SingleClickViewHolder extends RecyclerView.ViewHolder {

        private final TextView info;
        private final View title;

        public SingleClickViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.card_info);
        }
    }

    /**
     * Row for type 1 (pinCode methods). The field's text becomes the PIN sent with the purchase.
     */
    static class PinViewHolder extends RecyclerView.ViewHolder {
        final EditText pinCode;

        private final View pinLost;

        public PinViewHolder(View itemView) {
            super(itemView);
            pinCode = itemView.findViewById(R.id.pin_code);
            pinLost = itemView.findViewById(R.id.pin_code_lost);
        }
    }

    /**
     * One layout shared by types 7 to 10; each type puts a different restriction text into it.
     */
    static class CredibilityHolder extends RecyclerView.ViewHolder {
        private final TextView text;

        public CredibilityHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.credibility_text);
        }
    }

    /**
     * Row for type 5; shown above the list whenever the cart has legal information, which must
     * then be agreed to.
     */
    static class LegalHolder extends RecyclerView.ViewHolder {
        private final TextView legalText;
        private final CheckBox legalAgree;

        public LegalHolder(View itemView) {
            super(itemView);

            legalText = itemView.findViewById(R.id.legal_text);
            legalAgree = itemView.findViewById(R.id.legal_agree);
        }
    }

    /**
     * Row for type 0, which holds the horizontal selector of payment method groups.
     */
    static class MethodsHolder extends RecyclerView.ViewHolder {

        final RecyclerView methods;

        public MethodsHolder(View itemView) {
            super(itemView);

            methods = itemView.findViewById(R.id.recycler);
        }
    }

    /**
     * One tile in that horizontal selector.
     */
    static class MethodTypeHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final View selectedCheck;
        private final ImageView icon;

        public MethodTypeHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            selectedCheck = itemView.findViewById(R.id.selected);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Horizontal selector over payment method groups. Each tile's tag holds its position; a click
     * stores it as selected, rebinds every tile and reports the group to the PaymentMethodAdapter
     * that owns this adapter.
     */
    private static class PaymentMethodSelectionAdapter extends RecyclerView.Adapter<MethodTypeHolder> {
        /**
         * Same group objects that PaymentMethodAdapter keeps, copied into this adapter's own list.
         */
        private final List<PaymentMethodAdapter.PaymentMethodHolder> methods = new ArrayList<>();
        /**
         * Index into methods. setMethods sets it to the first usable group, and getSelectedMethod
         * pulls it back into range.
         */
        private int selected = 0;
        private Consumer<PaymentMethodAdapter.PaymentMethodHolder> selectionChangedListener;

        private View.OnClickListener clickListener = v -> {
            // Null only for a tile that has not been bound yet, since onBindViewHolder sets the
            // position as the tag.
            Integer tag = (Integer) v.getTag();
            if (tag != null) {
                selected = tag;
                notifyDataSetChanged();
                // The listener comes from the constructor, so it is always set once the adapter
                // exists.
                selectionChangedListener.accept(methods.get(selected));
            }
        };

        PaymentMethodSelectionAdapter(Consumer<PaymentMethodAdapter.PaymentMethodHolder> selectionChangedListener) {
            this.selectionChangedListener = selectionChangedListener;
        }

        @Override
        public MethodTypeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MethodTypeHolder holder = new MethodTypeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_purchase_method_selector, parent, false));
            holder.itemView.setOnClickListener(clickListener);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MethodTypeHolder holder, int position) {
            PaymentMethodAdapter.PaymentMethodHolder method = methods.get(position);

            // A group's label and icon come from its first method; for a merged card group that is
            // whichever card method came first.
            holder.title.setText(getMethodName(method.methods.get(0).getPaymentType()));
            holder.icon.setImageResource(getMethodIcon( method.methods.get(0).getPaymentMethodType()) );
            // The selected tile looks selected and stays clickable only when some method in its
            // group is usable. A selected group with no usable method is shown disabled without
            // the check mark.
            if (position == selected) {
                boolean ableToUse = method.methods.stream().anyMatch(PaymentMethod::ableToUse);
                holder.itemView.setSelected(ableToUse);
                holder.itemView.setEnabled(ableToUse);
                holder.selectedCheck.setVisibility(ableToUse ? View.VISIBLE : View.GONE);

            } else {
                // Unselected tiles stay enabled even if unusable, so such a group can still be
                // picked; the main list then shows its restriction row.
                holder.itemView.setSelected(false);
                holder.itemView.setEnabled(true);
                holder.selectedCheck.setVisibility(View.GONE);
            }

            holder.itemView.setTag(position);
        }

        /**
         * Maps the method type to an icon resource: invoice art for pinCode, card art for oneClick
         * and redirect, and 0 for any other type.
         */
        private int getMethodIcon(PaymentMethod.PaymentMethodType paymentMethodType) {
            switch(paymentMethodType ) {
                case pinCode:
                    return R.drawable.ic_invoice;
                case oneClick:
                case redirect:
                    return R.drawable.credit_card_regular;
                default:
                    return 0;
            }
        }

        /**
         * Maps the payment type to a label resource. Both card payment types share one label, and
         * any type not listed maps to 0.
         */
        private int getMethodName(PaymentMethod.PaymentType paymentType){
            switch(paymentType) {
                case invoice:
                    return R.string.vod_payment_method_bill;
                case creditCard:
                case creditCardAgreement:
                    return R.string.vod_payment_method_credit_card;
                case free:
                    return R.string.vod_payment_method_free;
                case admin:
                    return R.string.vod_payment_method_admin;
                default:
                    return 0;
            }
        }

        @Override
        public int getItemCount() {
            return methods.size();
        }

        /**
         * Replaces the groups and preselects the first group with a usable method. For example,
         * with [invoice not usable, card usable] selected becomes 1. With none usable it stays at
         * 0.
         */
        public void setMethods(List<PaymentMethodAdapter.PaymentMethodHolder> methods) {
            this.methods.clear();
            this.methods.addAll(methods);
            selected = 0;
            for (int i = 0; i < this.methods.size(); i++) {
                if (this.methods.get(i).methods.stream().anyMatch(PaymentMethod::ableToUse)) {
                    selected = i;
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the selected group, resets an out-of-range index back to 0, and returns null
         * only when there are no groups.
         */
        public PaymentMethodAdapter.PaymentMethodHolder getSelectedMethod() {
            PaymentMethodAdapter.PaymentMethodHolder holder = null;
            if (selected < methods.size() && methods.size() > 0) {
                holder = methods.get(selected);
            } else if (methods.size() > 0) {
                selected = 0;
                holder = methods.get(selected);
            }
            return holder;
        }
    }

    /**
     * Main list on the confirmation page. It builds rows for an optional legal notice, the group
     * selector, optional EST terms and a detail row for the selected group. The confirm button's
     * tags carry the shared state. Its plain tag holds the chosen PaymentMethod, and keyed tags
     * hold the PIN field, save-card checkbox, EST checkbox and legal checkbox. Both
     * updateConfirmButtonState and ConfirmPurchaseFragment's click handler read these tags.
     */
    private static class PaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Groups built by setMethods: all card methods share one group, and each other method has
         * its own.
         */
        private final List<PaymentMethodHolder> methods = new ArrayList<>();
        /**
         * Called with a method and a trimmed PIN when the PIN field is submitted from the
         * keyboard.
         */
        private final BiConsumer<PaymentMethod, String> confirmListener;
        private View.OnClickListener openEstAgreementListener;
        private View.OnClickListener identificationListener;
        /**
         * The confirm button owned by ConfirmPurchaseFragment; its tags are written during
         * binding.
         */
        private View confirm;
        /**
         * When true, an EST terms row is added and its checkbox must be ticked.
         */
        private boolean requireEstTerms;
        /**
         * Group whose detail row is shown; getItemViewType reads its type, so it must be set
         * before any rows exist.
         */
        private PaymentMethodHolder selected = null;
        @Nullable
        private String legalInformation;
        /**
         * Created in the constructor and shared by every selector row this adapter makes.
         */
        private PaymentMethodSelectionAdapter selectionAdapter;
        /**
         * Re-checks the confirm button after every edit, so typing the first PIN character can
         * enable it.
         */
        private TextWatcher pinChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateConfirmButtonState();
            }
        };

        private PaymentMethodAdapter(View confirm,
                                     BiConsumer<PaymentMethod, String> confirmListener,
                                     View.OnClickListener openEstAgreementListener,
                                     View.OnClickListener identificationListener) {
            this.confirm = confirm;
            this.confirmListener = confirmListener;
            this.openEstAgreementListener = openEstAgreementListener;
            this.identificationListener = identificationListener;
            // A tile change swaps the selected group and rebinds the whole list, so the detail row
            // is rebuilt for the new group's type.
            selectionAdapter = new PaymentMethodSelectionAdapter((selected) -> {
                this.selected = selected;
                notifyDataSetChanged();
            });
        }

        /**
         * Keyboard submit path. The field is read through its own keyed tag and the method through
         * its plain tag, and nothing is sent while that tag is null.
         */
        private void pinConfirm(View v) {
            EditText codeText = (EditText) v.getTag(R.id.pin_code);
            PaymentMethod paymentMethod = (PaymentMethod) v.getTag();
            if (paymentMethod != null) {
                confirmListener.accept(paymentMethod, codeText.getText().toString().trim());
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // View types: 0 selector, 1 PIN, 2 one-click, 3 card, 4 EST terms, 5 legal, 6
            // identification, 7 to 10 restriction texts. The numbers match
            // PaymentMethodHolder.type and getItemViewType.
            if (viewType == 0) {
                MethodsHolder methodHolder = new MethodsHolder(inflater.inflate(R.layout.vod_purchase_payment_method_list, parent, false));

                methodHolder.methods.setAdapter(selectionAdapter);
                methodHolder.methods.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
                // The nested horizontal list wraps its content height, so the selector row is as
                // tall as its tiles.
                methodHolder.methods.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                methodHolder.methods.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                        // 8 dp gap after each tile, converted to pixels; at a display density of
                        // 2.0 that is 16 px.
                        outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getResources().getDisplayMetrics());
                    }
                });

                return methodHolder;
            } else if (viewType == 1) {
                PinViewHolder pinHolder = new PinViewHolder(inflater.inflate(R.layout.vod_purchase_pin_confirm, parent, false));

                // Lets the keyboard's done action submit the PIN directly; see onEditorAction.
                pinHolder.pinCode.setOnEditorActionListener(this::onEditorAction);
                pinHolder.pinCode.addTextChangedListener(pinChangeWatcher);

                // The lost-PIN link opens a hint popup next to the link.
                pinHolder.pinLost.setOnClickListener(v -> ActivityUtil.showPinHintPopup(v.getContext(), v));

                return pinHolder;
            } else if (viewType == 2) {
                return new SingleClickViewHolder(inflater.inflate(R.layout.vod_purchase_credit_card, parent, false));
            } else if (viewType == 3) {
                return new CreditHolder(inflater.inflate(R.layout.vod_purchase_credit_header, parent, false));
            } else if (viewType == 4) {
                EstTermsHolder estTermsHolder = new EstTermsHolder(inflater.inflate(R.layout.vod_purchase_est_terms, parent, false));
                // Tapping the agreement text opens the EST terms, while ticking the box re-checks
                // the confirm button.
                estTermsHolder.agreeText.setOnClickListener(openEstAgreementListener);
                estTermsHolder.agreeEst.setOnCheckedChangeListener((v, b) -> updateConfirmButtonState());
                return estTermsHolder;
            } else if (viewType == 5) {
                LegalHolder legalHolder = new LegalHolder(inflater.inflate(R.layout.vod_purchase_legal_information, parent, false));
                // Ticking or unticking the legal agreement re-checks the confirm button.
                legalHolder.legalAgree.setOnCheckedChangeListener((v, b) -> updateConfirmButtonState());
                return legalHolder;
            } else if (viewType == 6) {
                IdentificationHolder identificationHolder = new IdentificationHolder(inflater.inflate(R.layout.vod_purchase_identification_required, parent, false));
                // Starts the registration flow through the listener the confirmation page
                // supplied.
                identificationHolder.identificationButton.setOnClickListener(identificationListener);
                return identificationHolder;
            } else if (viewType == 7) {
                CredibilityHolder credibilityHolder = new CredibilityHolder(inflater.inflate(R.layout.vod_purchase_credibility_restriction, parent, false));
                // LinkMovementMethod makes links inside these restriction strings clickable; types
                // 8 to 10 repeat this with other texts.
                credibilityHolder.text.setText(R.string.purchase_restricted_age);
                credibilityHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
                return credibilityHolder;
            } else if (viewType == 8) {
                CredibilityHolder credibilityHolder = new CredibilityHolder(inflater.inflate(R.layout.vod_purchase_credibility_restriction, parent, false));
                credibilityHolder.text.setText(R.string.purchase_restricted_unpaid_invoices);
                credibilityHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
                return credibilityHolder;
            } else if (viewType == 9) {
                CredibilityHolder credibilityHolder = new CredibilityHolder(inflater.inflate(R.layout.vod_purchase_credibility_restriction, parent, false));
                credibilityHolder.text.setText(R.string.purchase_restricted_under_supervision);
                credibilityHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
                return credibilityHolder;
            } else if (viewType == 10) {
                CredibilityHolder credibilityHolder = new CredibilityHolder(inflater.inflate(R.layout.vod_purchase_credibility_restriction, parent, false));
                credibilityHolder.text.setText(R.string.purchase_restricted_general_credibility);
                credibilityHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
                return credibilityHolder;
            } else {
                // Any type number outside 0 to 10 is rejected.
                throw new IndexOutOfBoundsException();
            }
        }

        /**
         * Done with non-blank text hides the keyboard and submits at once, skipping the confirm
         * button. Any other action or blank text only re-checks the button, and returns false so
         * the field's default handling still runs.
         */
        private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().toString().trim().length() > 0) {
                UiUtility.hideSoftInput(v);
                pinConfirm(v);
                return true;
            } else {
                updateConfirmButtonState();
                return false;
            }
        }

        /**
         * Confirm is enabled only when all four checks pass. A PIN is needed only for pinCode
         * methods, and "  " trims to empty, which fails. EST and legal checks apply only when
         * those rows are required. The method itself must have no payment requirements. The plain
         * tag must already hold a method, because it is dereferenced.
         */
        private void updateConfirmButtonState() {
            PaymentMethod paymentMethod = (PaymentMethod) confirm.getTag();
            CheckBox estCheckBox = (CheckBox) confirm.getTag(R.id.agree_est);
            CheckBox legalCheckBox = (CheckBox) confirm.getTag(R.id.legal_agree);
            EditText pinCode = (EditText) confirm.getTag(R.id.pin_code);
            // A pinCode method with no PIN field bound yet counts as failing.
            boolean pinOkay = paymentMethod.getPaymentMethodType() != PaymentMethod.PaymentMethodType.pinCode || (pinCode != null && pinCode.getText().toString().trim().length() > 0);
            boolean estOkay = !requireEstTerms || (estCheckBox != null && estCheckBox.isChecked());
            boolean legalOkay = Utility.isEmpty(legalInformation) || (legalCheckBox != null && legalCheckBox.isChecked());
            // Any requirement, such as identification or credibility, keeps confirm disabled for
            // that method.
            boolean paymentOkay = Utility.isEmpty( paymentMethod.getPaymentRequirements() );
            confirm.setEnabled(pinOkay && estOkay && legalOkay && paymentOkay);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // With no selected group no row is bound; getItemCount is 0 in the usual empty cases.
            if (selected == null) return;

            List<PaymentMethod> selectedList = selected.methods;
            if (holder instanceof PinViewHolder) {
                PinViewHolder pinHolder = (PinViewHolder) holder;
                // The field stores itself under its keyed tag so pinConfirm can find it from the
                // view alone.
                pinHolder.pinCode.setTag(R.id.pin_code, pinHolder.pinCode);
                // A PIN row replaces any save-card checkbox left on the button by a card row from
                // an earlier group.
                confirm.setTag(R.id.save_card_checkbox, null);
                confirm.setTag(R.id.pin_code, pinHolder.pinCode);
                confirm.setTag(selectedList.get(0));
            } else if (holder instanceof CreditHolder) {
                CreditHolder creditHolder = (CreditHolder) holder;
                // A card row drops any stale PIN field reference; the click handler reads the
                // save-card checkbox for redirect methods.
                confirm.setTag(R.id.pin_code, null);
                confirm.setTag(R.id.save_card_checkbox, creditHolder.saveCard);

                bindCreditHolder(creditHolder, selectedList);
            } else if (holder instanceof SingleClickViewHolder) {
                SingleClickViewHolder pinHolder = (SingleClickViewHolder) holder;
                // One-click rows show no card info and no title.
                pinHolder.info.setText(null);
                pinHolder.title.setVisibility(View.GONE);
                confirm.setTag(selectedList.get(0));
            } else if (holder instanceof EstTermsHolder) {
                EstTermsHolder estTermsHolder = (EstTermsHolder) holder;
                confirm.setTag(R.id.agree_est, estTermsHolder.agreeEst);
                // EST and legal rows keep a method already chosen from this group, such as the
                // card picked in bindCreditHolder. They only fall back to the first method when
                // the current tag belongs to another group.
                if (!selectedList.contains(confirm.getTag()))
                    confirm.setTag(selectedList.get(0));
                estTermsHolder.agreeText.setText(HtmlCompat.fromHtml(holder.itemView.getContext().getString(R.string.est_agreement_label), HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else if (holder instanceof LegalHolder) {
                LegalHolder legalHolder = (LegalHolder) holder;

                // The legal text is rendered as Markdown with Markwon.
                Markwon.setMarkdown(legalHolder.legalText, legalInformation);

                confirm.setTag(R.id.legal_agree, legalHolder.legalAgree);
                if (!selectedList.contains(confirm.getTag()))
                    confirm.setTag(selectedList.get(0));
            } else {
                // The selector and restriction rows make the group's first method the one to
                // confirm.
                confirm.setTag(selectedList.get(0));
            }

            // Every bind re-checks the button, because each row can change the tags it depends on.
            updateConfirmButtonState();
        }

        /**
         * Sets up the card row. With one method: a creditCardAgreement method shows the saved-card
         * state with its card details, and any other shows the new-card state titled
         * pay_with_card, with no switch link. With several methods the group needs both types and
         * starts on the creditCardAgreement one. Otherwise it throws; for example, two creditCard
         * methods give "Payment method missing: true, false".
         */
        private void bindCreditHolder(CreditHolder creditHolder, List<PaymentMethod> selectedList) {
            // First method of creditCard type, and below the first of creditCardAgreement type;
            // the variable names stand as the code has them.
            PaymentMethod savedPaymentMethod = selectedList.stream().filter(s -> s.getPaymentType() == PaymentMethod.PaymentType.creditCard).findFirst().orElse(null);
            PaymentMethod newPaymentMethod = selectedList.stream().filter(s -> s.getPaymentType() == PaymentMethod.PaymentType.creditCardAgreement).findFirst().orElse(null);

            if (selectedList.size() == 1) {
                PaymentMethod paymentMethod = selectedList.get(0);
                if (paymentMethod.getPaymentType() == PaymentMethod.PaymentType.creditCardAgreement)
                    creditHolder.showSavedCardState(paymentMethod);
                else {
                    creditHolder.showNewCardState();
                    creditHolder.title.setText(R.string.pay_with_card);
                }

                creditHolder.switchMethod.setVisibility(View.GONE);
                confirm.setTag(paymentMethod);
            } else if (newPaymentMethod != null && savedPaymentMethod != null) {
                confirm.setTag(newPaymentMethod);

                creditHolder.showSavedCardState(newPaymentMethod);
                creditHolder.switchMethod.setOnClickListener(v -> {
                    // The visible save-card checkbox means the new-card state is showing. Each
                    // click flips the state and the method on the confirm button together.
                    boolean useNewCard = creditHolder.saveCard.getVisibility() == View.VISIBLE;
                    if (useNewCard) {
                        creditHolder.showSavedCardState(newPaymentMethod);
                        confirm.setTag(newPaymentMethod);
                    } else {
                        creditHolder.showNewCardState();
                        confirm.setTag(savedPaymentMethod);
                    }
                });
            } else
                throw new IllegalArgumentException("Payment method missing: " + (newPaymentMethod == null) + ", " + (savedPaymentMethod == null));
        }

        @Override
        public int getItemCount() {
            // No groups, or no usable method in any group, gives an empty list;
            // ConfirmPurchaseFragment then shows its empty state.
            if (Utility.isEmpty(methods) || methods.stream().flatMap(p -> p.methods.stream()).noneMatch(PaymentMethod::ableToUse)) {
                return 0;
            }

            // Two base rows (selector and detail) plus one each for EST terms and legal text. For
            // example, with both required there are 4 rows.
            int size = 2;
            if (requireEstTerms)
                size++;

            if( !Utility.isEmpty(legalInformation))
                size++;
            return size;
        }


        /**
         * Row order: with legal text, position 0 is legal, 1 selector, 2 EST terms when required,
         * then the detail row. Without legal text, 0 is the selector, 1 the detail row and 2 EST
         * terms. So with EST terms and no legal text, the EST row comes after the detail row.
         */
        @Override
        public int getItemViewType(int position) {
            if( !Utility.isEmpty( legalInformation)) {
                if (position == 0)
                    return 5;
                else if (position == 1)
                    return 0;
            } else if( position == 0 )
                return 0;

            if (requireEstTerms && position == 2)
                return 4;

            // All other positions show the selected group's detail row; selected must be set here.
            return selected.type;
        }

        /**
         * Rebuilds the groups from a cart's methods. The first card method of either card type
         * starts a group, and later card methods join it. Each other method becomes its own group.
         * For example, [pinCode invoice, creditCardAgreement, creditCard] gives two groups:
         * [invoice] and [creditCardAgreement, creditCard].
         */
        public void setMethods(List<PaymentMethod> methods, boolean requireEstTerms, @Nullable String legalInformation) {
            this.requireEstTerms = requireEstTerms;
            this.legalInformation = legalInformation;
            this.methods.clear();
            selected = null;
            PaymentMethodHolder previous = null;
            for( PaymentMethod m : methods ) {
                PaymentMethodHolder h = new PaymentMethodHolder(m);
                PaymentMethod.PaymentType t = m.getPaymentType();
                // PaymentMethodHolder throws IllegalArgumentException for a method type outside
                // redirect, oneClick and pinCode that has no requirement. The catch drops such a
                // method, even when it would only have joined the card group.
                try {
                    if (previous == null && (t == PaymentMethod.PaymentType.creditCardAgreement || t == PaymentMethod.PaymentType.creditCard)) {
                        // The first card method is listed; later card methods are grouped into it.
                        previous = h;
                        this.methods.add(h);
                    } else if (t == PaymentMethod.PaymentType.creditCardAgreement || t == PaymentMethod.PaymentType.creditCard) {
                        previous.methods.add(m);
                    } else
                        this.methods.add(h);
                } catch(IllegalArgumentException e ) {
                }
            }
            // The selector picks the first usable group, and this adapter follows that choice
            // before rebinding.
            selectionAdapter.setMethods(this.methods);
            selected = selectionAdapter.getSelectedMethod();
            notifyDataSetChanged();
        }

        /**
         * One entry in the selector: the methods shown as one choice and the row type used for its
         * detail. The type is fixed by the first method. Requirements win in this order: strong
         * identification 6, adult age 7, unpaid invoices 8, under supervision 9, general
         * credibility 10. Only without these does the method type decide: redirect 3, oneClick 2,
         * pinCode 1. For example, a pinCode method that requires AGE_ADULT gets 7, so an age
         * notice replaces the PIN field.
         */
        private static class PaymentMethodHolder {
            final List<PaymentMethod> methods;
            final int type;

            public PaymentMethodHolder( PaymentMethod method) {
                List<PaymentMethod.PaymentRequirement> requirements = method.getPaymentRequirements();
                if( requirements != null && requirements.contains(PaymentMethod.PaymentRequirement.STRONG_IDENTIFICATION) ) {
                    type = 6;
                } else if( requirements != null && requirements.contains(PaymentMethod.PaymentRequirement.AGE_ADULT) ) {
                    type = 7;
                } else if( requirements != null && requirements.contains(PaymentMethod.PaymentRequirement.CREDIBILITY_UNPAID_INVOICES) ) {
                    type = 8;
                } else if( requirements != null && requirements.contains(PaymentMethod.PaymentRequirement.CREDIBILITY_UNDER_SUPERVISION) ) {
                    type = 9;
                } else if( requirements != null && requirements.contains(PaymentMethod.PaymentRequirement.CREDIBILITY) ) {
                    type = 10;
                } else {
                    switch (method.getPaymentMethodType()) {
                        case redirect:
                            type = 3;
                            break;
                        case oneClick:
                            type = 2;
                            break;
                        case pinCode:
                            type = 1;
                            break;
                        default:
                            // Thrown for other method types; setMethods catches it and skips the
                            // method.
                            throw new IllegalArgumentException();
                    }
                }

                methods = new ArrayList<>();
                methods.add( method);
            }
        }
    }

    /**
     * Confirmation page. It rebuilds the payment list from every cart the cart manager emits,
     * passes cart errors to the parent dialog's error text, and sends the final choice to the
     * parent's doPurchase.
     */
    public static class ConfirmPurchaseFragment extends Fragment {

        /**
         * Cleared in onStop and refilled in onStart, so the cart and model subscriptions live only
         * while the page is started.
         */
        private final CompositeDisposable disposables = new CompositeDisposable();
        private ServiceProduct purchasable;
        private View confirm;
        private RecyclerView list;
        private PurchaseModel model;
        private TextView title;
        private TextView subTitle;
        private LottieAnimationView emptyAnimation;
        private View empty;
        /**
         * Created in onViewCreated and fed by cartChanged.
         */
        private PaymentMethodAdapter methodAdapter;
        private CrmProduct.PaymentOption paymentOption;
        /**
         * Coupon carried into this page; re-applied when a cart is rebuilt after identification.
         */
        private Coupon coupon;

        public static Fragment newInstance(ServiceProduct purchasable, CrmProduct.PaymentOption paymentOption, @Nullable Coupon coupon) {
            // The product and option are stored as Serializable and the coupon as Parcelable, so
            // they survive fragment recreation; the coupon may be null.
            Fragment fragment = new ConfirmPurchaseFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("purchasable", purchasable);
            arguments.putSerializable("payment_option", paymentOption);
            arguments.putParcelable("coupon", coupon);

            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            // Without arguments the product, option and coupon stay null.
            if (arguments == null) return;
            purchasable = (ServiceProduct) arguments.getSerializable("purchasable");
            paymentOption = (CrmProduct.PaymentOption) arguments.getSerializable("payment_option");
            coupon = arguments.getParcelable("coupon");
        }

        private void confirmPurchase(PaymentMethod paymentMethod, String pin, boolean saveCreditCard) {
            // Purchasing happens only when the page sits inside PurchaseDialogFragment; the old
            // error text is hidden before the new attempt.
            Fragment parent = getParentFragment();
            if (parent instanceof PurchaseDialogFragment) {
                PurchaseDialogFragment purchase = (PurchaseDialogFragment) parent;
                purchase.clearError();
                purchase.doPurchase(purchasable, paymentMethod, pin, saveCreditCard);
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.vod_purchase_confirm, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            title = view.findViewById(R.id.part_title);
            subTitle = view.findViewById(R.id.title);
            emptyAnimation = view.findViewById(R.id.empty_animation);
            empty = view.findViewById(R.id.options_empty);

            confirm = view.findViewById(R.id.confirm_button);
            // Reads the chosen method from the button's plain tag. A pinCode method takes the raw
            // text of the tagged PIN field. A redirect method takes the tagged save-card checkbox
            // state. Other methods send a null PIN and no card saving. Nothing happens while no
            // method is tagged.
            confirm.setOnClickListener(v -> {
                PaymentMethod paymentMethod = (PaymentMethod) v.getTag();
                if (paymentMethod != null) {
                    String pin = null;
                    boolean saveCard = false;
                    if (paymentMethod.getPaymentMethodType() == PaymentMethod.PaymentMethodType.pinCode) {
                        pin = ((EditText) v.getTag(R.id.pin_code)).getText().toString();
                    } else if (paymentMethod.getPaymentMethodType() == PaymentMethod.PaymentMethodType.redirect) {
                        saveCard = ((CheckBox) v.getTag(R.id.save_card_checkbox)).isChecked();
                    }
                    confirmPurchase(paymentMethod, pin, saveCard);
                }
            });
            view.findViewById(R.id.cancel_button).setOnClickListener(this::cancel);

            list = view.findViewById(R.id.options_list);
            // The keyboard-submit path sends the PIN with card saving off. EST terms and
            // identification are opened through this page's own handlers.
            methodAdapter = new PaymentMethodAdapter(confirm, (method, pin) -> confirmPurchase(method, pin, false), this::openEstAgreement, this::openIdentification);
            list.setAdapter(methodAdapter);
            list.setLayoutManager(new LinearLayoutManager(list.getContext()));
            // Spacing: 16 dp above the first row, 24 dp under the selector row and 8 dp under
            // every other row.
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                    if (parent.getChildAdapterPosition(view) == 0)
                        outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());
                    outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (holder instanceof MethodsHolder) ? 24 : 8, parent.getResources().getDisplayMetrics());
                }
            });
        }

        /**
         * Shows the cart manager's EST terms, parsed as HTML, in an information dialog; when no
         * terms are available the tap does nothing.
         */
        private void openEstAgreement(View view) {
            FragmentManager fragmentManager = getParentFragmentManager();
            String estTerms = PrivirelApplication.getInstance().getCartManager().getEstTerms();
            if (estTerms != null) {
                DialogFragment dialog = InformationDialogFragment.createDialog( getString(R.string.est_agreement_topic),
                        HtmlCompat.fromHtml( estTerms, HtmlCompat.FROM_HTML_MODE_COMPACT));
                dialog.show(fragmentManager,null);
            }
        }

        private void openIdentification(View view) {
            // Opens registration with the "no_desc" extra set, under request code 1, which
            // onActivityResult checks for.
            Intent intent = IntentHelper.newRegistrationIntent(view.getContext(), false);
            intent.putExtra("no_desc", true);
            startActivityForResult(intent, 1);
        }

        private void cancel(View view) {
            // Cancelling ends the whole host activity rather than stepping back a page.
            requireActivity().finish();
        }

        @Override
        public void onStart() {
            super.onStart();
            Activity activity = getActivity();
            // The model is read from the intent on the first start only.
            if (activity != null && model == null)
                model = activity.getIntent().getParcelableExtra("model");

            // Every emitted Cart rebuilds the list through cartChanged. Only error notifications
            // from listen are handled here, on the main thread, through the parent's error
            // mapping; stream failures take the same path.
            disposables.addAll(
                    PrivirelApplication.getInstance().getCartManager().cartObservable().subscribe(this::cartChanged),
                    PrivirelApplication.getInstance().getCartManager().listen()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(cart -> {
                                if( cart.isOnError() ) {
                                    handleError(cart.getError());
                                }
                            }, this::handleError)
            );

            // Each model update refreshes the page title.
            disposables.add(model.update(false).subscribe(this::modelUpdated));

        }

        private void handleError(Throwable throwable) {
            // Casts the parent without a type check, so this page must be hosted by
            // PurchaseDialogFragment.
            if( getParentFragment() != null )
                ((PurchaseDialogFragment)getParentFragment()).handleError(throwable);
        }

        @Override
        public void onStop() {
            super.onStop();
            disposables.clear();
        }

        @Override
        public void onResume() {
            super.onResume();
            Analytics.screenView("purchase-confirm-view").send();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a successful return from the identification flow rebuilds the cart, with the
            // same model, product and payment option.
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                CartManager cartManager = PrivirelApplication.getInstance().getCartManager();
                disposables.add(
                        cartManager.createCart(
                                model.getPaymentDimensions(),
                                model.getWatchable(),
                                purchasable,
                                paymentOption,
                                true
                        ).subscribe(
                                cart -> {
                                    // The new cart does not keep the earlier coupon, so it is
                                    // applied again. The success callback does not touch the list
                                    // itself; the list changes only through the cartObservable
                                    // subscription.
                                    if(coupon != null) {
                                        Analytics.event("User actions","Use coupon").send();
                                        cartManager.addCouponToCart(coupon);
                                    }
                                },
                                e -> {
                                    Utility.Log.d(TAG, "failed to create cart");
                                    handleError(e);
                                }
                        )
                );

            }
        }

        private void cartChanged(Cart cart) {
            // The subtitle uses the cart's price, which can differ from the product's list price,
            // for example after a coupon.
            subTitle.setText(getPurchasableText(purchasable, paymentOption, cart.getPrice()));
            // EST terms must be accepted only for a Purchasable of type EST whose cart reports
            // that the latest terms are not yet accepted.
            boolean requireEstTermsAccept = purchasable instanceof Purchasable && ((Purchasable) purchasable).getType() == Purchasable.Type.EST && !cart.isCustomerAcceptedLatestEstTerms();

            List<PaymentMethod> paymentMethods = cart.getPaymentMethods();
            // If any method has the free payment type, the first such method replaces the whole
            // list, so only the free option is offered.
            for( PaymentMethod pm : paymentMethods ) {
                if( pm.getPaymentType() == PaymentMethod.PaymentType.free ) {
                    paymentMethods = Collections.singletonList(pm);
                    break;
                }
            }

            methodAdapter.setMethods(paymentMethods, requireEstTermsAccept, cart.getLegalInformation());
            // Disabled at once. The rebinding that setMethods triggers enables it again through
            // updateConfirmButtonState when the rules pass.
            confirm.setEnabled(false);
            // The item count is 0 when no method is usable, so the empty animation and text
            // replace the list.
            if (methodAdapter.getItemCount() == 0) {
                list.setVisibility(View.GONE);
                emptyAnimation.setVisibility(View.VISIBLE);
                empty.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.VISIBLE);
                emptyAnimation.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the price line. A non-SVOD Purchasable gives action title, quality and then the
         * cart price, or its subtitle when no price is given. An SVOD Purchasable gives its price,
         * with its terms on a new line. A CrmProduct with an option gives the option's price and
         * the option's terms. Anything else gives name and price.
         */
        private CharSequence getPurchasableText(ServiceProduct purchasableProduct, CrmProduct.PaymentOption paymentOption, @Nullable Double overridePrice) {
            if (purchasableProduct instanceof Purchasable) {
                Purchasable purchasable = (Purchasable) purchasableProduct;

                String action;
                if (purchasable.getType() != Purchasable.Type.SVOD) {
                    action = purchasable.getActionTitle() + " " + purchasable.getQuality() + " ";
                    if (overridePrice != null) {
                        // VodUtil.convertDoubleToPrice formats the cart price, so a coupon-reduced
                        // price replaces the product's own subtitle.
                        action += VodUtil.convertDoubleToPrice(overridePrice);
                    } else {
                        action += purchasable.getActionSubTitle();
                    }
                } else {
                    action = VodUtil.convertDoubleToPrice(purchasable.getPriceEurWithVat());
                    if (!Utility.isEmpty(purchasable.getTerms()))
                        action += "\n" + purchasable.getTerms();
                }

                return action;
            } else if (paymentOption != null && purchasableProduct instanceof CrmProduct) {
                CrmProduct crmProduct = (CrmProduct) purchasableProduct;
                String price = crmProduct.getPrice(requireContext(), paymentOption);
                if (!Utility.isEmpty(paymentOption.getTerms()))
                    price += "\n" + paymentOption.getTerms();

                return price;
            } else {
                return purchasableProduct.getName() + " " + purchasableProduct.getPrice(requireContext());
            }
        }

        private void modelUpdated(PurchaseModel model) {
            String name = model.getName();
            // The model's name takes priority; the product name is used only when the model has
            // none.
            if (name != null)
                title.setText(name);
            else
                title.setText(purchasable.getName());
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row for type 4: text about an upcoming release.
     */
    static class UpcomingViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        public UpcomingViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.text);
        }
    }

    /**
     * Row for type 2: a coupon code field and its apply button.
     */
    static class NewCouponViewHolder extends RecyclerView.ViewHolder {
        private final IconButton applyButton;
        private final EditText coupon;

        public NewCouponViewHolder(View itemView) {
            super(itemView);
            coupon = itemView.findViewById(R.id.coupon);
            applyButton = itemView.findViewById(R.id.apply);
        }
    }

    /**
     * Row for type 6: the button for the option priced with a coupon. Its own class lets binding
     * and spacing treat it apart from plain option buttons.
     */
    static class CouponFooterHolder extends ButtonViewHolder {
        public CouponFooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row for type 3; the inflated root view is the TextView itself.
     */
    static class CouponViewHolder extends RecyclerView.ViewHolder {
        private final TextView coupon;

        public CouponViewHolder(View itemView) {
            super(itemView);
            coupon = (TextView) itemView;
        }
    }

    /**
     * Row for type 1: the button for a plain purchase option.
     */
    static class SelectionViewHolder extends ButtonViewHolder {
        public SelectionViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared by both button rows; the button carries the option and coupon as tags for the click
     * listener.
     */
    static class ButtonViewHolder extends RecyclerView.ViewHolder {
        final IconButton button;

        public ButtonViewHolder(View itemView) {
            super(itemView);

            button = itemView.findViewById(R.id.button);
        }
    }

    /**
     * Row for type 0: a section header with title and description.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }

    /**
     * Flat list on the selection page. Each OptionHolder row carries a type code and payload.
     * Buttons send their tagged product and coupon to the listener, and the apply button sends a
     * typed coupon code to createNewCoupon.
     */
    private static class PurchaseOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<OptionHolder> data = new ArrayList<>();
        private BiConsumer<ServiceProduct, Coupon> listener;
        private Consumer<String> createNewCoupon;
        private final View.OnClickListener clickListener = (v) -> {
            ServiceProduct purchasable = (ServiceProduct) v.getTag(R.id.purchasable);
            // Only coupon footer buttons get a coupon tag. Holders are reused only within their
            // own view type, so plain option buttons send a null coupon.
            Coupon coupon = (Coupon) v.getTag(R.id.coupon);

            // Taps are ignored on buttons without a product tag.
            if (purchasable != null && listener != null)
                listener.accept(purchasable, coupon);
        };

        private final View.OnClickListener couponListener = (v) -> {
            // The apply button's tag is its own code field, set during binding. The field is
            // emptied before the code is sent on, and blank codes are dropped.
            EditText edit = (EditText) v.getTag();
            if( edit != null ) {
                String coupon = edit.getText().toString();
                edit.setText("");
                if (!Utility.isEmpty(coupon))
                    createNewCoupon.accept(coupon);
            }
        };
        /**
         * Short date style in the app's locale, used for coupon expiry dates.
         */
        private final DateFormat dateFormat;

        private PurchaseOptionsAdapter(BiConsumer<ServiceProduct, Coupon> listener, Consumer<String> createNewCoupon) {
            this.listener = listener;
            this.createNewCoupon = createNewCoupon;
            dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, PrivirelApplication.getLocale());
        }

        @Override
        public int getItemViewType(int position) {
            return data.get(position).type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Type mapping: 0 header, 5 coupon header, 3 coupon, 6 coupon option button, 2
            // new-coupon field, 4 upcoming text. Every other type, in practice 1, gets a plain
            // option button.
            if (viewType == 0)
                return new HeaderViewHolder(inflater.inflate(R.layout.vod_purchase_item_header, parent, false));
            else if( viewType == 5)
                return new GenericViewHolder(inflater.inflate(R.layout.vod_purchase_coupon_header, parent, false));
            else if( viewType == 3 ) // coupon
                return new CouponViewHolder(inflater.inflate(R.layout.vod_purchase_coupon, parent, false));
            else if( viewType == 6) {
                ButtonViewHolder footer = new CouponFooterHolder(inflater.inflate(R.layout.vod_purchase_item, parent, false));
                footer.button.setOnClickListener(clickListener);
                return footer;
            } else if( viewType == 2 ) {
                NewCouponViewHolder newCoupon = new NewCouponViewHolder(inflater.inflate(R.layout.vod_purchase_new_coupon, parent, false));
                newCoupon.applyButton.setOnClickListener(couponListener);
                return newCoupon;
            } else if( viewType == 4 )
                return new UpcomingViewHolder( inflater.inflate(R.layout.vod_purchase_item_upcoming, parent, false));

            ButtonViewHolder button = new SelectionViewHolder(inflater.inflate(R.layout.vod_purchase_item, parent, false));
            button.button.setOnClickListener(clickListener);
            return button;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            OptionHolder o = data.get(position);
            if (holder instanceof SelectionViewHolder || holder instanceof CouponFooterHolder) {
                ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
                // The same layout serves both button rows; only the coupon footer shows the coupon
                // text and carries the coupon.
                boolean coupon = holder instanceof CouponFooterHolder;
                buttonHolder.button.setText(getPurchasableText(buttonHolder.button.getContext(), o.option, coupon));
                buttonHolder.button.setTag(R.id.purchasable, o.option.purchasable);
                if( coupon )
                    buttonHolder.button.setTag(R.id.coupon, o.option.coupon);

                // Plain non-SVOD options get the light style, while SVOD options and the coupon
                // button get the primary style.
                if (o.option.getType() != Purchasable.Type.SVOD && !coupon ) { // is tvod
                    buttonHolder.button.setBackgroundResource(R.drawable.button_background_light);
                    buttonHolder.button.setTextColor(ContextCompat.getColor(buttonHolder.button.getContext(), R.color.primary_text));
                } else {
                    buttonHolder.button.setBackgroundResource(R.drawable.button_background_primary);
                    buttonHolder.button.setTextColor(ContextCompat.getColor(buttonHolder.button.getContext(), R.color.white));
                }
            } else if( holder instanceof CouponViewHolder ) {
                // The coupon's valid-to date is formatted with dateFormat and placed into the
                // coupon_valid_to string.
                String date = dateFormat.format(o.coupon.getValidTo());
                String text = holder.itemView.getContext().getString(R.string.coupon_valid_to, date);

                ((CouponViewHolder)holder).coupon.setText(text);
            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder h = (HeaderViewHolder) holder;
                // An option header is for a service product. A header with no option is the shared
                // header for content rentals.
                if (o.option != null) {
                    Context context = h.itemView.getContext();
                    MetaFactory.MetaProgramLibrary metaProgramLibrary = MetaFactory.serviceIdToProgramLibraryMetaData(o.option.purchasable.getEntertainmentService());
                    // Title: the product's name, else the name from the service's program library
                    // metadata, else the option's action title.
                    if( !Utility.isEmpty(o.option.purchasable.getName())) {
                        h.title.setText(o.option.purchasable.getName());
                    } else if( metaProgramLibrary != null ) {
                        h.title.setText(metaProgramLibrary.nameResId);
                    } else {
                        h.title.setText(o.option.getActionTitle());
                    }

                    // Description: the product's own text, else the metadata description. Any
                    // terms are added after a space; for example, a description "A" and terms "B"
                    // give "A B".
                    StringBuilder description = new StringBuilder();
                    if( !Utility.isEmpty(o.option.purchasable.getDescription())) {
                        description.append( o.option.purchasable.getDescription());
                    }  else if( metaProgramLibrary != null ) {
                        description.append( context.getString(metaProgramLibrary.descriptionResId) );
                    }

                    if( !Utility.isEmpty(o.option.purchasable.getTerms())) {
                        if( description.length() > 0 ) description.append(" ");
                        description.append( o.option.purchasable.getTerms() );
                    }

                    h.description.setText( description.toString() );
                } else {
                    h.title.setText(R.string.rental_options_title);
                    Resources resources = h.description.getResources();
                    h.description.setText(resources.getString(R.string.rental_options_description));
                }
            } else if( holder instanceof  UpcomingViewHolder ) {
                ((UpcomingViewHolder)holder).text.setText(o.upcomingText);
            } else if( holder instanceof NewCouponViewHolder ) {
                NewCouponViewHolder newCoupon = (NewCouponViewHolder) holder;
                // Tagging the apply button with its field lets couponListener read the code.
                newCoupon.applyButton.setTag(newCoupon.coupon);
            }
        }

        /**
         * Builds a button's text. A coupon row formats rental_options_coupon with the action
         * title, the coupon price and the rental hours. A Purchasable without a service gives
         * title, quality and subtitle. One with a service and a title gives the title. Otherwise
         * it uses the service's program library name in program_library_subscribe, or the generic
         * product_order text.
         */
        private CharSequence getPurchasableText(Context context, PurchasableWrapper p, boolean coupon) {
            Purchasable purchasable = p.purchasable instanceof Purchasable ? (Purchasable) p.purchasable : null;
            String action;
            if (purchasable != null) {
                if( coupon ) {
                    return context.getString(R.string.rental_options_coupon, purchasable.getActionTitle(), VodUtil.convertDoubleToPrice(p.couponPrice), purchasable.getRentalTimeHours());
                }

                if( Utility.isEmpty(p.purchasable.getEntertainmentService())) {
                    action = purchasable.getActionTitle() + " " + purchasable.getQuality() + " " + purchasable.getActionSubTitle();
                    return action;
                }

                if( !Utility.isEmpty(purchasable.getActionTitle())) {
                    return purchasable.getActionTitle();
                }
            }

            MetaFactory.MetaProgramLibrary metaProgramLibrary = MetaFactory.serviceIdToProgramLibraryMetaData(p.purchasable.getEntertainmentService());
            if( metaProgramLibrary != null ) {
                return context.getString(R.string.program_library_subscribe, context.getString(metaProgramLibrary.nameResId) );
            }

            return context.getString(R.string.product_order);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public void setData(List<PurchasableWrapper> purchasables, List<Coupon> coupons, UpcomingOfferReleaseDates upcomingOfferReleaseDates) {
            // Rebuilds all rows. For example, with TVOD options p1 (holding a coupon) and p2,
            // coupons [c1, c2] and no service, the rows end as: coupon header, c1, c2, coupon
            // button for p1, rentals header, p1, p2. The coupon block is inserted at the top.
            this.data.clear();

            boolean hasHeader = false;
            boolean hasTvod = false;

            for (PurchasableWrapper purchasable : purchasables) {
                boolean hasProgramming = !Utility.isEmpty(purchasable.purchasable.getEntertainmentService());
                // Options without a service share one header, added before the first of them.
                if( !hasProgramming && !hasHeader ) {
                    data.add(new OptionHolder(0)); // header
                    hasHeader = true;
                }

                // Each service option gets its own header just before its button.
                if( hasProgramming ) {
                    data.add(new OptionHolder(0, purchasable)); // header
                }

                if( purchasable.getType() == Purchasable.Type.TVOD ) {
                    hasTvod = true;

                    // Only the option findUsableCoupon marked has a coupon. Its block goes to
                    // position 0, and the coupons are added in reverse so they end up in their
                    // original order.
                    if (purchasable.coupon != null) {
                        data.add(0, new OptionHolder(6, purchasable));
                        for (int i = coupons.size() - 1; i >= 0; i--) {
                            Coupon coupon = coupons.get(i);
                            data.add(0, new OptionHolder(3, coupon));
                        }
                        data.add(0, new OptionHolder(5));
                    }
                }

                data.add(new OptionHolder(purchasable));
            }

            // The upcoming-release line follows the options when the watchable has a TVOD release
            // date.
            if( upcomingOfferReleaseDates != null && upcomingOfferReleaseDates.getTvodReleaseDate() != null )
                data.add(new OptionHolder(4, upcomingOfferReleaseDates.getTvodReleaseDate()));

            // The field for entering a new code is shown only when some option is TVOD and there
            // are no coupons.
            if( hasTvod && Utility.isEmpty(coupons))
                data.add(new OptionHolder(2));
            notifyDataSetChanged();
        }

        /**
         * One row: type is the view type; option, upcomingText and coupon are the payload for that
         * type and null otherwise.
         */
        private static class OptionHolder {
            final int type;
            final PurchasableWrapper option;
            final String upcomingText;
            final Coupon coupon;

            public OptionHolder(int type) {
                this(type, null, null);
            }

            public OptionHolder(PurchasableWrapper option) {
                // A row for a plain option button uses type 1.
                this(1, option, null);
            }

            public OptionHolder(int type, PurchasableWrapper purchasableWrapper) {
                this(type, purchasableWrapper, null);
            }

            public OptionHolder(int type, String upcomingText) {
                this(type, null, upcomingText);
            }

            public OptionHolder(int type, Coupon coupon) {
                this.type = type;
                this.option = null;
                this.upcomingText = null;
                this.coupon = coupon;
            }

            public OptionHolder(int type, PurchasableWrapper option, String upcomingText) {
                this.type = type;
                this.option = option;
                this.upcomingText = upcomingText;
                this.coupon = null;
            }
        }
    }

    /**
     * Wraps a product for the selection list. A product that is not a Purchasable counts as SVOD,
     * with null quality and null action title. findUsableCoupon fills coupon and couponPrice.
     */
    private static class PurchasableWrapper {
        private final ServiceProduct purchasable;
        Coupon coupon;
        Double couponPrice;

        public PurchasableWrapper(ServiceProduct product) {
            purchasable = product;
        }

        public Purchasable.Type getType() {
            return purchasable instanceof Purchasable ? ((Purchasable)purchasable).getType() : Purchasable.Type.SVOD;
        }

        public Quality getQuality() {
            return purchasable instanceof Purchasable ? ((Purchasable)purchasable).getQuality() : null;
        }

        /**
         * Reads the product's price value, whatever the method name says; findUsableCoupon
         * compares options by it.
         */
        public double getPriceEurWithVat() {
            return purchasable.getPriceValue();
        }

        public String getActionTitle() {
            return purchasable instanceof Purchasable ? ((Purchasable)purchasable).getActionTitle() : null;
        }
    }

    // purchase select view
    public static class PurchaseSelectionFragment extends Fragment {
        /**
         * Owned by the selection page, whose list is built from the coupon and model streams while
         * started. Cleared in onStop, so the combined subscription and coupon redemption stop
         * there.
         */
        private final CompositeDisposable disposables = new CompositeDisposable();
        private PurchaseModel model;
        private PurchaseOptionsAdapter adapter;
        private TextView partTitle;
        private TextView title;

        public static Fragment newInstance() {
            return new PurchaseSelectionFragment();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created in onCreate, so the same adapter and its rows are kept when the view is
            // recreated.
            adapter = new PurchaseOptionsAdapter(this::selected, this::newCoupon);
        }

        /**
         * Redeems a typed code. Neither success nor failure is acted on here.
         */
        private void newCoupon(String coupon) {
            Analytics.event( "Purchase", "new coupon").send();
            disposables.add(
                PrivirelApplication.getInstance().getCouponProvider().redeemCouponCode(coupon).subscribe(() -> {
                    // ok
                }, e -> {
                    // nok
                })
            );
        }

        private void selected(ServiceProduct product, Coupon coupon) {
            // Passes the choice to the parent dialog with no payment option; the cart is then
            // built with a null option.
            PurchaseDialogFragment dialogFragment = (PurchaseDialogFragment) getParentFragment();
            if (dialogFragment != null)
                dialogFragment.purchasableSelected(product, null, coupon);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.vod_purchase_item_select, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            partTitle = view.findViewById(R.id.part_title);
            title = view.findViewById(R.id.title);
            RecyclerView list = view.findViewById(R.id.options_list);

            list.setAdapter(adapter);
            list.setLayoutManager(new LinearLayoutManager(list.getContext()));

            Resources resources = getResources();
            int largeMargin = resources.getDimensionPixelSize(R.dimen.purchase_selection_margin_large);
            int smallMargin = resources.getDimensionPixelSize(R.dimen.purchase_selection_margin_small);

            // Headers and the new-coupon field get large margins above and below; the coupon
            // option button gets a large top and small bottom margin; all other rows get a small
            // bottom margin.
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                    if (holder instanceof HeaderViewHolder || holder instanceof NewCouponViewHolder)
                        outRect.bottom = outRect.top = largeMargin;
                    else if( holder instanceof  CouponFooterHolder ) {
                        outRect.top = largeMargin;
                        outRect.bottom = smallMargin;
                    } else
                        outRect.bottom = smallMargin;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            Analytics.screenView("purchase-view").send();
        }

        @Override
        public void onStart() {
            super.onStart();

            Activity activity = getActivity();
            // The model is read from the intent on the first start only.
            if (activity != null && model == null)
                model = activity.getIntent().getParcelableExtra("model");

            // Whenever the coupons or the model's options emit, the latest pair is run through
            // findUsableCoupon and the list is rebuilt on the main thread. Any error ends the
            // combined stream and is only logged.
            disposables.add(Observable.combineLatest(

                    PrivirelApplication.getInstance().getCouponProvider().getCoupons(),
                    getMethodsObservable(),
                    Pair::create
            )
                    .flatMapSingle( couponPair -> findUsableCoupon(couponPair.second, couponPair.first) )
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(productCouponCouponPair -> {
                        List<PurchasableWrapper> products = productCouponCouponPair.first;
                        // Release dates come from the watchable; service-only purchases have no
                        // watchable and no upcoming line.
                        UpcomingOfferReleaseDates releaseDates = model.getWatchable() != null ? model.getWatchable().getUpcomingOfferReleaseDates() : null;
                        adapter.setData(products, productCouponCouponPair.second, releaseDates);
            }, e -> {
                Utility.Log.d(TAG, "error", e);
            }));
        }

        /**
         * Chooses where a coupon can apply. Without coupons the input passes through unchanged.
         * Otherwise the first coupon is tried on the highest-priced TVOD option; for example, with
         * 3.99 and 5.99 the 5.99 one is chosen. With no TVOD option the input also passes through.
         */
        public Single<Pair<List<PurchasableWrapper>, List<Coupon>>> findUsableCoupon(List<PurchasableWrapper> purchasables, List<Coupon> coupons) {
            if( Utility.isEmpty(coupons) )
                return Single.just(Pair.create(purchasables, coupons));

            PurchasableWrapper purchasable = null;
            Coupon coupon = coupons.get(0);
            for( PurchasableWrapper p : purchasables) {
                if( p.getType() == Purchasable.Type.TVOD) {
                    // The strict comparison keeps the earliest of options that share the top
                    // price.
                    if( purchasable == null || purchasable.getPriceEurWithVat() < p.getPriceEurWithVat() )
                        purchasable = p;
                }
            }

            if( purchasable != null ) {
                PurchasableWrapper finalPurchasable = purchasable;
                return purchasable.purchasable.getCartRequest().flatMap( cart -> {
                    // The coupon is marked on the option only when that option's cart accepts some
                    // coupon type.
                    if( cart.getAllowedCouponType() != Cart.CouponType.NONE ) {
                        finalPurchasable.coupon = coupon;

                        UserAccountAPI userAccountApi = PrivirelApplication.getInstance().getUserAccountApi();
                        // The coupon is added to a cart only to learn the reduced price, and then
                        // removed, so the cart is left without it.
                        return userAccountApi.addCoupon(cart.getCartId(), coupon.getId()).flatMap(response -> {
                            finalPurchasable.couponPrice = response.getPrice();
                            return userAccountApi.removeCoupon(response.getCartId(), coupon.getId());
                        }).map( response -> Pair.create(purchasables, coupons));
                    }

                    // When the cart takes no coupons the coupon list becomes empty, which hides
                    // the coupon rows and shows the new-code field when there is a TVOD option.
                    return Single.just(Pair.create(purchasables, Collections.emptyList()));
                });
            }

            return Single.just(Pair.create(purchasables, coupons));
        }

        @NonNull
        public Observable<List<PurchasableWrapper>> getMethodsObservable() {
            // On each model emission the header texts are updated first. The model's contentful
            // products are then deduplicated, wrapped and sorted: types in reverse of the enum's
            // order, and within one type by quality in reverse when both qualities are known.
            return model.update(false)
                    .doOnNext(this::update)
                    .flatMapSingle(p -> p.getContentfulPurchasables()
                            .flatMapObservable(Observable::fromIterable)
                            .distinct()
                            .map( PurchasableWrapper::new)
                            .toSortedList((o1, o2) -> {
                                int type = o2.getType().compareTo(o1.getType());
                                // Pairs with a null quality keep the type result of 0 and so count
                                // as equal.
                                if (type == 0 && o2.getQuality() != null && o1.getQuality() != null)
                                    return o2.getQuality().compareTo(o1.getQuality());
                                return type;
                            })
                    );
        }

        @Override
        public void onStop() {
            super.onStop();
            disposables.clear();
        }

        private void update(PurchaseModel model) {
            // With a watchable the header names it and describes its type. Without one a service
            // header is shown and the subtitle is hidden.
            if (model.getWatchable() != null) {
                partTitle.setText(title.getContext().getString(R.string.vod_purchase_options, model.getWatchable().getName()));
                title.setText(getTypeString(model.getWatchable().getType()));
                title.setVisibility(View.VISIBLE);
            } else {
                partTitle.setText(R.string.vod_purchase_options_service);
                title.setVisibility(View.GONE);
            }
        }

        /**
         * Exact, case-sensitive matches: "film", "episode" and "EVENT" get their own texts; any
         * other value gets the general description.
         */
        private int getTypeString(String type) {
            if("film".equals(type))
                return R.string.vod_purchase_options_description_movie;
            else if( "episode".equals(type) )
                return R.string.vod_purchase_options_description_episode;
            else if( "EVENT".equals(type))
                return R.string.vod_purchase_options_description_event;
            else
                return R.string.vod_purchase_options_description;
        }
    }
}
