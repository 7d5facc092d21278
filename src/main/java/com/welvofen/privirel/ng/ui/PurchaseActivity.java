/*
 * Hosts a purchase flow as one fragment tagged "fragment", added once the `PurchaseModel` passed
 * in the intent reports all its data. If the model has no products, the activity finishes instead.
 * The model subscription is made in `onStart` only while that fragment is absent, and it is
 * disposed in `onStop`. The window is centered: full screen on small screens, otherwise a 9:16 box
 * of 87% of the display height. Back presses first pop the fragment's child back stack, and the
 * base context is wrapped with the app's current locale.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.model.PurchaseModel;
import com.welvofen.privirel.ng.ui.vod.PurchaseDialogFragment;

import io.reactivex.disposables.Disposable;

public class PurchaseActivity
        extends AppCompatActivity {

    private Disposable disposable;
    /**
     * Initialised from the "from_login" extra and cleared once the fragment is shown, so a later
     * resubscription does not force a refresh.
     */
    private boolean shouldRefreshData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        shouldRefreshData = getIntent().getBooleanExtra("from_login", false);
        setContentView(R.layout.generic_fragment_container);

        updateLayoutParams();
    }

    @Override
    protected void onStart() {
        super.onStart();

        final PurchaseModel model = getIntent().getParcelableExtra("model");
        // When the fragment already exists, for example after recreation restored it, no
        // subscription is made and the existing fragment is kept.
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            // `filter` waits for a complete model, and `take(1)` uses only the first one, so the
            // fragment is added at most once per subscription.
            disposable = model.update(shouldRefreshData).filter(PurchaseModel::hasAllData)
                    .take(1)
                    .subscribe(this::onModelUpdate);
        }
    }

    private void onModelUpdate(final PurchaseModel model) {
        // An empty product list closes the activity without adding the fragment.
        if (model.hasAllData() && model.isEmpty()) {
            // No available products
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PurchaseDialogFragment.newInstance(), "fragment")
                .commit();
        shouldRefreshData = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disposing before the model delivers leaves the fragment unadded; the next `onStart` then
        // subscribes again because the tag lookup still returns null.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateLayoutParams();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(
                AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), overrideConfiguration));
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment");
        if (fragment != null) {
            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            // The child back stack is popped only when it has entries and no thanks fragment is
            // among the children. Otherwise the default back handling closes the activity.
            if (childFragmentManager.getFragments().stream()
                    .noneMatch(f -> f instanceof PurchaseDialogFragment.ViaplayThanksFragment) &&
                    childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }

    private void updateLayoutParams() {
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) decorView.getLayoutParams();
        // The decor view has no layout params before the window is attached, which is why this is
        // also called from `onAttachedToWindow`.
        if (params != null) {
            boolean smallScreen = getResources().getBoolean(R.bool.small_screen);
            params.gravity = Gravity.CENTER;
            if (smallScreen) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // For example, with `heightPixels` = 1920 the height becomes 1670 (1670.4
                // truncated), and the width becomes 1670 * 9 / 16 = 939.
                params.width =
                        params.height = (int) (getResources().getDisplayMetrics().heightPixels *
                                0.87);
                params.width =
                        params.height * 9 / 16;
            }
            getWindowManager().updateViewLayout(decorView, params);
        }
    }
}
