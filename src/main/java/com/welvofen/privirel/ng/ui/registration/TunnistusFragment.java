/*
 * Collects the user's street address, zip code and city, shows a grid of identification banks
 * fetched from the current TunnistusSession, and starts identification with the chosen bank and
 * the entered address. Text watchers check the fields on every edit, and bank selection is enabled
 * only while all three fields pass. The provider request goes out when the view is created, and
 * again on start if the previous stop cut it off before it answered. The result subscription lives
 * from onStart to onStop, and every outcome is passed to RegistrationActivity as a status, with
 * FAIL for errors or missing values.
 */
package com.welvofen.privirel.ng.ui.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.util.Supplier;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.TunnistusSession;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Notification;

import privirel.ng.data.tunnistus.UserAddress;
import privirel.ng.mediamorph.data.BankData;
import privirel.ng.mediamorph.data.StrongIdentificationResult;

public class TunnistusFragment extends RegistrationBaseFragment {

    private TextInputLayout streetAddressLayout;
    private TextInputEditText streetAddress;
    private TextInputLayout zipCodeLayout;
    private TextInputEditText zipCode;
    private TextInputLayout cityLayout;
    private TextInputEditText city;
    private TextView tunnistusInfo;
    private TextView tunnistusError;
    private Group tunnistusGroup;
    private Group descriptionGroup;
    private RecyclerView banksRecyclerView;
    private BanksAdapter banksAdapter;
    /**
     * Only ever set to true, when the provider list arrives; it drives updateGroupVisibilities and
     * tells onStop whether a reload is needed.
     */
    private boolean banksLoaded = false;
    /**
     * Set when the screen stops before the provider list has arrived, so it is requested again
     * on the next start.
     */
    private boolean providersNeedReload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tunnistus, container, false);

        streetAddressLayout = root.findViewById(R.id.street_address_layout);
        streetAddress = root.findViewById(R.id.street_address);
        zipCodeLayout = root.findViewById(R.id.zip_code_layout);
        zipCode = root.findViewById(R.id.zip_code);
        cityLayout = root.findViewById(R.id.city_layout);
        city = root.findViewById(R.id.city);
        tunnistusInfo = root.findViewById(R.id.tunnistus_info);
        tunnistusError = root.findViewById(R.id.tunnistus_error);
        banksRecyclerView = root.findViewById(R.id.banks);
        loadingIndicator = root.findViewById(R.id.loading_indicator);
        tunnistusGroup = root.findViewById(R.id.tunnistus_group);
        descriptionGroup = root.findViewById(R.id.description_group);

        // The column count comes from a resource, so it can differ between screen configurations.
        GridLayoutManager manager = new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.tunnistus_bank_span_count));
        banksRecyclerView.setLayoutManager(manager);
        banksAdapter = new BanksAdapter(bankClickListener);
        banksRecyclerView.setAdapter(banksAdapter);

        // Each watcher runs its own field's check to show or clear that field's error, then
        // recomputes the combined state; the zip code field uses its own error message.
        streetAddress.addTextChangedListener(new TunnistusTextWatcher(this::isStreetAddressValid, streetAddressLayout, getString(R.string.register_required_info)));
        zipCode.addTextChangedListener(new TunnistusTextWatcher(this::isZipCodeValid, zipCodeLayout, getString(R.string.identification_zip_code_invalid)));
        city.addTextChangedListener(new TunnistusTextWatcher(this::isCityValid, cityLayout, getString(R.string.register_required_info)));

        // This runs before the "no_desc" check below, so a response arriving later must hide the
        // description again, which updateGroupVisibilities does.
        updateBanks();

        Bundle args = getArguments();
        // With "no_desc" set, the product title gets other text and the description stays hidden.
        if (args != null && args.getBoolean("no_desc", false)) {
            ((TextView)root.findViewById(R.id.product_title)).setText(R.string.identification_description_no_product);
            descriptionGroup.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivirelAnalytics.INSTANCE.logScreenView("identification-view");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated from saved state does not call newSession, so getSession in onStart
        // refers to whatever session was already current.
        if (savedInstanceState == null) {
            TunnistusSession.newSession();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The earlier provider subscription was cleared in onStop, so without this a list that
        // never arrived would never be requested again.
        if (providersNeedReload) {
            updateBanks();
        }
        // Resubscribed on every start and cleared on stop; an error is turned into
        // onTunnistusResult(null), which reports FAIL.
        disposables.add(TunnistusSession.getSession().getResult()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTunnistusResult, t -> onTunnistusResult(null)));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the disposables also cancels a pending provider request, so this records
        // whether the next start must ask again.
        providersNeedReload = !banksLoaded;
        disposables.clear();
    }

    /**
     * Only afterTextChanged does work; it reads the whole field through the validator instead of
     * looking at the edited range.
     */
    private class TunnistusTextWatcher implements TextWatcher {
        private Supplier<Boolean> validator;
        private TextInputLayout errorLayout;
        private String errorText;

        TunnistusTextWatcher(Supplier<Boolean> validator, TextInputLayout errorLayout, String errorText) {
            this.validator = validator;
            this.errorLayout = errorLayout;
            this.errorText = errorText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, a zip code of "0010" has four characters, so the layout shows its error
            // text.
            boolean valid = validator.get();
            errorLayout.setError(valid ? null : errorText);

            updateBankSelectionState();
        }
    }

    private final View.OnClickListener bankClickListener = (v) -> {
        // The address is taken from the fields as typed at click time, untrimmed, and the clicked
        // view's tag is cast to BankData.
        UserAddress address = new UserAddress(streetAddress.getText().toString(), zipCode.getText().toString(), city.getText().toString());
        TunnistusSession.getSession().doTunnistus(requireContext(), (BankData)v.getTag(), address);
    };

    private boolean isUserDataValid() {
        return isStreetAddressValid() && isZipCodeValid() && isCityValid();
    }

    private Boolean isStreetAddressValid() {
        // Whitespace is trimmed first, so a field holding only spaces counts as empty.
        return !TextUtils.isEmpty(streetAddress.getText().toString().trim());
    }

    private Boolean isZipCodeValid() {
        // Valid only when exactly five characters remain after trimming; " 12345 " passes, "1234"
        // and "123456" fail, and no digit check is made.
        return zipCode.getText().toString().trim().length() == 5;
    }

    private Boolean isCityValid() {
        return !TextUtils.isEmpty(city.getText().toString().trim());
    }

    /**
     * The info text and the adapter's enabled state follow the same combined check, so both appear
     * or disappear together.
     */
    private void updateBankSelectionState() {
        boolean valid = isUserDataValid();
        tunnistusInfo.setVisibility(valid ? View.VISIBLE : View.GONE);
        banksAdapter.setEnabled(valid);
    }

    private void updateBanks() {
        // Cleared at once so that a stop before this request answers sets it again from
        // banksLoaded.
        providersNeedReload = false;
        updateGroupVisibilities();
        updateBankSelectionState();

        disposables.add(TunnistusSession.getSession().getProviders()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(p -> {
                    banksLoaded = true;
                    updateGroupVisibilities();
                    banksAdapter.setBanks(p.getBanks());
                    updateBankSelectionState();
                }, t -> {
                    // banksLoaded stays false, so the loading indicator keeps showing and the next
                    // stop marks the list for reloading.
                    updateGroupVisibilities();
                    // don't show any error message
                }));
    }

    public void onTunnistusResult(Notification<StrongIdentificationResult> data) {
        // The error view is hidden each time, whatever the outcome.
        tunnistusError.setVisibility(View.GONE);

        // An error or completion notification, or a null from the error path, has no value and is
        // reported as FAIL.
        StrongIdentificationResult result = data != null && data.isOnNext() ? data.getValue() : null;
        ((RegistrationActivity)requireActivity()).tunnistusFinished(result == null ? StrongIdentificationResult.Status.FAIL : result.getStatus());
    }

    protected void updateGroupVisibilities() {
        if (banksLoaded) {
            loadingIndicator.setVisibility(View.GONE);
            tunnistusGroup.setVisibility(View.VISIBLE);

            // The description is shown first and then hidden when the "no_desc" argument asks for
            // that.
            descriptionGroup.setVisibility(View.VISIBLE);
            Bundle args = getArguments();
            if (args != null && args.getBoolean("no_desc", false)) {
                descriptionGroup.setVisibility(View.GONE);
            }
        } else {
            loadingIndicator.setVisibility(View.VISIBLE);
            tunnistusGroup.setVisibility(View.GONE);

            descriptionGroup.setVisibility(View.GONE);
        }
    }
}
