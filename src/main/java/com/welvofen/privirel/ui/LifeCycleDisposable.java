package com.welvofen.privirel.ui;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Holds the subscriptions of a screen. Added to the screen's lifecycle, it disposes of them when
 * the screen stops; it stays usable, so subscriptions made on the next start are held again.
 */
public class LifeCycleDisposable implements DefaultLifecycleObserver {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void add(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // clear() rather than dispose(): a disposed container would dispose every later add() at
        // once, and subscriptions made after the next start would never run.
        disposables.clear();
    }
}
