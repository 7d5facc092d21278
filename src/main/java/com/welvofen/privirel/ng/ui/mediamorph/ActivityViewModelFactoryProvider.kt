/*
 * Supplies the host activity's default view model factory, looked up at each call rather than at
 * construction.
 */
package com.welvofen.privirel.ng.ui.mediamorph

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
