/*
 * Extends the cast mini controller to publish how much vertical space it occupies. A global layout
 * listener, added in onStart and removed in onStop, posts a sticky CastLayoutChangedEvent whenever
 * the view's visibility or measured height changes. onStop also posts a height of 0. onViewCreated
 * adjusts the layout once, centering the title and hiding the subtitle.
 */
package com.welvofen.privirel.cast;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.CastLayoutChangedEvent;
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

import org.greenrobot.eventbus.EventBus;

public class PrivirelMiniControllerFragment extends MiniControllerFragment {

    /**
     * Last reported visibility and height; the listener posts only when either differs from these.
     */
    private int visibility = View.VISIBLE;
    private int height = 0;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = () -> {
        View view = getView();
        if (view == null) {
            // Do nothing
            return;
        }
        if (view.getVisibility() == visibility && view.getMeasuredHeight() == height) {
            return;
        }
        visibility = view.getVisibility();
        height = view.getMeasuredHeight();
        // A visible controller measured at 120 px posts 120, while GONE or INVISIBLE posts 0
        // whatever its height.
        CastLayoutChangedEvent event = new CastLayoutChangedEvent(
                visibility == View.VISIBLE ? view.getMeasuredHeight() : 0
        );
        EventBus.getDefault().postSticky(event);
    };

    @Override
    public void onStart() {
        super.onStart();

        View view = getView();
        if(view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            // Controller might be already visible
            view.postInvalidate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // These are reset to their initial values to match the 0 posted next, so the next start
        // compares against a fresh state.
        visibility = View.VISIBLE;
        height = 0;
        EventBus.getDefault().postSticky(new CastLayoutChangedEvent(0));
        View view = getView();
        if(view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Center vertically
        View title = view.findViewById(R.id.title_view);
        // The cast requires the title's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.removeRule(RelativeLayout.ABOVE);
        title.setLayoutParams(params);
        view.findViewById(R.id.subtitle_view).setVisibility(View.GONE);
    }
}
