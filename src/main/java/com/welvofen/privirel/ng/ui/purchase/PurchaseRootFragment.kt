/*
 * Hosts the purchase dialog, whose content area shows one child screen at a time, chosen by the
 * state stream of the activity-scoped PurchaseModel. While started, it routes four model streams:
 * state swaps the child screen, error messages toggle a label, geo-block errors show a dialog, and
 * login requests open a login prompt. Subscriptions live from onStart to onStop, and view
 * references from onViewCreated to onDestroyView. Whenever a direct child fragment starts, the
 * model's error is cleared, so a new screen does not open under a stale message.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.model.DialogUtil
import com.welvofen.privirel.ng.ui.GeoBlockErrorDialog
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseDialogBackground
import io.reactivex.rxjava3.disposables.CompositeDisposable
import privirel.model.Utility

class PurchaseRootFragment : Fragment() {
    /**
     * clear() in onStop disposes the current subscriptions but leaves the container usable, so the
     * next onStart can add new ones.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * It is registered non-recursively, so only direct children of this fragment clear the error,
     * not their nested children.
     */
    private val lifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            model.clearError()
        }
    }
    private val model: PurchaseModel by activityViewModels()

    private var background: ImageView? = null
    private var errorText: TextView? = null

    /**
     * Removes every child fragment, not only the one in the content container, so a geo-block
     * dialog shown through childFragmentManager is dropped too; a null fragment makes the !!
     * throw.
     */
    private fun clearAllAndShow(fragment: Fragment?) {
        val transaction = childFragmentManager.beginTransaction()
        childFragmentManager.fragments.forEach { transaction.remove(it) }
        transaction
                .replace(R.id.dialog_content, fragment!!)
                .commit()
    }

    /**
     * The message is a string resource id; null hides the label.
     */
    private fun onErrorMessageUpdated(message: Int?) {
        errorText?.also {
            if (message == null) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
                it.setText(message)
            }
        }
    }

    private fun onGeoBlockErrorUpdated(error: GeoBlockErrorDialog.Builder?) {
        error?.createDialog()?.show(childFragmentManager, GeoBlockErrorDialog.TAG)
    }

    /**
     * credentialsNeeded is the inverse of the pair's first value: (false, x) asks for credentials,
     * (true, x) does not, and a null first value throws.
     */
    private fun onShowLoginPromptUpdated(isPresent: Boolean, state: Pair<Boolean, Any?>?) {
        if (isPresent && state != null) {
            val credentialsNeeded = state.first!!.not()
            // The activity's own intent is changed in place and handed to the prompt; with
            // FLAG_ACTIVITY_CLEAR_TOP, starting it clears any activities above an existing
            // instance of this activity.
            val intent = requireActivity().intent
            intent.putExtra("from_login", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            DialogUtil.displayLoginPromptDialog(
                    requireContext(),
                    intent,
                    credentialsNeeded
            )
        }
    }

    /**
     * Any other state, including null, is only logged and leaves the current child screen in
     * place.
     */
    private fun onStateChanged(state: PurchaseModel.State?) {
        when (state) {
            PurchaseModel.State.PURCHASE_OPTION_SELECTION -> showSelection()
            PurchaseModel.State.PURCHASE_CONFIRM -> showConfirmation()
            PurchaseModel.State.EVV_THANKS -> showEvvThanks()
            PurchaseModel.State.RUUTU_THANKS -> showRuutuThanks()
            else -> Utility.Log.d(TAG, "Ignoring state change (state=$state)")
        }
    }

    private fun setBackgroundImage(url: PurchaseDialogBackground?) {
        // Background image is currently not displayed
    }

    /**
     * Each show method returns early if a child of its target type already exists, so a repeated
     * state keeps the existing screen instead of recreating it.
     */
    private fun showConfirmation() {
        // check if the confirmation fragment is already visible
        for (fragment in childFragmentManager.fragments) {
            if (fragment is PurchaseConfirmationFragment) {
                return
            }
        }
        clearAllAndShow(PurchaseConfirmationFragment.newInstance())
    }

    private fun showEvvThanks() {
        // check if the thanks fragment is already visible
        for (fragment in childFragmentManager.fragments) {
            if (fragment is ViaplayThanksFragment) {
                return
            }
        }
        clearAllAndShow(ViaplayThanksFragment.newInstance())
    }

    private fun showRuutuThanks() {
        // check if the thanks fragment is already visible
        for (fragment in childFragmentManager.fragments) {
            if (fragment is GenericThanksFragment) {
                return
            }
        }
        clearAllAndShow(GenericThanksFragment.newInstance(R.layout.ruutu_thanks))
    }

    private fun showSelection() {
        // check if the selection fragment is already visible
        for (fragment in childFragmentManager.fragments) {
            if (fragment is PurchaseOptionSelectionFragment) {
                return
            }
        }
        clearAllAndShow(PurchaseOptionSelectionFragment.newInstance())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister in onDestroyView, so each view lifetime holds one
        // registration.
        childFragmentManager.registerFragmentLifecycleCallbacks(lifecycleCallbacks, false)
        return inflater.inflate(R.layout.purchase_root_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        childFragmentManager.unregisterFragmentLifecycleCallbacks(lifecycleCallbacks)
        // The ?. in onErrorMessageUpdated lets late error updates pass harmlessly while there is
        // no view.
        errorText = null
        background = null
    }

    override fun onStart() {
        super.onStart()

        model.getBackgroundImage()
        setBackgroundImage(null)

        // No scheduler is applied, so each callback runs on whatever thread the model stream emits
        // on.
        val disposable1 = model.observeState().subscribe { state -> onStateChanged(state) }

        val disposable2 = model.observeErrorMessage().subscribe { message ->
            onErrorMessageUpdated(message.orElse(null))
        }

        val disposable3 = model.observeGeoBlockError().subscribe { geoBlock ->
            onGeoBlockErrorUpdated(geoBlock.orElse(null))
        }

        val disposable4 = model.observeShouldShowLogin().subscribe { state ->
            onShowLoginPromptUpdated(state.isPresent, state.orElse(null))
        }

        disposables.addAll(disposable1, disposable2, disposable3, disposable4)
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        errorText = view.findViewById(R.id.error_text)
        background = view.findViewById(R.id.background)
    }

    companion object {
        private val TAG = PurchaseRootFragment::class.java.simpleName

        fun newInstance(): PurchaseRootFragment {
            return PurchaseRootFragment()
        }
    }
}
