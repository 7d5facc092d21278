package com.welvofen.privirel.ng.ui.login;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import privirel.ng.data.authentication.ListPickerCallback;

/**
 * Base of the screens shown by AccountLoginActivity. The host activity is the listener that
 * carries out what the screen asks for.
 */
public abstract class AccountLoginFragmentBase extends Fragment implements BackNavigationSupport {

    /**
     * Account choice goes through the ListPickerCallback methods.
     */
    public interface Listener extends ListPickerCallback {
        void loginMobile(String phoneNumber);

        void setSpamPreventionCode(String spamPreventionCode);

        void cancelMobileLogin();

        /**
         * A button of a screen was clicked, identified by its view id.
         */
        void userSelection(int viewId);
    }

    protected Listener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host activity implements Listener, so
        // these screens can only be attached to such an activity.
        listener = (Listener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached screen keeps no reference to the activity. The listener is null
        // outside attach and detach.
        listener = null;
    }

    @Override
    public boolean isBackNavigationAllowed() {
        // By default back is allowed and not consumed, so the activity goes back to the previous
        // screen.
        return true;
    }

    @Override
    public boolean handleBackNavigation() {
        return false;
    }
}
