/*
 * Hosts the purchase flow in one fragment container, sized as a centered window, and drives it
 * from a PurchaseModel. onCreate reads the init params from the intent and initializes the model.
 * onStart adds the root fragment if it is missing, finishes the activity once the model reports
 * FINISH, and refreshes data when the activity was opened after login. The state subscription is
 * cleared in onStop, so it is live only between start and stop. Back presses are passed to the
 * model.
 */
package com.welvofen.privirel.ng.ui.purchase

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.model.AppUtility
import com.welvofen.privirel.ng.ui.model.PurchaseModel
import com.welvofen.privirel.ng.ui.model.model.PurchaseModelInitParams
import io.reactivex.rxjava3.disposables.CompositeDisposable
import privirel.model.Utility

class PurchaseActivity : AppCompatActivity() {

    private val modelDelegate = viewModels<PurchaseModel>()
    private val model: PurchaseModel by modelDelegate


    /**
     * Set from the "from_login" extra in onCreate. createFragment clears it as well, and onStart
     * calls createFragment before checking this flag.
     */
    private var shouldRefreshData: Boolean = false

    private fun createFragment() {
        supportFragmentManager.commit {
            val root = PurchaseRootFragment.newInstance()
            // The "purchase_fragment" tag is how onStart and the back callback find out whether
            // the root fragment already exists.
            replace(R.id.fragment_container, root, "purchase_fragment")
        }
        shouldRefreshData = false
    }

    private fun updateLayoutParams() {
        val window = this@PurchaseActivity.window ?: return
        // If the decor view does not yet have WindowManager.LayoutParams, nothing changes here,
        // and onAttachedToWindow calls this method again.
        val decor = window.decorView ?: return
        val layoutParams = decor.layoutParams as? WindowManager.LayoutParams
            ?: return

        val isSmallScreen = resources.getBoolean(R.bool.small_screen)

        layoutParams.gravity = Gravity.CENTER

        // Small screens fill the display; other screens get a window 87% of the display height
        // with a 9:16 width.
        if (isSmallScreen) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            val screenHeight = resources.displayMetrics.heightPixels
            layoutParams.height = ((screenHeight * 0.87).toInt())
            // Example: with heightPixels 2000, the height is 1740 and the width is 1740*9/16 = 978
            // after integer division.
            layoutParams.width = layoutParams.height * 9 / 16
        }
        windowManager.updateViewLayout(decor, layoutParams)
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        super.applyOverrideConfiguration(
            AppUtility.applyOverrideConfigurationFromBaseContext(
                baseContext,
                overrideConfiguration
            )
        )
    }

    override fun attachBaseContext(newBase: Context) {
        val localeContext = AppUtility.wrapContextWithLocale(
            newBase,
            AppUtility.getCurrentLocale()
        )
        super.attachBaseContext(localeContext)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateLayoutParams()
    }

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.generic_fragment_container)

        updateLayoutParams()

        if (resources.getBoolean(R.bool.portrait_only)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        shouldRefreshData = intent.getBooleanExtra("from_login", false)
        // The typed getSerializableExtra overload exists only from API 33. Older releases use the
        // untyped call with a safe cast, so an extra of the wrong type becomes null.
        val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                "params",
                PurchaseModelInitParams::class.java
            )
        } else {
            intent.getSerializableExtra("params") as? PurchaseModelInitParams
        }

        if (params == null) {
            Utility.Log.e(TAG, "No init params provided for purchase activity!")
            // Returning here skips the back callback and model.initialize, but onStart still runs
            // afterwards.
            return
        }

        // The callback is always enabled, so it takes every back press. Until the root fragment
        // exists, a back press does nothing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentFragment = supportFragmentManager.findFragmentByTag("purchase_fragment")
                if (currentFragment == null) return
                model.backPressed()
            }
        })

        model.initialize(params)
    }

    override fun onStart() {
        super.onStart()
        if (supportFragmentManager.findFragmentByTag("purchase_fragment") == null) {
            createFragment()
        }
        // The subscription is added again on every start, because onStop clears the disposable.
        disposable.add(
            model.observeState()
                .filter { it == PurchaseModel.State.FINISH }
                .subscribe { finish() }
        )

        if (shouldRefreshData) {
            model.refreshData()
            shouldRefreshData = false
        }
    }

    override fun onStop() {
        super.onStop()
        disposable.clear()
    }

    companion object {
        private val TAG = PurchaseActivity::class.java.simpleName
    }
}
