/*
 * Shows a thanks screen that, on each start, fetches the partner account status and keeps polling
 * for up to a minute until the account is active or offers a sign-up URL. A progress view shows
 * while fetching. On success the activate button appears and, for an inactive account, opens the
 * sign-up URL in a web view. On failure the button is hidden. The fetch is tied to onStart and
 * cancelled in onStop.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.model.ActivityUtil
import com.welvofen.privirel.ui.PrivirelApplication
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import privirel.model.Utility
import privirel.ng.data.partnerapi.EvvAccountStatus
import java.io.IOException
import java.util.concurrent.TimeUnit

class ViaplayThanksFragment : Fragment() {
    private val disposable = CompositeDisposable()
    /**
     * Assigned in onViewCreated, which runs before onStart reads them.
     */
    private lateinit var progress: View
    private lateinit var activateButton: View
    private var status: EvvAccountStatus? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.viaplay_thanks, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Each onStart starts a fresh one-minute retry window.
        val started = System.currentTimeMillis()

        progress.visibility = View.VISIBLE

        disposable.add(PrivirelApplication.getInstance().restAPI
            .viaplayAccountStatus
            .flatMap {
                // An inactive account without a sign-up URL is turned into an error so the retry
                // logic below polls again.
                if (!it.isActive && Utility.isEmpty(it.signUpUrl)) {
                    Single.error(Throwable())
                } else {
                    Single.just(it)
                }
            }
            .retryWhen { errflow ->
                errflow.flatMap { error ->
                    if (error !is IOException && System.currentTimeMillis() - started < TimeUnit.MINUTES.toMillis(1)) {
                        Flowable.timer(2, TimeUnit.SECONDS)
                    } else {
                        Flowable.error(error)
                    }
                }
            }
            .subscribe({
                status = it
                progress.visibility = View.GONE
                activateButton.visibility = View.VISIBLE
            }, { e ->
                Utility.Log.e(TAG, "Error getting viaplay status", e)
                progress.visibility = View.GONE
                // INVISIBLE hides the button but keeps its layout space.
                activateButton.visibility = View.INVISIBLE
            }))
    }

    override fun onStop() {
        super.onStop()
        // Cancels an in-flight request or pending retry timer when the screen stops.
        disposable.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progress = view.findViewById(R.id.progress)
        activateButton = view.findViewById(R.id.activate_button)

        activateButton.setOnClickListener {
            // Does nothing until a status has loaded, or when the account is already active.
            status?.also { status ->
                if (!status.isActive) {
                    if (!Utility.isEmpty(status.signUpUrl)) {
                        ActivityUtil.openUrlToWebView(it.context, status.signUpUrl)
                    }
                }
            }
        }

        view.findViewById<View>(R.id.close_button).setOnClickListener {
            requireActivity().finish()
        }
    }

    companion object {
        private val TAG = ViaplayThanksFragment::class.java.simpleName

        fun newInstance(): Fragment {
            return ViaplayThanksFragment()
        }
    }
}
