/*
 * Hosts a single DetailsPane fragment for one program. It reads an optional program id, program
 * object, force-update flag and unlocked-thumb flag from the intent extras. It then either adds a
 * new DetailsPane under a fixed tag, or passes the values to the pane the fragment manager already
 * holds.
 */
package com.welvofen.privirel.ng.ui.epg;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.BaseActivity;

import privirel.ng.data.RestProgram;

public class DetailsPaneActivity extends BaseActivity {
    private static final String FRAGMENT_TAG = DetailsPaneActivity.class.getSimpleName();
    /**
     * Boxed so that it stays null when no id extra is passed.
     */
    private Long programId;
    private RestProgram program;
    private boolean forceUpdate;
    private boolean showUnlockedThumb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.details_title);
        }

        // Each extra is optional, so a field whose key is absent keeps its default of null or
        // false.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("key_program_id")) {
            programId = extras.getLong("key_program_id");
        }

        if (extras.containsKey("key_program")) {
            program = extras.getParcelable("key_program");
        }

        if (extras.containsKey("key_force_update")) {
            forceUpdate = extras.getBoolean("key_force_update");
        }

        if (extras.containsKey("key_show_unlocked_thumb")) {
            showUnlockedThumb = extras.getBoolean("key_show_unlocked_thumb");
        }

        setContentView(R.layout.activity_details_pane);
        FragmentManager fm = getSupportFragmentManager();

        // When the activity is recreated, the fragment manager restores the pane under this tag;
        // looking it up first avoids adding a second one, and the restored pane gets forceUpdate
        // false.
        Fragment detailsPaneFragment = fm.findFragmentByTag(FRAGMENT_TAG);
        if (detailsPaneFragment == null) {     // If fragment is not found:
            DetailsPane detailsPane = DetailsPane.newInstance(false, false, showUnlockedThumb);
            // The program is set before the transaction is committed.
            detailsPane.setProgram(programId, program, forceUpdate);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.details_pane_content, detailsPane, FRAGMENT_TAG);
            fragmentTransaction.commit();
        } else if (detailsPaneFragment instanceof DetailsPane) {
            ((DetailsPane) detailsPaneFragment).setProgram(programId, program, false);
        }

    }
}
