/*
 * Wires a login prompt found inside a parent view. The constructor looks up the prompt and its two
 * buttons and attaches their click actions. updateVisibility then hides the prompt when stored
 * credentials exist and shows it otherwise. Login opens the login screen, and register delegates
 * to ActivityUtil.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.DialogUtil;
import com.welvofen.privirel.ng.model.IntentHelper;

import privirel.model.CredentialManager;

public class LoginPromptHelper {

	private View loginPromptLayout;
	private View loginButton;
	private TextView registerButton;

	//-----------------------------------------------------------------------------------------
	private final View.OnClickListener loginClickAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Context context = v.getContext();
			// Starts the login screen from the clicked view's context, with both optional
			// arguments null.
			context.startActivity(IntentHelper.newLoginIntent(context, null, null));
		}
	};

	//-----------------------------------------------------------------------------------------
	private final View.OnClickListener registerClickAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityUtil.registerAndOpenDefaultPurchase(v.getContext());
		}
	};

	//-----------------------------------------------------------------------------------------
	public LoginPromptHelper(View parentView) {
		// Only read in updateVisibility. The buttons below are used without null checks, so
		// parentView must contain them.
		loginPromptLayout = parentView.findViewById(R.id.login_prompt);

		loginButton = parentView.findViewById(R.id.login_button);
		loginButton.setOnClickListener(loginClickAction);

		registerButton = parentView.findViewById(R.id.register_button);
		registerButton.setOnClickListener(registerClickAction);
		// The label is chosen once, at construction, and is not refreshed later.
		registerButton.setText(DialogUtil.getRegisterButtonMessageId());
	}

	//-----------------------------------------------------------------------------------------
	public void updateVisibility(Context context) {
		// Visibility changes only when this is called, so a login or logout elsewhere is not
		// reflected until the owner calls it again.
		loginPromptLayout.setVisibility(CredentialManager.getInstance(context).hasCredentials() ? View.GONE : View.VISIBLE);
	}
}
