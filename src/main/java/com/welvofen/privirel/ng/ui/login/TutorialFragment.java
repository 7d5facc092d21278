/*
 * Shows a full-screen dialog of paged screens, either tutorial pages or "new features" pages
 * picked by screen size, with a page indicator, a back button and a next/finish button. The static
 * shouldShow decides from shared preferences whether to open it: true when the user is recorded as
 * not having seen the tutorial, or when the stored version is below LATEST_APP_VERSION and this
 * device's feature list is not empty. The stored version is set to the latest on the first check
 * and again whenever the dialog starts, so the feature pages come up once per version raise.
 * updateButtons recomputes button labels and visibility after every page change.
 */
package com.welvofen.privirel.ng.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.SimpleViewPagerIndicator;
import com.welvofen.privirel.ui.PrivirelApplication;

public class TutorialFragment extends DialogFragment {

    private LoginFlowAdapter adapter = null;
    private ViewPager pager = null;
    private Button      leftButton = null;
    private Button      rightButton = null;
    private boolean force = false;

    /**
     * Restored from the saved bundle and written back on save; null means there is nothing to
     * save.
     */
    private Boolean hasSeenTutorial = null;

    // Settings
    private static final String VERSION_SETTINGS_ENTRY = "TUTORIAL_SETTINGS_ENTRY";
    private static final String HAS_SEEN_KEY           = "TUTORIAL_HAS_SEEN_KEY";
    private static final String VERSION_KEY            = "TUTORIAL_VERSION_KEY";


    /**
     * Compared with the stored version; raising it makes shouldShow offer the feature pages to
     * users whose stored value is lower.
     */
    private static final int LATEST_APP_VERSION = 23;

    private static final int[] TUTORIAL_IMAGES   = new int[] {  };
    private static final int[] TUTORIAL_TITLES   = new int[] {  };
    private static final int[] TUTORIAL_TEXTS    = new int[] {  };

    /**
     * The phone and tablet sets are chosen by R.bool.small_screen, both in shouldShow and in
     * onCreateView.
     */
    private static final int[] NEW_FEATURES_IMAGES_PHONES   = new int[] { R.drawable.new_feature_themes };
    private static final int[] NEW_FEATURES_TITLES_PHONES   = new int[] { R.string.new_feature_title_1 };
    private static final int[] NEW_FEATURES_TEXTS_PHONES    = new int[] { R.string.new_feature_text_1 };

    private static final int[] NEW_FEATURES_IMAGES_TABLETS   = new int[] { R.drawable.new_feature_themes };
    private static final int[] NEW_FEATURES_TITLES_TABLETS   = new int[] { R.string.new_feature_title_1 };
    private static final int[] NEW_FEATURES_TEXTS_TABLETS    = new int[] { R.string.new_feature_text_1 };

    public TutorialFragment() {
        super();
    }



    private void handleLeftButtonClick()  {
        // If we have some page on the left.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        updateButtons();
    }


