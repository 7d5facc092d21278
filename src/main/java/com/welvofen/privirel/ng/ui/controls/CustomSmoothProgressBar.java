package com.welvofen.privirel.ng.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * SmoothProgressBar that doesn't produce unnecessary flashing on the screen
 * when progress indicator is set to be hidden and shown for short instants within
 * time window that is less than the threshold used in the bar.
 */
public class CustomSmoothProgressBar extends SmoothProgressBar {

    /**
     * These flags let show() and hide() skip posting a callback that is already pending.
     */
    private boolean showing = false;
    private boolean postedHide = false;
    private boolean postedShow = false;
    private boolean dismissed = false;

    private final Runnable delayedHide = new Runnable() {
        @Override
        public void run() {
            postedHide = false;
            progressiveStop();
            showing = false;
        }
    };

    private final Runnable delayedShow = new Runnable() {

        @Override
        public void run() {
            postedShow = false;
            if (!dismissed) {
                progressiveStart();
                showing = true;
            }
        }
    };

    private Runnable waitForShowBeforeHiding = new Runnable() {
        @Override
        public void run() {
            initiateHide();
        }
    };

    public CustomSmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hidden method to immediately schedule a hide
     */
    private void initiateHide() {
        removeCallbacks(delayedShow);
        postedShow = false;
        if (!postedHide) {
            // A hide waits 1000 ms, and a show() before then cancels it. A bar that is re-shown
            // within that window therefore never stops.
            postDelayed(delayedHide, 500L * 2);
            postedHide = true;
        }
    }

    private void removeCallbacks() {
        removeCallbacks(delayedHide);
        removeCallbacks(delayedShow);
    }

    public void hide() {
        dismissed = true;
        // A show is posted but has not run yet. dismissed is already true, so that show will not
        // start the bar. The hide is scheduled after 400 ms.
        if (!showing && postedShow) {
            // We have a show comming in, that could take some time
            postDelayed(waitForShowBeforeHiding, 400L);
        } else {
            initiateHide();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks();
        showing = false;
        postedShow = false;
    }

    public void show() {
        // Cancels every pending hide, including the deferred one, before posting a show.
        dismissed = false;
        removeCallbacks(waitForShowBeforeHiding);
        removeCallbacks(delayedHide);
        postedHide = false;
        if (!postedShow && !showing) {
            // The start waits 30 ms, so a hide() that arrives first keeps the bar from appearing.
            postDelayed(delayedShow, 15L * 2);
            postedShow = true;
        }
    }
}
