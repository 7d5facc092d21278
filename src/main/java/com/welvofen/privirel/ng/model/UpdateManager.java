/*
 * Drives in-app updates through the Play Core update manager for a single activity.
 * `checkForUpdates` asks for update info and picks one of three paths: resume a
 * developer-triggered immediate flow, show the downloaded dialog, or react to an available update.
 * `updateAvailable` then chooses between forced, throttled-flexible or dialog handling. The
 * manager is registered as an install-state listener at construction, and `stop` unregisters it.
 * `requiresUserTrigger` is saved through `saveState` and restored from the constructor's bundle,
 * so a forced flow is not restarted automatically after activity recreation.
 */
package com.welvofen.privirel.ng.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import privirel.model.Utility;

public class UpdateManager implements InstallStateUpdatedListener {

    private final Activity activity;
    private final AppUpdateManager appUpdateManager;

    /**
     * Becomes true once an immediate flow has been started by `forceUpdate`. From then on, only
     * user-triggered checks start that flow again.
     */
    private boolean requiresUserTrigger;

    public UpdateManager(MainActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.registerListener(this);

        // A null bundle means first creation, so automatic forced flows are allowed. The key must
        // match the one written in `saveState`.
        requiresUserTrigger =
                savedInstanceState != null && savedInstanceState.getBoolean("requsrtrig", false);
    }

    /**
     * Pairs with the registration in the constructor; skipping it leaves this manager registered
     * with the update manager.
     */
    public void stop() {
        appUpdateManager.unregisterListener(this);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("requsrtrig", requiresUserTrigger);
    }

    public void checkForUpdates(boolean userTriggered) {
        // The result arrives asynchronously and only on success. A failed info request produces no
        // action and no log.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo != null &&
                    appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    // Resumes the flow with request code 23747, the same code `forceUpdate` uses
                    // for immediate flows.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 23747);
                } catch (IntentSender.SendIntentException e) {
                    Utility.Log.e("UpdateManager", "failed to resume update flow", e);
                }

            } else if (appUpdateInfo != null &&
                    appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // A finished download takes precedence over the availability check, so the user is
                // asked to restart rather than re-prompted to download.
                showDownloadedDialog();

            } else if (appUpdateInfo != null &&
                    appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                try {
                    updateAvailable(appUpdateInfo, userTriggered);
                } catch (IntentSender.SendIntentException e) {
                    Utility.Log.e("UpdateManager", "failed to start update flow", e);
                }
            }
        });
    }

    private void updateAvailable(AppUpdateInfo appUpdateInfo, boolean userTriggered)
            throws IntentSender.SendIntentException {
        // The remote minimum is compared with the fixed 34099. For example, 34100 routes to
        // `forceUpdate`, while 34099 or lower falls through to the flexible or dialog handling.
        long minVersion = RemoteConfig.getInstance().getLong("version_minimum");
        SharedPreferences prefs = activity.getSharedPreferences("version", Context.MODE_PRIVATE);
        // The default of -1 means never prompted, so the elapsed time since it always exceeds any
        // interval and the first flexible prompt is shown.
        long lastShown = prefs.getLong("last_shown", -1);
        // Prompt interval in days, at least one day
        long promptInterval = Math.max(1, RemoteConfig.getInstance().getLong("version_prompt_interval"));

        if (minVersion > 34099L) {
            forceUpdate(appUpdateInfo, userTriggered);
        } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            // The interval is in days, converted to milliseconds. For example, an interval of 3
            // gives 259200000 ms, so a prompt last shown two days ago is skipped. An interval of 0
            // or less was already clamped to 1 day.
            if (System.currentTimeMillis() - lastShown >= promptInterval * 86400000) {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, 23746);
                // The timestamp is written only after the flow starts without throwing, so a
                // failed start does not suppress the next prompt.
                prefs.edit().putLong("last_shown", System.currentTimeMillis()).apply();
            }
        } else {
            // When flexible updates are not allowed, the dialog is shown on every check with no
            // throttling.
            ActivityUtil.displayVersionDialog(activity, PrivirelApplication.UpdateState.AVAILABLE);
        }
    }

    private void forceUpdate(AppUpdateInfo appUpdateInfo, boolean userTriggered)
            throws IntentSender.SendIntentException {
        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            // Once the flow has been started, only a user-triggered check starts it again.
            if (userTriggered || !requiresUserTrigger) {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 23747);
                // Set after starting so that later automatic checks, including after recreation,
                // do not reopen the immediate flow.
                requiresUserTrigger = true;
            }
        } else {
            // When an immediate update is not allowed, the forced-state dialog is shown on every
            // check, whether user-triggered or not.
            ActivityUtil.displayVersionDialog(activity, PrivirelApplication.UpdateState.FORCED);
        }
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // Only the downloaded state is acted on; all other install states are ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showDownloadedDialog();
        }
    }

    private void showDownloadedDialog() {
        // The dialog cannot be cancelled, and its only button calls `completeUpdate` to install
        // the downloaded update.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_downloaded)
                .setMessage(R.string.reopen_app_to_install_update)
                .setCancelable(false)
                .setPositiveButton(R.string.reopen, (dialog, which) -> appUpdateManager.completeUpdate()).create().show();
    }
}
