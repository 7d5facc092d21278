/*
 * Base class for the registration screens. It gives subclasses a shared loading indicator field
 * and one CompositeDisposable that collects their Rx subscriptions.
 */
package com.welvofen.privirel.ng.ui.registration;

import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public abstract class RegistrationBaseFragment extends Fragment {
    protected ProgressBar loadingIndicator;
    protected CompositeDisposable disposables = new CompositeDisposable();
}
