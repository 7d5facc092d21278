package com.welvofen.privirel.ui;

import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Fragment whose managed subscriptions are disposed when it stops.
 */
public abstract class BaseFragment extends Fragment {

    private final CompositeDisposable disposables = new CompositeDisposable();

    public void manageDisposables(Disposable... disposable) {
        disposables.addAll(disposable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear() rather than dispose(), so subscriptions added after a restart are not disposed
        // at once.
        disposables.clear();
    }
}
