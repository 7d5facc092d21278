/*
 * Base section for watchable detail blocks, giving subclasses the hosting activity and a
 * CompositeDisposable created per instance for their subscriptions.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.ng.ui.SectionAdapter;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public abstract class BaseWatchableDetailsBlock extends SectionAdapter.Section {

    protected FragmentActivity activity;
    protected CompositeDisposable disposables;

    public BaseWatchableDetailsBlock(FragmentActivity activity) {
        this.activity = activity;
        this.disposables = new CompositeDisposable();
    }
}
