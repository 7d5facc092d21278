/*
 * Shows why a partner login failed. newInstance packs the Failure as its int code, and the
 * PartnerData as a parcelable, into the fragment arguments. onCreate unpacks them and turns the
 * code back into a Failure. onCreateView then reveals one of two layout blocks for that Failure:
 * it fills in a failure-specific message for RequestFailure and OperationFailed, and wires the
 * store button for PartnerUnknown, whose click opens the store through StoreUtil.
 */
package com.welvofen.privirel.ng.ui.partner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.StoreUtil;
import com.welvofen.privirel.ng.ui.login.BackNavigationSupport;

public class PartnerLoginFailedFragment extends Fragment implements View.OnClickListener, BackNavigationSupport
{
    /**
     * Each constant carries a fixed int code, so the failure can pass through a Bundle as a plain
     * int.
     */
    public enum Failure
    {
        PartnerAccountNotFound(1),
        PartnerUnknown(2),
        RequestFailure(3),
        OperationFailed(4);

        private int mValue;

        Failure(int value)
        {
            mValue = value;
        }

        public int getValue() { return mValue; }

        /**
         * Reverses getValue: 3 gives RequestFailure. Any code outside 1 to 4 gives null, including
         * the 0 that Bundle.getInt returns for a missing key.
         */
        public static Failure fromInteger( int value) {
            switch(value) {
                case 1:
                    return Failure.PartnerAccountNotFound;
                case 2:
                    return Failure.PartnerUnknown;
                case 3:
                    return Failure.RequestFailure;
                case 4:
                    return Failure.OperationFailed;
                default:
                    return null;
            }
        }
    }

    private Failure failure;
    private PartnerData partnerData;

    /**
     * failure must not be null, because its code is read here. The two keys must match the ones
     * onCreate reads.
     */
    public static PartnerLoginFailedFragment newInstance(Failure failure, PartnerData partnerData)
    {
        PartnerLoginFailedFragment result = new PartnerLoginFailedFragment();
        Bundle args = new Bundle();
        args.putInt("com.welvofen.privirel.ng.ui.partner.ARGS_FAILURE", failure.getValue());
        args.putParcelable("com.welvofen.privirel.intents.Intents.EXTRA_PARTNER_DATA", partnerData);
        result.setArguments(args);
        return result;
    }

    /**
     * Both back-navigation hooks answer false whatever the failure.
     */
    @Override
    public boolean isBackNavigationAllowed()
    {
        return false;
    }

    @Override
    public boolean handleBackNavigation()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fields stay null when there are no arguments. onCreate runs before onCreateView, so
        // the fields are set by the time the view is built.
        Bundle args = getArguments();
        if (args != null)
        {
            failure = Failure.fromInteger(args.getInt("com.welvofen.privirel.ng.ui.partner.ARGS_FAILURE"));
            partnerData = args.getParcelable("com.welvofen.privirel.intents.Intents.EXTRA_PARTNER_DATA");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_partner_login_failed, container, false);
        // failure must be non-null here, because switching on a null enum throws
        // NullPointerException.
        switch (failure)
        {
            // Both cases reuse the account-not-found block but replace its first text with the
            // message from getFailureMessage.
            case RequestFailure:
            case OperationFailed:
            {
                view.findViewById(R.id.partner_account_not_found).setVisibility(View.VISIBLE);
                final TextView noAccountText = (TextView)view.findViewById(R.id.partner_login_no_account_text_1);
                noAccountText.setText(getFailureMessage(failure));
                break;
            }

            case PartnerAccountNotFound:
            {
                view.findViewById(R.id.partner_account_not_found).setVisibility(View.VISIBLE);
                final TextView noAccountText = (TextView)view.findViewById(R.id.partner_login_no_account_text_1);
                // partnerData must be non-null in this case, because getUiData is called on it.
                final PartnerUiData uiData = partnerData.getUiData();
                break;
            }

            // Only this case registers the click listener, so onClick is reached only from this
            // layout's store button.
            case PartnerUnknown:
            {
                view.findViewById(R.id.partner_unknown_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.open_store_button).setOnClickListener(this);
                break;
            }
        }

        PrivirelAnalytics.INSTANCE.logScreenView("partner-login-failure-view");
        return view;
    }

    /**
     * Returns 0 for failures without a message. onCreateView calls it only for the two cases that
     * have one, so 0 never reaches setText.
     */
    @StringRes
    private static int getFailureMessage(Failure failure)
    {
        switch (failure)
        {
            case RequestFailure:
                return R.string.popup_error_error_in_server_connection;

            case OperationFailed:
                return R.string.err_req_text;

            default:
                return 0;
        }
    }

    @Override
    public void onClick(View view)
    {

        if (view.getId() == R.id.open_store_button)
        {
            StoreUtil.openStore(getContext());
        }
    }
}
