/*
 * Reports whether the device passes an integrity check, as an RxJava Single of IntegrityResult.
 * With network, one shared, replayed Observable wraps the asynchronous IntegrityCheckUtil
 * callback, so concurrent and later callers get the same result instead of starting new checks.
 * Offline, the last boolean stored in SharedPreferences is returned instead. Both callback
 * branches update the three flags and save them, and those flags decide whether the next online
 * call rebuilds the Observable.
 */
package com.welvofen.privirel.player.drm

import android.annotation.SuppressLint
import android.content.Context
import com.welvofen.privirel.IntegrityCheckUtil
import com.welvofen.privirel.player.IntegrityResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Single
import privirel.model.Utility

class IntegrityChecker(private val context: Context) {
    private var checkDoneSuccessfully = false
    private var checkOngoing = false
    private var integrityOk = false
    /**
     * Null until the first online call builds it through resetIntegrityCheck.
     */
    private var integrityCheck: Observable<IntegrityResult>?

    fun checkIntegrity(): Single<IntegrityResult> {
        return if (Utility.isNetworkAvailable(context)) {
            checkWithIntegrityChecker()
        } else getResultFromDisk()
    }

    @Synchronized
    private fun checkWithIntegrityChecker(): Single<IntegrityResult> {
        // A new check is built only when none has succeeded and none is running. After an error
        // both flags are false, so the next call retries. After a success the old Observable is
        // reused and replays its cached result.
        if (!checkDoneSuccessfully && !checkOngoing) {
            resetIntegrityCheck()
        }
        // The source emits one item and then completes, so singleOrError yields that item for both
        // the first subscriber and late ones.
        return integrityCheck!!.singleOrError()
    }

    private fun getResultFromDisk(): Single<IntegrityResult> {
        // The flag is read when the Single is subscribed, and it also overwrites integrityOk. A
        // missing key defaults to false, so a device never checked online reports ERROR while
        // offline.
        return io.reactivex.rxjava3.core.Single.create { subscriber ->
            integrityOk = context.getSharedPreferences(INTEGRITY_ENTRY, Context.MODE_PRIVATE)
                .getBoolean(INTEGRITY_OK, false)
            Utility.Log.d(TAG, "Got result %b", integrityOk)
            subscriber.onSuccess(if (integrityOk) IntegrityResult.OK else IntegrityResult.ERROR)
        }
    }

    @Synchronized
    private fun resetIntegrityCheck() {
        integrityCheck = Observable.create(object : ObservableOnSubscribe<IntegrityResult> {
            @SuppressLint("CheckResult")
            @Throws(Throwable::class)
            override fun subscribe(emitter: ObservableEmitter<IntegrityResult>) {
                Utility.Log.d(TAG, "Doing integrity check")
                IntegrityCheckUtil.startIntegrityCheck(context, object : IntegrityResultMediator {
                    override fun error(errorCode: Int, message: String?) {
                        checkDoneSuccessfully = false
                        integrityOk = false
                        checkOngoing = false
                        saveResultToDisk()
                        Utility.Log.d(
                            TAG,
                            "Integrity check error, errorCode: %d, message: %s",
                            errorCode,
                            message
                        )
                        // Only RESPONSE_CLOCK_ERROR (1004) maps to CLOCK_ERROR; any other code,
                        // such as 1001, gives ERROR.
                        val result = if (errorCode == RESPONSE_CLOCK_ERROR) {
                            IntegrityResult.CLOCK_ERROR
                        } else IntegrityResult.ERROR
                        emitter.onNext(result)
                        emitter.onComplete()
                    }

                    override fun success(basicIntegrity: Boolean) {
                        Utility.Log.d(
                            TAG,
                            "Integrity check success, basicIntegrity: %b",
                            basicIntegrity
                        )
                        // A false basicIntegrity still counts as a completed check:
                        // checkDoneSuccessfully becomes true, so no retry happens, and the emitted
                        // result is ERROR.
                        integrityOk = basicIntegrity
                        checkDoneSuccessfully = true
                        checkOngoing = false
                        saveResultToDisk()
                        emitter.onNext(
                            if (integrityOk) IntegrityResult.OK else IntegrityResult.ERROR
                        )
                        emitter.onComplete()
                    }
                })
            }
        })
            .doOnSubscribe({ integrity -> checkOngoing = true })
            .share()
            .replay() // All subscribers get first emitted item
            .autoConnect()
    }

    /**
     * Writes both flags with apply, which saves asynchronously. A getResultFromDisk call made
     * right after may read the earlier value.
     */
    fun saveResultToDisk() {
        context.getSharedPreferences(INTEGRITY_ENTRY, Context.MODE_PRIVATE).edit().run {
            putBoolean(INTEGRITY_OK, integrityOk)
            putBoolean(INTEGRITY_CHECK_SUCCESSFUL, checkDoneSuccessfully)
            Utility.Log.d(
                TAG,
                "Saving result %b %b",
                integrityOk,
                checkDoneSuccessfully
            )
            apply()
        }
    }

    companion object {
        private val TAG: String = IntegrityChecker::class.java.getSimpleName()
        private const val INTEGRITY_ENTRY = "INTEGRITY"
        private const val INTEGRITY_OK = "OK"
        private const val INTEGRITY_CHECK_SUCCESSFUL = "SUCCESSFUL"
        /**
         * Error codes received by IntegrityResultMediator.error; in this class only
         * RESPONSE_CLOCK_ERROR changes the emitted result.
         */
        const val RESPONSE_CLOCK_ERROR = 1004
        const val RESPONSE_ERROR_VALIDATING_SIGNATURE = 1000
        const val RESPONSE_VALIDATION_FAILED = 1001
        const val RESPONSE_FAILED_SIGNATURE_VALIDATION = 1002
        const val RESPONSE_FAILED_SIGNATURE_VALIDATION_NO_API_KEY = 1003
        const val INTEGRITY_API_REQUEST_UNSUCCESSFUL = 999
    }

    init {
        integrityCheck = null
    }

    /**
     * IntegrityCheckUtil reports through this: error with a code and an optional message, or
     * success with the basicIntegrity flag.
     */
    interface IntegrityResultMediator {
        fun error(errorCode: Int, message: String?)
        fun success(basicIntegrity: Boolean)
    }
}
