/*
 * Watches the touch events of a gesture for a two-finger tap. A second finger going down arms the
 * tap and records the start positions and time. Moving either finger past the touch slop, a third
 * finger, or the gesture ending disarms it. The first finger lifted within the timeout fires the
 * action and makes onTouch return true.
 */
package com.welvofen.privirel.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Recognises a two-finger tap: two fingers that touch down and lift again quickly without moving.
 * The tap runs the action, and the event that completes it is consumed.
 */
public class PointerManager {
    private final Runnable twoFingerTapAction;
    private final int touchSlop;
    private final long tapTimeout;

    /**
     * Armed only while exactly two fingers are down and neither has moved past the slop.
     */
    private boolean twoFingerTapPossible;
    private long secondPointerDownTime;
    private final float[] startX = new float[2];
    private final float[] startY = new float[2];

    public PointerManager(Context context, Runnable twoFingerTapAction) {
        this.twoFingerTapAction = twoFingerTapAction;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Event times are in milliseconds, the same unit as this timeout.
        tapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    /**
     * Returns true when the event completed a two-finger tap and the action was run.
     */
    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                twoFingerTapPossible = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger going down sets this to false, so touches with more than two
                // fingers never count as a tap.
                twoFingerTapPossible = event.getPointerCount() == 2;
                if (twoFingerTapPossible) {
                    // The timeout is measured from the second finger going down, not from the
                    // first touch.
                    secondPointerDownTime = event.getEventTime();
                    for (int i = 0; i < 2; i++) {
                        startX[i] = event.getX(i);
                        startY[i] = event.getY(i);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (twoFingerTapPossible) {
                    // Pointers are compared by index. Math.min keeps the loop within the pointers
                    // this event actually has.
                    for (int i = 0; i < Math.min(2, event.getPointerCount()); i++) {
                        if (Math.abs(event.getX(i) - startX[i]) > touchSlop || Math.abs(event.getY(i) - startY[i]) > touchSlop) {
                            twoFingerTapPossible = false;
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (twoFingerTapPossible) {
                    // Cleared before the time check, so only the first finger lifted can complete
                    // the tap.
                    twoFingerTapPossible = false;
                    // For example, with a timeout of 300, a second finger down at 1000 and a lift
                    // at 1250 gives 250, which runs the action. A lift at 1400 gives 400, and the
                    // tap is dropped.
                    if (event.getEventTime() - secondPointerDownTime <= tapTimeout) {
                        twoFingerTapAction.run();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                twoFingerTapPossible = false;
                break;
        }
        return false;
    }
}
