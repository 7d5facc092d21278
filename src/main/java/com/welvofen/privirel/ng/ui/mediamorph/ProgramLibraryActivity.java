/*
 * Shows a single BlockFragment for the view named by the launching intent's "view" extra. onCreate
 * sets a container layout. If no fragment tagged TAG is attached yet, it builds one whose
 * arguments hold that view key and the page name looked up through ViewDefinitionManager.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManager;
import com.welvofen.privirel.ui.BaseActivity;

/**
 * Simple activity to display Library of Programs
 *
 */
public class ProgramLibraryActivity extends BaseActivity {

    private static final String TAG = "ProgramLibraryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_fragment_container);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        // After a configuration change the fragment manager restores the tagged fragment, so a
        // second one is only created on first launch.
        if (fragment == null) {
            Intent myIntent = getIntent();
            String viewKey = myIntent.getExtras().getString("view");
            fragment = new BlockFragment();
            Bundle extras = new Bundle();
            extras.putString("view", viewKey);
            String pageName = ViewDefinitionManager.getPageName(this, viewKey);
            extras.putString("page", pageName);
            fragment.setArguments(extras);

            FragmentTransaction transaction = fm.beginTransaction();
            // The TAG passed here is what findFragmentByTag looks for above on the next onCreate.
            transaction.replace(R.id.fragment_container, fragment, TAG);
            transaction.commit();
        }
    }

}
