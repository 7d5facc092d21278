/*
 * Frames the wizard's steps inside one child container, where the current child is always tagged
 * "fragment". The intro is shown first unless the skip_intro argument is set. startWizard swaps in
 * the pager without a back stack entry. showFragment pushes later steps onto the back stack and
 * turns on the up arrow until that stack is empty again.
 */
package com.welvofen.privirel.ng.ui.recordingwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvofen.privirel.R;

public class RecordingWizardFragment extends DialogFragment implements WizardIntroFragment.StartWizardListener, WizardCategoryFragment.CategoryHelper
{
    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.recording_wizard, container, false);
    }

    @Override
    public void onViewCreated (final View view, final Bundle savedInstanceState)
    {
        final FragmentManager manager = getChildFragmentManager();
        final Fragment existingFragment = manager.findFragmentByTag("fragment");
        final Bundle arguments = getArguments();
        boolean skipIntro = arguments != null ? arguments.getBoolean("skip_intro", false) : false;
        // Runs only when no child is present yet; a restored child is left as it is.
        if (existingFragment == null && !skipIntro) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, new WizardIntroFragment(), "fragment");
            transaction.commit();
        } else if (existingFragment == null) {
            startWizard();
        }
    }

    @Override
    public void showFragment (final Fragment fragment)
    {
        final FragmentManager manager = getChildFragmentManager();
        final Fragment existingFragment = manager.findFragmentByTag("fragment");

        // If the pager is the child being replaced, it gets setRunSamsungHack(true) before the
        // replacement.
        if (existingFragment instanceof WizardPagerFragment) {
            ((WizardPagerFragment) existingFragment).setRunSamsungHack(true);
        }

        // The back stack entry lets the activity's popFragmentBackStack return to the previous
        // step.
        manager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "fragment")
                .addToBackStack(null)
                .commit();

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Each call adds its own listener, which turns the up arrow off and removes itself
            // once the back stack is empty.
            manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged ()
                {
                    if (manager.getBackStackEntryCount() == 0) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        manager.removeOnBackStackChangedListener(this);
                    }
                }
            });
        }
    }

    @Override
    public void startWizard ()
    {
        // Replaces the intro without a back stack entry, so back cannot return to it.
        final FragmentManager manager = getChildFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, new WizardPagerFragment(), "fragment");
        transaction.commit();
    }
}
