package com.welvofen.privirel.ng.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.welvofen.privirel.R;

/**
 * Static UI helpers: screen size, stripe item widths, soft keyboard and themed inflation.
 */
public final class UiUtility {

    private UiUtility() {
    }

    /**
     * The activity behind a context, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity getActivityFromContext(Context context) {
        // An Application is itself a ContextWrapper. It is unwrapped to its base context, and null
        // is returned.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getPreferredPortraitStripeItemWidth(Context context) {
        // getDimensionPixelSize rounds to whole pixels, and a nonzero size yields at least 1.
        return context.getResources().getDimensionPixelSize(R.dimen.vod_cover_width);
    }

    public static int getPreferredLandscapeStripeItemWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.vod_cover_width_landscape);
    }

    /**
     * Portrait cover width in a direct play stripe: covers are widened so that a whole number of
     * them fills the stripe.
     */
    public static int getPreferredDirectPlayPortraitStripeItemWidth(Context context) {
        return getFittedStripeItemWidth(context, getPreferredPortraitStripeItemWidth(context));
    }

    /**
     * Landscape cover width in a direct play stripe: covers are widened so that a whole number of
     * them fills the stripe.
     */
    public static int getPreferredDirectPlayLandscapeStripeItemWidth(Context context) {
        return getFittedStripeItemWidth(context, getPreferredLandscapeStripeItemWidth(context));
    }

    /**
     * For example a 360 px wide stripe (margins taken off) with 10 px spacing and 160 px covers
     * fits 2 covers, each 175 px wide.
     */
    private static int getFittedStripeItemWidth(Context context, int itemWidth) {
        int margin = context.getResources().getDimensionPixelSize(R.dimen.stripe_horizontal_margin);
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.stripe_item_spacing);
        // Uses the full display width, not a parent view's width, minus the margin on both sides.
        int stripeWidth = context.getResources().getDisplayMetrics().widthPixels - 2 * margin;
        // There is one gap fewer than covers, so one spacing is added before dividing. max keeps
        // at least one cover, and also a nonzero divisor, when the stripe is narrower than a
        // single cover.
        int count = Math.max(1, (stripeWidth + spacing) / (itemWidth + spacing));
        // Integer division drops the remainder, leaving up to count - 1 pixels unused. With count
        // 1 on a narrow screen, the result is smaller than itemWidth.
        return (stripeWidth - (count - 1) * spacing) / count;
    }

    public static LayoutInflater getThemedLayoutInflater(Context context, int theme) {
        // Views inflated through this take their attributes from the given theme layered on the
        // context's own.
        return LayoutInflater.from(new ContextThemeWrapper(context, theme));
    }

    /**
     * Hides the soft keyboard shown for the view's window; does nothing for a null view, such as
     * an activity without a focused view.
     */
    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the soft keyboard when the window gets focus, e.g. for a dialog with a text field.
     */
    public static void showSoftInput(Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
