package com.welvofen.privirel.ng.ui.subscriptions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.welvofen.privirel.R;

/**
 * Popup that shows a text with a tick pointing at an anchor view; tapping it closes it.
 */
public class PlatformInfoPopup extends PopupWindow {
    private final PlatformInfoView infoView;

    private PlatformInfoPopup(final PlatformInfoView infoView) {
        super(infoView);
        this.infoView = infoView;

        setBackgroundDrawable(infoView.getOutlineDrawable());
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setTouchable(true);
        // Not focusable, so the popup does not take input focus from the window beneath it.
        setFocusable(false);

        // Elevation of 5 dp, turned into pixels using the display density.
        setElevation((int) (infoView.getResources().getDisplayMetrics().density * 5));

        infoView.setOnClickListener(v -> dismiss());
    }

    /**
     * Creates a new platform info popup
     *
     * @param context         Context used for styling
     * @param text            Content
     * @param maxPopupWitdth  The maximum width of the popup window
     * @return                The popup
     */
    public static PlatformInfoPopup create(final Context context, final String text, int maxPopupWitdth) {
        // 12 dp of padding on every side, in pixels.
        final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        final PlatformInfoView popup = new PlatformInfoView(context);
        popup.setText(text);
        popup.setContentDescription(text);

        // announce the click action as closing the popup
        ViewCompat.replaceAccessibilityAction(popup, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                context.getText(R.string.accessibility_action_to_close), null);

        popup.setPadding(padding, padding, padding, padding);
        popup.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
        popup.setBackgroundColor(ContextCompat.getColor(context, R.color.platform_popup_background));

        popup.setTextSize(context.getResources().getDimension(R.dimen.text_size_x_small));

        popup.setMaximumWidth(maxPopupWitdth);
        return new PlatformInfoPopup(popup);
    }

    /**
     * Shows the window with a tick
     *
     * @param anchor         The anchor view
     * @param windowCenter   The horizontal centre of this window
     * @param windowBottom   The Y position of the bottom of this window
     * @param anchorCenter   The tick position
     */
    public void show(final View anchor, int windowCenter, int windowBottom, int anchorCenter) {
        // Measured first because the position depends on the popup's own size before it is shown.
        infoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        infoView.setTickPosition(anchorCenter);
        // Positions the popup so it is centred on windowCenter with its bottom edge at
        // windowBottom.
        super.showAtLocation(anchor, Gravity.NO_GRAVITY, windowCenter - infoView.getMeasuredWidth() / 2, windowBottom - infoView.getMeasuredHeight());
    }
}
