/*
 * A dialog where the user types a redeem code. The text watcher copies every edit into code and
 * enables OK once the text reaches six characters. OK or the keyboard done action calls
 * handleRedeemCode, which locks the field, shows progress and subscribes to the coupon provider's
 * redeem call. Completion dismisses the dialog; an error goes to onErrorResponse, which unlocks
 * the field and shows an error text. The pending request is disposed in onDestroyView, and on TV
 * devices the dialog fills the screen and focus-in-touch-mode follows the enabled state.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.Disposable;

import privirel.model.Utility;

public class RedeemCodeDialogFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener
{
    private EditText pinCodeEditText;
    private Button okButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private TextView errorTextView;

    /**
     * Mirrors the field's text. It is null until the first edit, and handleRedeemCode returns
     * early while it is null.
     */
    private String code;

    /**
     * The in-flight redeem subscription, kept so onDestroyView can dispose it.
     */
    private Disposable redeemRequest;

    public RedeemCodeDialogFragment()
    {
        // Required empty public constructor
    }

    public static RedeemCodeDialogFragment newInstance()
    {
        RedeemCodeDialogFragment fragment = new RedeemCodeDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog title bar and applies the fragmentDialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.fragmentDialog);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Fullscreen dialog on TV devices
        if (Utility.isDeviceTV())
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View fragmentView = inflater.inflate(R.layout.ng_fragment_redeem_code_dialog, container, false);
        pinCodeEditText = fragmentView.findViewById(R.id.pin_code);
        if (pinCodeEditText != null)
        {
            pinCodeEditText.setOnEditorActionListener(this);
        }
        cancelButton = fragmentView.findViewById(R.id.cancel_button);
        okButton = fragmentView.findViewById(R.id.add_button);

        progressBar = fragmentView.findViewById(R.id.redeem_code_indicator);
        errorTextView = fragmentView.findViewById(R.id.error_text);

        if (pinCodeEditText != null)
        {
            pinCodeEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Example: five characters leave OK disabled, and six or more enable it; code
                    // is updated on every edit regardless of length.
                    boolean enableButtons = s.length() >= 6;
                    if (okButton != null)
                        setViewEnabled(okButton, enableButtons);
                    code = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
        }

        if (cancelButton != null)
            cancelButton.setOnClickListener(this);

        if (okButton != null)
            okButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        // Done calls handleRedeemCode without the six-character check, whose only guard is a null
        // code.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            handleRedeemCode();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view)
    {
        if (view == okButton)
        {
            handleRedeemCode();
        }
        else if (view == cancelButton)
        {
            dismiss();
        }
    }

    /**
     * Re-enables the code field, but OK stays disabled until the text changes again and the
     * watcher re-evaluates it.
     */
    public void onErrorResponse()
    {
        if (pinCodeEditText != null)
            setViewEnabled(pinCodeEditText, true);

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        // getActivity() can be null once the fragment is detached, so the message is only set
        // while attached.
        if (errorTextView != null && getActivity() != null)
        {
            errorTextView.setText(getActivity().getString(R.string.redeem_code_error));
        }
    }

    private void handleRedeemCode()
    {
        if (code == null)
        {
            return;
        }

        if (pinCodeEditText != null)
            setViewEnabled(pinCodeEditText, false);

        if (okButton != null)
            setViewEnabled(okButton, false);

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        if (errorTextView != null)
            errorTextView.setText("");

        // Success dismisses the dialog; any error, whatever its type, shows the same redeem error
        // text.
        redeemRequest = PrivirelApplication.getInstance().getCouponProvider().redeemCouponCode(code)
                .subscribe(() -> dismiss(), e -> onErrorResponse());
    }

    @Override
    public void onDestroyView()
    {
        // Disposing stops a late result from calling dismiss or touching views after they are
        // gone.
        if (redeemRequest != null)
        {
            redeemRequest.dispose();
            redeemRequest = null;
        }
        super.onDestroyView();
    }


    /**
     * Enabled and focusable are toggled together so a disabled view cannot take focus; on TV
     * devices focus in touch mode follows as well.
     */
    private void setViewEnabled(View view, boolean enabled)
    {
        view.setEnabled(enabled);
        view.setFocusable(enabled);

        if (Utility.isDeviceTV())
        {
            view.setFocusableInTouchMode(enabled);
        }
    }
}
