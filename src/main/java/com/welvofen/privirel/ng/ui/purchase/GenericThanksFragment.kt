/*
 * Shows a thank-you screen whose layout resource comes in through the arguments bundle, and wires
 * that layout's close button to leave the screen. Create it only through newInstance, because the
 * layout getter calls requireArguments and reads the "layout" key.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.welvofen.privirel.R

class GenericThanksFragment : Fragment() {

    private val layout: Int
        @LayoutRes
        get() = requireArguments().getInt("layout")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout must contain a view with id close_button, since onViewCreated looks
        // it up.
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.close_button).setOnClickListener {
            // With a back stack entry this screen is popped; with an empty back stack the whole
            // hosting activity is closed instead.
            if (parentFragmentManager.backStackEntryCount > 0) {
                parentFragmentManager.popBackStack()
            } else {
                requireActivity().finish()
            }
        }
    }

    companion object {
        fun newInstance(@LayoutRes layoutRes: Int): Fragment {
            return GenericThanksFragment().apply {
                arguments = bundleOf("layout" to layoutRes)
            }
        }
    }
}
