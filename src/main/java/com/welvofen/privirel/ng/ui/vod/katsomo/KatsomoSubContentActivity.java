/*
 * Hosts a KatsomoContentNavigationFragment in a generic container, titling the screen from an
 * optional "target" parcelable in the launching intent and handing the fragment the same intent
 * extras as its arguments.
 */
package com.welvofen.privirel.ng.ui.vod.katsomo;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.BaseActivity;

import privirel.ng.katsomo.data.Target;

/**
 * This Activity class hosts a KatsomoContentNavigationFragment, passing it the Intent extras.
 *
 */
public class KatsomoSubContentActivity extends BaseActivity {

    private final static String FRAGMENT_TAG = KatsomoSubContentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_fragment_container);

        if ( extras != null ) {
            // Without a target the activity keeps its default title.
            Target target = (Target) extras.getParcelable( "target" );
            if ( target != null ) {
                setTitle(target.getTitle());
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the tagged fragment itself, so this check
        // stops a second copy being added on top.
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            Fragment fragment = new KatsomoContentNavigationFragment();
            // Extras may be null when the intent carries none; the fragment then gets no
            // arguments.
            fragment.setArguments(extras);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }
}
