/*
 * Hosts smart-login verification: on first creation it adds the verification fragment to
 * root_layout, and showSuccessFragment swaps in the success fragment, which later finishes the
 * activity.
 */
package com.welvofen.privirel.ng.ui.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.BaseActivity;

public class SmartLoginVerificationActivity extends BaseActivity {

    private SmartLoginVerificationFragment verificationFragment;
    private SmartLoginSuccessfulFragment loginSuccessfulFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.smart_login_verification_activity);

        // Both fragments are created on every onCreate, but after a restore the fragment manager
        // reattaches its own earlier instances instead of these.
        verificationFragment = new SmartLoginVerificationFragment();
        loginSuccessfulFragment = new SmartLoginSuccessfulFragment();

        // On recreation the saved fragment is restored automatically, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_layout, verificationFragment, "verification_fragment")
                    .commit();
        }
    }

    /**
     * Replaces whatever is currently in root_layout, including a restored verification fragment.
     */
    void showSuccessFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_layout, loginSuccessfulFragment)
                .commit();
    }
}
