/*
 * Fills a quota row with the hours left and a usage progress bar. An unlimited quota, reported as
 * -1 hours, collapses the bar and shows an unlimited label. A limited quota sets the progress to
 * the percentage used and tints the bar by level. update must be called with a non-null quota and
 * resources; otherwise it only logs.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.Utility;
import privirel.ng.data.Quota;

public class QuotaItemHolder {

    private static final String TAG = QuotaItemHolder.class.getSimpleName();

    private TextView quotaHours;
    private ProgressBar quotaProgress;

    public QuotaItemHolder(View root) {
        quotaProgress = (ProgressBar)root.findViewById(R.id.quota_progress_bar);
        quotaHours = (TextView)root.findViewById(R.id.quota_hours_left);
    }

    public void update(Quota quota, Resources res) {
        if (quota == null || res == null) {
            Utility.Log.e(TAG, "update: quota or resources is null, do nothing");
            return;
        }

        // -1 hours left means unlimited quota
        if (quota.getHoursLeft() == -1) {
            // hide progress bar
            ViewGroup.LayoutParams layoutParams = quotaProgress.getLayoutParams();
            // Height 0 together with INVISIBLE makes the bar take no space. INVISIBLE alone would
            // still reserve its height.
            layoutParams.height = 0;
            quotaProgress.setLayoutParams(layoutParams);
            quotaProgress.setVisibility(View.INVISIBLE);

            quotaHours.setText(res.getString(R.string.quota_unlimited_string));
        } else {
            final int percentUsed = quota.getPercentageUsed();
            quotaProgress.setProgress(percentUsed);

            // Above 95 percent the bar uses the full color, from 85 to 95 the high color, and
            // below 85 the low color. For example, 90 gives the high color.
            int barColor = percentUsed > 95 ? // full?
                    res.getColor(R.color.quota_level_full): percentUsed >= 85 ? // too little?
                    res.getColor(R.color.quota_level_high):
                    res.getColor(R.color.quota_level_low);

            // The cast expects the bar's progress drawable to be a LayerDrawable. Layers that are
            // missing are skipped below.
            LayerDrawable progressDrawable = (LayerDrawable) quotaProgress.getProgressDrawable();
            Drawable foreground = progressDrawable.findDrawableByLayerId(android.R.id.progress);
            if (foreground != null) {
                // SRC_IN replaces the fill layer's color with the level color.
                foreground.setColorFilter(barColor, PorterDuff.Mode.SRC_IN);
            }
            Drawable background = progressDrawable.findDrawableByLayerId(android.R.id.background);
            if (background != null) {
                // OVERLAY blends the same color into the track, so the track matches the fill's
                // level.
                background.setColorFilter(barColor, PorterDuff.Mode.OVERLAY);
            }

            // The hours left are formatted with the application's locale.
            quotaHours.setText(String.format(PrivirelApplication.getLocale(),
                    res.getString(R.string.quota_format_string),
                    quota.getHoursLeft()));
        }
    }
}
