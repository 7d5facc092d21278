package com.welvofen.privirel.ng.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that runs an optional callback whenever it is clicked.
 */
public class DialogSpinner extends AppCompatSpinner {

    private Runnable listener;

    public DialogSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        // Runs before the spinner's own click handling. With no listener, the click is handled as
        // usual.
        if (listener != null) {
            listener.run();
        }

        return super.performClick();
    }

    /**
     * Sets the callback that is run before the spinner handles a click.
     */
    public void setListener(Runnable listener) {
        this.listener = listener;
    }
}