    private void handleRightButtonClick() {
        // Exiting the walktrough
        if(pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
            dismissAllowingStateLoss();
        }
        // Going to the next page.
        else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            updateButtons();
        }
    }

    public static boolean shouldShow() {
        final Context  context     = PrivirelApplication.getInstance();
        final SharedPreferences settings     = context.getSharedPreferences(VERSION_SETTINGS_ENTRY, 0);
        // A missing has-seen entry counts as seen, so only a false stored through
        // storeHasSeenTutorial makes the tutorial check pass.
        final boolean  hasSeen     = settings.contains(HAS_SEEN_KEY) ? settings.getBoolean(HAS_SEEN_KEY, false) : true;
        final int      lastVersion;
        int featureSets = 0;


        // On the first run the whats new fragment is never shown but its version is set to the latest available
        if(settings.contains(VERSION_KEY) == false) {
           // On the first check the latest version is written and used as lastVersion, so no
           // feature pages count as new.
           storeCurrentWhatsNewVersion();
           lastVersion = LATEST_APP_VERSION;
        } else {
           lastVersion = settings.getInt(VERSION_KEY, 0);
        }

        // User has not seen the tutorial yet.
        if(hasSeen == false) return true;

        // Show if any new features are available for this device type
        if(lastVersion < LATEST_APP_VERSION) {
            // Example: a stored 22 on a phone gives featureSets = 1 and returns true; a stored 23
            // gives 0 and returns false unless the tutorial is unseen.
            if(context.getResources().getBoolean(R.bool.small_screen)) {
                featureSets = NEW_FEATURES_IMAGES_PHONES.length;
            } else {
                featureSets = NEW_FEATURES_IMAGES_TABLETS.length;
            }
        }

        return featureSets > 0;
    }

    private static void storeCurrentWhatsNewVersion() {
        final Context  context     = PrivirelApplication.getInstance();
        final SharedPreferences.Editor   settings    = context.getSharedPreferences(VERSION_SETTINGS_ENTRY, 0).edit();

        settings.putInt(VERSION_KEY, LATEST_APP_VERSION);
        // commit writes at once, so the next shouldShow call sees the new value.
        settings.commit();
    }

    public boolean hasSeenTutorial() {
        // Assume the user has already seen the tutorial.
        return true;
    }

    public static void storeHasSeenTutorial(boolean  hasSeen) {

        final Context  context     = PrivirelApplication.getInstance();
        final SharedPreferences.Editor   settings    = context.getSharedPreferences(VERSION_SETTINGS_ENTRY, 0).edit();

        settings.putBoolean(HAS_SEEN_KEY, hasSeen);
        settings.commit();
    }

    private void updateButtons() {

        if(pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
            // The last page's label depends on whether the dialog was forced open.
            rightButton.setText(force ? R.string.regs_tutorial_go_back : R.string.regs_tutorial_move_to_login);
        } else {
            rightButton.setText(R.string.regs_tutorial_next);
        }


        if(pager.getCurrentItem() > 0) {
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);

    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup cont, Bundle instanceState) {

        final View layout = inf.inflate(R.layout.regs_tutorial_fragment, cont, false);

        if(instanceState != null && instanceState.containsKey(HAS_SEEN_KEY)) {
            hasSeenTutorial = instanceState.getBoolean(HAS_SEEN_KEY);
        }

        Bundle args = getArguments();
        // Callers force the tutorial pages by passing true under "force_show_tutorial".
        force = args != null && args.getBoolean("force_show_tutorial", false);

        // hasSeenTutorial() returns true, so the tutorial set is used only when force is set, and
        // that path records the tutorial as seen.
        if(hasSeenTutorial() == false || force) {
            storeHasSeenTutorial(true);
            adapter = new LoginFlowAdapter(TUTORIAL_IMAGES, TUTORIAL_TITLES, TUTORIAL_TEXTS, false, 0);
        } else {

            if(getResources().getBoolean(R.bool.small_screen)) {
                adapter = new LoginFlowAdapter(NEW_FEATURES_IMAGES_PHONES, NEW_FEATURES_TITLES_PHONES,
                        NEW_FEATURES_TEXTS_PHONES, false, 0);
            } else {
                adapter = new LoginFlowAdapter(NEW_FEATURES_IMAGES_TABLETS, NEW_FEATURES_TITLES_TABLETS,
                        NEW_FEATURES_TEXTS_TABLETS, false, 0);
            }

        }

        pager = layout.findViewById(R.id.regs_intro_pages);
        pager.setAdapter(adapter);

        SimpleViewPagerIndicator indicator = layout.findViewById(R.id.regs_intro_indicator);
        indicator.setViewPager(pager);
        // The indicator is registered before notifyDataSetChanged so it receives that
        // notification.
        adapter.setDataSetListener(indicator);

        adapter.notifyDataSetChanged();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the buttons in step with swipes as well as with button presses.
                updateButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        leftButton  = (Button)layout.findViewById(R.id.regs_tutorial_left_button);
        rightButton = (Button)layout.findViewById(R.id.regs_tutorial_right_button);

        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleLeftButtonClick();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleRightButtonClick();
            }
        });

        // Sets the starting state, e.g. the left button hidden on page 0.
        updateButtons();

        return layout;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateButtons();
    }


    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(hasSeenTutorial != null) {
            outState.putBoolean(HAS_SEEN_KEY, hasSeenTutorial);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Take the entire space.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }


        // Storing the latest version whenever the dialog starts makes later shouldShow calls skip
        // the feature pages until LATEST_APP_VERSION is raised.
        storeCurrentWhatsNewVersion();
    }

}
