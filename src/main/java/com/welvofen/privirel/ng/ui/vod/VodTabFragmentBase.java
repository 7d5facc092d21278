package com.welvofen.privirel.ng.ui.vod;

import androidx.fragment.app.Fragment;

/**
 * Base for a tab page of a VOD pager. The pager's visibility hint decides whether the page shows
 * its options menu, and a page that becomes visible while resumed (or resumes while visible)
 * refreshes its data and reports a screen view.
 */
public abstract class VodTabFragmentBase extends Fragment {

    protected abstract void decideMenuVisibility(boolean visible);

    protected abstract void conditionalRefreshData();

    protected abstract void sendScreenView();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        decideMenuVisibility(isVisibleToUser);
        // The pager can set the hint before the page resumes. onResume covers that case, so each
        // path refreshes only when both conditions hold.
        if (isVisibleToUser && isResumed()) {
            conditionalRefreshData();
            sendScreenView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers coming back to the app or screen while this tab is the one shown.
        if (getUserVisibleHint()) {
            conditionalRefreshData();
            sendScreenView();
        }
    }
}
