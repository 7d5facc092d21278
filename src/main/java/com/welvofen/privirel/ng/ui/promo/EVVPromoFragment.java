/*
 * A full-screen, frameless promotion dialog that marks itself as shown when it starts, after which
 * the static shouldShow check returns false. shouldShow needs four things: the remote flag is on,
 * the dialog has not been shown before, the user has stored credentials, and the user has no
 * Viaplay access. The Viaplay button dismisses the dialog and opens the purchase flow for that
 * service, while the close button only dismisses it. onStart and shouldShow must use the same
 * "evv_promo" preferences file and "shown" key, or the dialog stops being one-time.
 */
package com.welvofen.privirel.ng.ui.promo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ui.BaseDialogFragment;

import privirel.model.CredentialManager;
import privirel.ng.restapi.RestAPI;

/**
 * A one-time promotion dialog.
 * Shown to logged-in users that do not have Viaplay, as long as the
 * remote config enables it.
 */
public class EVVPromoFragment extends BaseDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the dialog's own frame, and onStart then stretches the window to
        // fill the screen.
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.evv_promo, container, false);

        IconButton viaplayButton = view.findViewById(R.id.viaplay_button);
        viaplayButton.setOnClickListener(this::handleViaplayButton);

        IconButton closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this::handleCloseButton);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = requireContext();
        SharedPreferences prefs = context.getSharedPreferences(
                "evv_promo", Context.MODE_PRIVATE);
        // The flag is written every time the dialog starts, not when it is dismissed, so closing
        // it any way at all still counts as shown.
        prefs.edit().putBoolean("shown", true).apply();

        Analytics.screenView("evv-promo-view").send();

        // Use all available space.
        Dialog dialog = getDialog();
        // getDialog() and getWindow() can both return null; in that case the window size is left
        // unchanged.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                 ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void handleViaplayButton(View view) {
        dismiss();
        ActivityUtil.openServicePurchase(view.getContext(),
                RestAPI.ProductServiceId.Viaplaytm.toString());
    }

    private void handleCloseButton(View view) {
        dismiss();
    }

    /** Check whether the promo should be shown in the given context. */
    public static boolean shouldShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "evv_promo", Context.MODE_PRIVATE);
        boolean shown = prefs.getBoolean("shown", false);

        CredentialManager cm = CredentialManager.getInstance(context);
        // The remote flag and the stored flag are checked first, so the credential checks decide
        // the result only when both pass.
        return RemoteConfig.getInstance().getBoolean("evv_promo_enabled")
                && !shown
                && cm.hasCredentials()
                && !cm.hasViaplay();
    }
}
