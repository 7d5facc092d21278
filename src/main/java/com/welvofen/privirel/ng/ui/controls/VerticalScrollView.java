package com.welvofen.privirel.ng.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView that gives up touch interception once a gesture turns mostly horizontal, so children
 * can handle horizontal drags.
 */
public class VerticalScrollView extends ScrollView {
    private float mStartX;
    private float mLastX, mLastY;
    private int mTouchSlop;
    private boolean mIsBeingDragged = false;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the raw action is compared, so a secondary pointer's down or up falls through to
        // the default handling.
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mStartX = mLastX;
                break;

            case MotionEvent.ACTION_MOVE:
                // if mIsBeingDragged == true, we already have
                // a horizontal drag in progress
                if (mIsBeingDragged) {
                    // While a horizontal drag is running, moves are never intercepted, so the
                    // child keeps receiving them.
                    return false;
                }
                //calculate the distance the pointer has traveled horizontally
                //vs. vertically. If the X delta is less than the Y delta, then
                //we know we are doing a vertical scroll and not a horizontal drag.
                final float x = event.getX();
                final float y = event.getY();
                final float xDiff = Math.abs(x - mLastX);
                final float yDiff = Math.abs(y - mLastY);
                // Measured from the down position, not the last event, so a slow horizontal pull
                // still passes the slop in time.
                final float pullLength = x - mStartX;

                // Example: with a touch slop of 8, a move of 10 px sideways and 3 px down starts a
                // horizontal drag.
                if (xDiff > yDiff && Math.abs(pullLength) > mTouchSlop) {
                    // start a horizontal drag and keep track of the absolute
                    // x value the drag started on
                    mIsBeingDragged = true;
                    mStartX = x;
                    return false;
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Clears the drag state so the next gesture starts fresh.
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    return false;
                }
                break;
        }

        // Any exception from the default interception is swallowed and the event is not
        // intercepted.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception ignored) {
        }

        return false;
    }

}
