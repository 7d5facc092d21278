/*
 * A purchase screen for one service product, which is passed in as a serialized argument. When the
 * view is created it fills in the product's name, terms and price, and asks the cart manager to
 * create a cart. The cart's payment methods then fill the spinner, or null is passed if cart
 * creation fails. The subscribe button and the keyboard done action on the PIN field both call
 * doPurchase, which sets the shared loading flag and hands the purchase to the cart manager. The
 * outcome arrives later through the cart manager's listen stream, subscribed in onStart, which
 * clears loading. It then either refreshes account data and finishes the activity, or shows an
 * error. setUiState recomputes the button, the progress bar, the error text and the PIN group from
 * three inputs: loading, the selected payment method and the PIN text.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ui.LifeCycleDisposable;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

import privirel.ng.mediamorph.CartManager;
import privirel.ng.mediamorph.data.EntertainmentServiceFactory;
import privirel.ng.mediamorph.data.PaymentMethod;
import privirel.ng.mediamorph.data.PurchaseError;
import privirel.ng.mediamorph.data.ServiceProduct;

public class ProgramLibraryPurchaseFragment extends Fragment implements AdapterView.OnItemSelectedListener,
        TextWatcher, TextView.OnEditorActionListener
{
    private View progressBar;
    private TextView errorMessage;
    private EditText pinCode;
    private Group pinGroup;
    private Button subscribe;
    private PaymentMethodSpinnerAdapter paymentMethodAdapter;
    private Spinner paymentMethodSpinner;
    private ServiceProduct product;
    private EntertainmentServiceFactory.EntertainmentService service;
    /**
     * True from doPurchase until the next item or error reaches the listen subscriber; while true,
     * setSubscribeButtonState forces the button off whatever it is asked.
     */
    private boolean loading = false;
    /**
     * Collects both the cart-creation subscription and the purchase-result subscription added in
     * onStart.
     */
    private final LifeCycleDisposable disposable = new LifeCycleDisposable();

    /**
     * The product is stored under key_service and read back in onViewCreated, so the fragment must
     * be built through this method.
     */
    public static Fragment newInstance(ServiceProduct product)
    {
        Fragment fragment = new ProgramLibraryPurchaseFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("key_service", product);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.program_library_purchase_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() is dereferenced without a null check, so arguments set by newInstance are
        // a precondition.
        product = (ServiceProduct) getArguments().getSerializable("key_service");

        ImageView icon = view.findViewById(R.id.program_library_icon);
        TextView terms = view.findViewById(R.id.program_library_terms);
        TextView name = view.findViewById(R.id.program_library_name);
        TextView price = view.findViewById(R.id.program_library_price);

        progressBar = view.findViewById(R.id.progress_bar);
        ViewCompat.setElevation(progressBar, getResources().getDimensionPixelSize(R.dimen.play_elevation));

        pinCode = view.findViewById(R.id.pin_code);
        // The fragment is its own text watcher and editor-action listener: typing re-evaluates the
        // button and hides the error, and the done key can start a purchase.
        pinCode.addTextChangedListener(this);
        pinCode.setOnEditorActionListener(this);
        pinGroup = view.findViewById(R.id.pin_group);

        errorMessage = view.findViewById(R.id.error_message);

        subscribe = view.findViewById(R.id.subscribe);
        subscribe.setOnClickListener(v -> doPurchase());

        Button cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> requireActivity().finish());

        paymentMethodSpinner = view.findViewById(R.id.payment_method_spinner);
        paymentMethodSpinner.setOnItemSelectedListener(this);
        // The adapter stays without methods until handlePaymentMethodUpdate runs after cart
        // creation.
        paymentMethodAdapter = new PaymentMethodSpinnerAdapter(getContext());
        paymentMethodAdapter.setSpinnerLayourResource(R.layout.program_library_payment_method_item);
        paymentMethodSpinner.setAdapter(paymentMethodAdapter);

        // May yield null, in which case the icon is left as the layout defines it.
        service = EntertainmentServiceFactory.serviceNameToEntertainmentService(product.getEntertainmentService());
        if (service != null)
        {
            if (service.entertainmentService.equals("aitio"))
            {
                Drawable drawable = AppCompatResources.getDrawable(requireContext(), service.smallIcon);
                // mutate() keeps the colour filter on this drawable instance instead of on state
                // shared with other uses of the same resource.
                drawable.mutate().setColorFilter(ContextCompat.getColor(requireContext(), R.color.elisa_blue), PorterDuff.Mode.SRC_IN);
                icon.setImageDrawable(drawable);
            }
            else
            {
                icon.setVisibility(View.GONE);
            }
        }

        name.setText(product.getName());
        terms.setText(product.getPriceDescription());
        price.setText(product.getPrice(getContext()));

        CartManager cartManager = PrivirelApplication.getInstance().getCartManager();
        // The cart is used here only for its payment methods; on failure null is passed on, and
        // setUiState keeps subscribe disabled while no method is selected.
        disposable.add(cartManager.createCart(product)
                .subscribe(cart -> handlePaymentMethodUpdate(cart.getPaymentMethods()),
                        e -> handlePaymentMethodUpdate(null)));

        // Sets the starting state before the cart arrives: with no selection, subscribe is
        // disabled and the PIN group is hidden.
        setUiState();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Subscribed again on every onStart. Each item is a result wrapper, either a Boolean value
        // or an error, so purchase failures arrive as items rather than ending the stream.
        disposable.add(PrivirelApplication.getInstance().getCartManager().listen()
                .delay(3, TimeUnit.SECONDS)
                .flatMap(result -> {
                    // A true result forces an authenticator refresh and clears cached data, then
                    // waits for the account-info update. The same result is passed on and the
                    // view-definition cache is cleared. Any other result passes straight through.
                    if (result.isOnNext() && result.getValue().equals(Boolean.TRUE))
                    {
                        PrivirelApplication.getInstance().getAuthenticator().forceRefresh();
                        PrivirelApplication.getInstance().clearDatas(true);
                        return PrivirelApplication.getInstance().updateAccountInfo()
                                .map(b -> result)
                                .doOnNext(r -> PrivirelApplication.getInstance().getViewDefinitionManager().clear());
                    }
                    else
                    {
                        return Observable.just(result);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Loading is reset for every result, so the progress bar hides and the button
                    // is re-evaluated on failure too.
                    loading = false;
                    setUiState();
                    if (result.isOnNext() && result.getValue().equals(Boolean.TRUE))
                    {
                        requireActivity().finish();
                    }
                    else if (result.isOnError())
                    {
                        Throwable error = result.getError();
                        if (error instanceof HttpException)
                        {
                            // A 401 is shown as an invalid PIN and the button is disabled until
                            // afterTextChanged sees new text.
                            if (((HttpException) error).code() == 401)
                            {
                                setErrorMessage(TvodPurchaseHelper.PurchaseError.InvalidPinCode);
                                subscribe.setEnabled(false);
                            }
                            else if (!PurchaseError.handleGeoBlockError(error, getFragmentManager()))
                            {
                                setErrorMessage(TvodPurchaseHelper.PurchaseError.Unknown);
                            }
                        }
                        else if ("redirect_payment_error".equals(error.getMessage()))
                        {
                            setErrorMessage(TvodPurchaseHelper.PurchaseError.CreditCardPaymentError);
                        }
                        else
                        {
                            setErrorMessage(TvodPurchaseHelper.PurchaseError.Unknown);
                        }
                    }
                }, e -> {
                    loading = false;
                    setUiState();
                    PurchaseError.handleGeoBlockError(e, getFragmentManager());
                }));
    }

    /**
     * Does nothing without a selected method. The result is not returned here but arrives
     * asynchronously through the listen subscription from onStart.
     */
    private void doPurchase()
    {
        PaymentMethod paymentMethod = (PaymentMethod) paymentMethodSpinner.getSelectedItem();
        if (paymentMethod != null)
        {
            loading = true;
            // The trimmed PIN text is passed for every payment-method type, even when the PIN
            // group is hidden.
            PrivirelApplication.getInstance().getCartManager().purchaseService(requireActivity(), product, paymentMethod, pinCode.getText().toString().trim());
            subscribe.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void handlePaymentMethodUpdate(List<PaymentMethod> paymentMethods)
    {
        paymentMethodAdapter.setPaymentMethods(paymentMethods);
        setUiState();
    }

    /**
     * Example: a PIN-type method with an empty field gives a disabled button, while any other
     * method type enables it regardless of the field. When loading, the button is always off and
     * the error is cleared.
     */
    private void setUiState()
    {
        PaymentMethod paymentMethod = (PaymentMethod) paymentMethodSpinner.getSelectedItem();

        if (loading)
        {
            setSubscribeButtonState(false);
            progressBar.setVisibility(View.VISIBLE);
            errorMessage.setText("");
            errorMessage.setVisibility(View.INVISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            if (paymentMethod != null)
            {
                // This local shadows the subscribe button field within this block.
                boolean subscribe = paymentMethod.getPaymentMethodType() != PaymentMethod.PaymentMethodType.pinCode
                        || pinCode.getText().length() > 0;

                setSubscribeButtonState(subscribe);
            }
            else
            {
                setSubscribeButtonState(false);
            }
        }
        // PIN group visibility follows the selection even while loading.
        updatePinGroupVisibility(paymentMethod);
    }

    private void setSubscribeButtonState(boolean enabled)
    {
        // Loading overrides the requested state, so no caller can enable the button mid-purchase.
        enabled = enabled && !loading;
        subscribe.setEnabled(enabled);
    }

    private void updatePinGroupVisibility(PaymentMethod paymentMethod)
    {
        if (paymentMethod != null && paymentMethod.getPaymentMethodType() == PaymentMethod.PaymentMethodType.pinCode)
        {
            pinGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            pinGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The error text comes from the TvodPurchaseHelper mapping for the given error kind.
     */
    private void setErrorMessage(TvodPurchaseHelper.PurchaseError result)
    {
        errorMessage.setText(TvodPurchaseHelper.getErrorMessage(result, getResources()));
        errorMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Only selections from the payment-method spinner trigger a recompute.
        if (parent == paymentMethodSpinner)
        {
            setUiState();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Enables the button from text length alone, still subject to the loading override, and
        // hides any previous error such as an invalid PIN.
        setSubscribeButtonState(s.length() > 0);
        errorMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Done starts a purchase only when the trimmed PIN is non-empty. Returning true consumes
        // the action; otherwise the default IME handling applies.
        if (actionId == EditorInfo.IME_ACTION_DONE && pinCode.getText().toString().trim().length() > 0)
        {
            UiUtility.hideSoftInput(v);
            doPurchase();
            return true;
        }
        return false;
    }
}
