/*
 * Builds a dimming overlay from the Builder's settings, adds it over a window's decor view, and
 * places the tip bubble in onLayout relative to the target's position in the window. Tapping the
 * button or anywhere on the overlay dismisses it: the listeners are told and the view is removed.
 * cancel removes it without telling them. Both do nothing further once the view has no parent.
 */
package com.welvofen.privirel.ng.ui.tutorial;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tip overlay: dims the window and shows a bubble with a text and a button next to the target
 * view, below it when there is room and above it otherwise. Built with {@link Builder}.
 */
public class TutorialView extends FrameLayout {

    public interface DismissListener {
        void onTutorialDismissed(TutorialView tutorial);
    }

    public static class Builder {
        private View target;
        private String text;
        private String buttonText;
        private int maxWidth;
        /**
         * The constructor copies this list, so listeners added to the builder after build do not
         * reach the view.
         */
        private final List<DismissListener> dismissListeners = new ArrayList<>();

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder addDismissListener(DismissListener listener) {
            dismissListeners.add(listener);
            return this;
        }

        /**
         * A target has to be set, because both show and onLayout read it.
         */
        public TutorialView build(Context context) {
            return new TutorialView(context, this);
        }
    }

    private final View target;
    private final String text;
    private final List<DismissListener> dismissListeners;
    private final View bubble;

    private TutorialView(Context context, Builder builder) {
        super(context);
        target = builder.target;
        text = builder.text;
        dismissListeners = new ArrayList<>(builder.dismissListeners);

        setBackgroundColor(ContextCompat.getColor(context, R.color.tutorial_overlay));
        // Inflates with this view as the root, so the layout's children become children of the
        // overlay.
        inflate(context, R.layout.tutorial_view, this);
        bubble = findViewById(R.id.tutorial_bubble);

        TextView textView = findViewById(R.id.tutorial_text);
        textView.setText(text);
        textView.setMaxWidth(builder.maxWidth);

        TextView button = findViewById(R.id.tutorial_button);
        button.setText(builder.buttonText);
        button.setOnClickListener(v -> dismiss());
        // A tap anywhere on the dimmed area closes the tip as well.
        setOnClickListener(v -> dismiss());
    }

    public String getText() {
        return text;
    }

    /**
     * @return false when the tip cannot be shown, because there is no window or the target is not
     * on screen
     */
    public boolean show(Window window) {
        // A target that is not attached has no window position for onLayout to measure against.
        if (window == null || !target.isAttachedToWindow()) {
            return false;
        }
        View decor = window.getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return false;
        }
        ((ViewGroup) decor).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    public boolean show(Activity activity) {
        // A null activity gives false instead of reaching the window overload.
        return activity != null && show(activity.getWindow());
    }

    /**
     * Closes the tip by the user's action; the listeners are told.
     */
    public void dismiss() {
        // If the tip was never shown or is already removed, the listeners are not called again.
        if (getParent() == null) {
            return;
        }
        // Listeners run over a copy of the list while the overlay is still attached.
        for (DismissListener listener : new ArrayList<>(dismissListeners)) {
            listener.onTutorialDismissed(this);
        }
        removeFromParent();
    }

    /**
     * Closes the tip without telling the listeners.
     */
    public void cancel() {
        removeFromParent();
    }

    private void removeFromParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        // Subtracting the two window positions gives the target's position inside the overlay.
        int targetLeft = targetLocation[0] - ownLocation[0];
        int targetTop = targetLocation[1] - ownLocation[1];

        int width = bubble.getMeasuredWidth();
        int height = bubble.getMeasuredHeight();
        // The bubble is centred under the target, then clamped. A 40 px target at left 100 with a
        // 200 px bubble in a 300 px overlay gives 100 + (40 - 200) / 2 = 20. At left 280 it gives
        // 200, which is clamped to 300 - 200 = 100.
        int x = targetLeft + (target.getWidth() - width) / 2;
        x = Math.max(0, Math.min(x, getWidth() - width));
        int y = targetTop + target.getHeight();
        // Falls back to above the target. With top 500, height 50, a 200 px bubble and a 600 px
        // overlay, 550 + 200 > 600, so y becomes 300; it never goes below 0.
        if (y + height > getHeight()) {
            y = Math.max(0, targetTop - height);
        }
        bubble.layout(x, y, x + width, y + height);
    }
}
