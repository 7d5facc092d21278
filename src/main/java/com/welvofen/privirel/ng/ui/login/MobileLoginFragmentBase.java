/*
 * Shared base for the mobile login fragments. It holds the view fields that subclasses bind to
 * their layouts, maps error codes to message strings, and connects the first text field to hook
 * methods that subclasses override. handleError re-enables the button if there is one, hides the
 * progress, shows the message, and then returns whatever onError returns. By default the hooks
 * ignore text changes, report every error as handled and leave the Done action unconsumed.
 */
package com.welvofen.privirel.ng.ui.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.controls.IconButton;

import privirel.model.Utility;

public abstract class MobileLoginFragmentBase extends AccountLoginFragmentBase
        implements MobileLoginError {
    protected ProgressBar loginProgress;
    /**
     * Null when the current layout has no login button; handleError checks for this before
     * re-enabling it.
     */
    protected IconButton loginButton = null;
    protected TextView errorMessage = null;
    protected EditText firstTextEditField = null;

    /**
     * Codes without a case fall to default and give null, which setText shows as empty text.
     */
    private String getErrorMessage(MobileLoginOperation.ErrorCode errorCode) {
        int resId;

        switch (errorCode) {
            case InvalidPhoneNumber -> resId = R.string.regs_mobile_error_invalid_msisdn;
            case IncorrectSpamPreventionCode -> resId = R.string.login_error_text_spam_prevention;
            case PollingTimeout -> resId = R.string.regs_mobile_error_polling_timeout;
            case NoMobileCertificate -> resId = R.string.mobile_authentication_no_certificate;
            case GenericError -> resId = R.string.popup_error_error_in_server_connection;

            default -> {
                return null;
            }
        }

        return getString(resId);
    }

    @Override
    public boolean handleError(MobileLoginOperation.ErrorCode errorCode) {
        Utility.Log.d(getClass().getSimpleName(), "handleError: " + errorCode);

        if (loginButton != null) {
            loginButton.setEnabled(true);
        }

        loginProgress.setVisibility(View.GONE);
        errorMessage.setText(getErrorMessage(errorCode));
        errorMessage.setVisibility(View.VISIBLE);

        // Subclasses decide the return value and may change the screen, as the flow fragment does
        // for polling errors.
        return onError(errorCode);
    }

    /**
     * Requires firstTextEditField to be set already, and each call adds another text watcher to
     * that field.
     */
    protected void initializeTextWatcher() {
        TextWatcher textWatcher =
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        onAfterTextChanged(editable);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence sequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence sequence, int i, int i2, int i3) {
                    }
                };

        firstTextEditField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action is routed to the hook; any other action returns false so
                // the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return onTextEditActionDone();
                }

                return false;
            }
        });

        firstTextEditField.addTextChangedListener(textWatcher);
    }

    protected void onAfterTextChanged(Editable editable) {
    }

    /**
     * The default reports every error as handled once handleError has shown its message.
     */
    protected boolean onError(MobileLoginOperation.ErrorCode errorCode) {
        return true;
    }

    /**
     * Returning false leaves the Done action to the default editor behaviour unless a subclass
     * overrides this.
     */
    protected boolean onTextEditActionDone() {
        return false;
    }
}
