/*
 * Hosts a single navigation fragment in the activity's container and hands it the launching
 * intent's extras as its arguments.
 */
package com.welvofen.privirel.ng.ui.vod.katsomo;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.BaseActivity;

public class KatsomoNavigationActivity extends BaseActivity {
    private static final String FRAGMENT_TAG = KatsomoNavigationFragment.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subs_vods_navigation_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is added only on first creation; otherwise two copies would stack in the
        // container.
        if (fragment == null) {
            fragment = new KatsomoNavigationFragment();
            fragment.setArguments(extras);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.subs_fragment_container, fragment, FRAGMENT_TAG);
            transaction.commit();
        }
    }
}
