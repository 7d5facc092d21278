/*
 * Hosts the recording wizard: a single RecordingWizardFragment in a layout whose toolbar is
 * hidden, plus a progress bar that is shown while the network monitor reports WORKING. The static
 * helpers read and write the "wizard" shared preferences to decide whether the wizard should
 * appear. Back presses first pop nested child fragment back stacks before the activity itself is
 * closed. The network listener is registered in onResume and removed in onPause.
 */
package com.welvofen.privirel.ng.ui.recordingwizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.ui.controls.CustomSmoothProgressBar;
import com.welvofen.privirel.ng.ui.login.TutorialFragment;
import com.welvofen.privirel.ui.NetworkActivityMonitor;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.model.CredentialManager;

public class RecordingWizardActivity extends AppCompatActivity
    implements NetworkActivityMonitor.StateListener
{
    /**
     * The last state reported by the network monitor; it is null until the first callback arrives.
     */
    private NetworkActivityMonitor.State networkState;
    private CustomSmoothProgressBar progress;
    private boolean skipIntro = false;

    /**
     * Searches depth first: the child managers of every fragment are tried before this manager's
     * own stack, and the method returns true as soon as any stack has been popped.
     */
    private boolean popFragmentBackStack (final FragmentManager fragmentManager)
    {
        final List fragments = fragmentManager.getFragments();

        if (fragments != null) {
            for (final Fragment fragment : (List<Fragment>) fragments) {
                if (fragment == null) continue;

                if (popFragmentBackStack(fragment.getChildFragmentManager())) {
                    return true;
                }
            }
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();

            return true;
        }

        return false;
    }

    /**
     * Clears every key in the "wizard" preferences, so shouldShow afterwards treats the user as
     * never having seen the wizard.
     */
    public static void resetData (final Context context)
    {
        context.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Basic users are judged by session counts; for example, with an initial count of 3 and an
     * interval of 5, lastShown 0 shows the wizard at session 3, while lastShown 3 shows it again
     * from session 8 on. All other users are judged by time and by the newest recordings.
     */
    public static boolean shouldShow (final Context context)
    {
        boolean result = false;

        SharedPreferences sharedPrefs = context.getSharedPreferences("wizard", Context.MODE_PRIVATE);

        if (CredentialManager.getInstance(context).isBasicUser()) {
            int lastShown = sharedPrefs.getInt("wizard_last_shown_session_count", 0);
            int sessionCount = CredentialManager.getInstance(context).getUserSessionCount();
            long initialSessionCount = RemoteConfig.getInstance().getLong("recording_promo_initial_session_count");
            long repeatSessionInterval = RemoteConfig.getInstance().getLong("recording_promo_repeat_session_interval");

            if ((lastShown == 0 && sessionCount >= initialSessionCount) || (lastShown > 0 && sessionCount - lastShown >= repeatSessionInterval)) {
                result = true;
            }
        } else {
            final List previousRecentlyAddedRecordings = PrivirelApplication.getInstance().getNewestRecordingsManager().getRecordings();
            long lastShow = sharedPrefs.getLong("wizard_last_show", -1);
            // The 24L factors force long arithmetic; for example, 7 days gives 604800000 ms.
            long maxMillisDiff = RemoteConfig.getInstance().getLong("recording_wizard_time_days") * 24L * 60L * 60L * 1000L;

            // The first call for a user who is not basic stores the current time, so the time
            // window starts from that check.
            if (lastShow < 0) {
                sharedPrefs.edit()
                        .putLong("wizard_last_show", System.currentTimeMillis())
                        .apply();
                lastShow = System.currentTimeMillis();
            }


            // The wizard is shown if it was never marked as shown, or if the configured days have
            // passed and there are no newest recordings.
            if (!sharedPrefs.getBoolean("wizard_shown", false) || (System.currentTimeMillis() - lastShow > maxMillisDiff && previousRecentlyAddedRecordings.isEmpty())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Relies on progress having been set in onCreate; state callbacks only arrive after onResume
     * registers the listener.
     */
    private void updateProgressBarState()
    {
        if (networkState == NetworkActivityMonitor.State.WORKING) {
            progress.show();
        } else {
            progress.hide();
        }
    }

    /**
     * The threshold is one day, 86400000 ms, which still fits in an int; if no timestamp is
     * stored, the default of -1 makes the difference larger than that, so the result is false.
     */
    public static boolean wasShownRecently (final Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences("wizard", Context.MODE_PRIVATE);
        long lastShowWizard = sharedPrefs.getLong("wizard_last_show", -1);
        return System.currentTimeMillis() - lastShowWizard < (24 * 60 * 60 * 1000);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        overrideConfiguration= AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(),overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's current locale before the activity uses its
        // resources.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase,AppUtility.getCurrentLocale()));
    }

    @Override
    public void onBackPressed ()
    {
        // Nested child back stacks take priority, so back walks back through the wizard's pages
        // before the activity finishes.
        if (popFragmentBackStack(getSupportFragmentManager())) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate (final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.recording_wizard_root);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.hide();
        }

        progress = (CustomSmoothProgressBar) findViewById(R.id.progress_bar);

        final FragmentManager manager = getSupportFragmentManager();

        // A fragment tagged "fragment" already exists after recreation, so a new one is created
        // only on the first launch, carrying the intent's skip_intro flag.
        if (manager.findFragmentByTag("fragment") == null) {
            final Bundle arguments = new Bundle();
            skipIntro = getIntent().getBooleanExtra("skip_intro", false);
            arguments.putBoolean("skip_intro", skipIntro);

            final Fragment fragment = new RecordingWizardFragment();
            fragment.setArguments(arguments);

            manager.beginTransaction()
                    .replace(R.id.content, fragment, "fragment")
                    .commit();
        }

        // Runs on every creation, so opening the wizard also marks the tutorial as seen.
        TutorialFragment.storeHasSeenTutorial(true);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button goes through the same nested back handling.
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
        PrivirelApplication.getInstance().getNetworkActivityMonitor().removeStateListener(this);
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        PrivirelApplication.getInstance().getNetworkActivityMonitor().addStateListener(this);
        // skip_intro reports the popular recordings screen; otherwise basic users get the promo
        // screen name and all others the wizard name.
        String screenName = skipIntro ? "popular-recordings-view" : CredentialManager.getInstance(this).isBasicUser() ? "recording-promo-view" : "recording-wizard-view";
        PrivirelAnalytics.INSTANCE.logScreenView(screenName);

    }

    @Override
    public void onStateChanged (final NetworkActivityMonitor.State state)
    {
        // Caches the state so that updateProgressBarState can show or hide the bar.
        networkState = state;
        updateProgressBarState();
    }
}
