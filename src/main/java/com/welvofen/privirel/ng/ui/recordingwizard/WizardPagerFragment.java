/*
 * Hosts the recording wizard as a two-page ViewPager, series first and movies second, with tabs
 * and previous, next and end buttons. Child category pages call addedRecording, and the count
 * survives recreation through the saved state. The end button starts MainActivity, or a
 * caller-supplied return intent, and records in the "wizard" preferences that the wizard was
 * shown. Detail panes requested by the pages are passed on to this fragment's own parent.
 */
package com.welvofen.privirel.ng.ui.recordingwizard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.MainActivity;
import com.google.android.material.tabs.TabLayout;

import privirel.model.CredentialManager;

public class WizardPagerFragment extends Fragment implements WizardCategoryFragment.CategoryHelper {

    private TabLayout tabLayout;
    private View buttonRow;
    private View prevButton;
    private View nextButton;
    private boolean runSamsungHack = false;
    /**
     * Counts the smart timers added from the child pages during this wizard run.
     */
    private int recordCount;

    public void addedRecording() {
        recordCount += 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The count is reset here. onViewCreated runs afterwards and overwrites it with any saved
        // value, so recreation keeps the count.
        recordCount = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recording_wizard_pager, container, false);
    }

    public void setRunSamsungHack(boolean runSamsungHack) {
        this.runSamsungHack = runSamsungHack;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide the tabs and buttons while paused when the workaround has been requested
        if (runSamsungHack) {
            tabLayout.setVisibility(View.GONE);
            buttonRow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume always restores the views and clears the flag, so the hiding affects only the
        // next pause after the flag is set.
        tabLayout.setVisibility(View.VISIBLE);
        buttonRow.setVisibility(View.VISIBLE);

        runSamsungHack = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final ViewPager pager = view.findViewById(R.id.pager);

        if (savedInstanceState != null) {
            recordCount = savedInstanceState.getInt("rec_count", 0);
        }

        // The child fragment manager makes the pages nested children, so their getParentFragment
        // returns this fragment, which they cast to WizardPagerFragment and CategoryHelper.
        pager.setAdapter(new WizardPagerAdapter(getChildFragmentManager()));
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        buttonRow = view.findViewById(R.id.button_row);
        View endButton = view.findViewById(R.id.end_button);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity();
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Intent launchIntent = requireActivity().getIntent();
                // A return page is passed on as goto_tab. A return_intent extra replaces the whole
                // intent, which drops both the task-clearing flags and goto_tab.
                if (launchIntent.hasExtra("key_return_page")) {
                    intent.putExtra("goto_tab", launchIntent.getIntExtra("key_return_page", 0));
                }
                if (launchIntent.hasExtra("return_intent")) {
                    intent = (Intent) launchIntent.getParcelableExtra("return_intent");
                }

                startActivity(intent);

                // The shown flag, the show time and the current session count are stored together
                // with apply, which writes asynchronously.
                SharedPreferences sharedPreferences = context.getSharedPreferences("wizard", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("wizard_shown", true);
                editor.putLong("wizard_last_show", System.currentTimeMillis());
                editor.putInt("wizard_last_shown_session_count", CredentialManager.getInstance(context).getUserSessionCount());
                editor.apply();
            }
        });

        prevButton = view.findViewById(R.id.prev);
        nextButton = view.findViewById(R.id.next);
        prevButton.setVisibility(View.GONE);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With two pages, lastPage is 1. Page 0 hides prev and shows next, and page 1 does
                // the reverse. Prev starts hidden because the pager opens on page 0.
                int lastPage = pager.getAdapter().getCount() - 1;
                prevButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                nextButton.setVisibility(position == lastPage ? View.GONE : View.VISIBLE);
            }
        });

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("rec_count", recordCount);
    }

    @Override
    public void showFragment(Fragment fragment) {
        // The parent must implement CategoryHelper as well, or the cast fails.
        WizardCategoryFragment.CategoryHelper helper = (WizardCategoryFragment.CategoryHelper) getParentFragment();
        helper.showFragment(fragment);
    }

    private static class WizardPagerAdapter extends FragmentStatePagerAdapter {

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 maps to type 1, movies. Every other position maps to type 0, series,
            // which matches the fixed page titles below.
            return WizardCategoryFragment.newInstance(position == 1 ? 1 : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "Sarjat";
            } else if (position == 1) {
                return "Elokuvat";
            }

            return "";
        }
    }

}
