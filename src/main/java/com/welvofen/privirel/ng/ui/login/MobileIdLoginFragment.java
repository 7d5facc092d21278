/*
 * Phone-number entry screen that starts a mobile login. A non-blank number disables the button,
 * shows progress, hides the keyboard and any old error, and is passed to listener.loginMobile. The
 * base class's text watcher drives the button's enabled state, and the keyboard's Done action
 * takes the same path as a click. A separate link opens the forgotten-PIN page in a web view.
 */
package com.welvofen.privirel.ng.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.UiUtility;

import privirel.model.Utility;

public class MobileIdLoginFragment extends MobileLoginFragmentBase {
    private void loginButtonPressed() {
        String phoneNumber = firstTextEditField.getText().toString().trim();
        // Trimmed first, so a number made only of spaces is ignored and the button stays as it is.
        if (Utility.isEmpty(phoneNumber)) {
            return;
        }

        loginButton.setEnabled(false);
        loginProgress.setVisibility(View.VISIBLE);
        UiUtility.hideSoftInput(getActivity().getCurrentFocus());

        // The previous error is hidden before the new attempt; handleError shows it again if this
        // attempt fails.
        errorMessage.setVisibility(View.GONE);
        listener.loginMobile(phoneNumber);
    }

    @Override
    protected void onAfterTextChanged(Editable editable) {
        loginButton.setEnabled(firstTextEditField.getText().toString().trim().length() > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.regs_account_mobile_id_login, container, false);

        loginProgress = view.findViewById(R.id.regs_login_progress);
        errorMessage = view.findViewById(R.id.regs_login_error_message);
        loginButton = view.findViewById(R.id.regs_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButtonPressed();
            }
        });

        view.findViewById(R.id.regs_forgot_pw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtility.openUrlToWebView(getContext(), R.string.FORGOT_MOBILE_CERTIFICATE_PIN);
            }
        });

        firstTextEditField = view.findViewById(R.id.regs_login_username);
        // Called after firstTextEditField is bound, since the listeners are attached to that
        // field.
        initializeTextWatcher();

        return view;
    }

    @Override
    protected boolean onTextEditActionDone() {
        loginButtonPressed();
        return true;
    }
}
