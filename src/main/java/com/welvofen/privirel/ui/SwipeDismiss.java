package com.welvofen.privirel.ui;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

/**
 * Swipe-to-dismiss behavior for a snackbar in a CoordinatorLayout. A view swiped away is hidden.
 */
public class SwipeDismiss extends SwipeDismissBehavior<View> {

    public SwipeDismiss() {
        setListener(new OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                // The view is only hidden, not removed, so it can be shown again.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onDragStateChanged(int state) {
            }
        });
    }
}
