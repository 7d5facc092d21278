/*
 * Static helpers that reach app-wide services: one resets the stored recording-wizard data, the
 * other turns the Firebase Messaging token lookup into an RxJava Single.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;

import com.welvofen.privirel.ng.ui.recordingwizard.RecordingWizardActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.rxjava3.core.Single;

public abstract class PrivirelApplicationUtil {

    public static void clearRecordingWizardData(Context context) {
        RecordingWizardActivity.resetData(context);
    }

    /**
     * Each subscription starts a new token request; the Single succeeds with the token or fails
     * with the Task's exception.
     */
    public static Single<String> getFirebaseInstanceIdToken() {
        return Single.create(emitter ->
                FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(emitter::onSuccess)
                        .addOnFailureListener(emitter::onError));
    }

}
