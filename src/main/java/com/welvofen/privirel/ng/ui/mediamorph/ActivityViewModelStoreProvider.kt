/*
 * Returns the host activity's view model store, so view models resolved through it live at
 * activity scope.
 */
package com.welvofen.privirel.ng.ui.mediamorph

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
