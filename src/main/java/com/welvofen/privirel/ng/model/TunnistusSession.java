/*
 * Process-wide session for strong identification. Creating a session immediately requests the list
 * of providers; doTunnistus stores the user's address data and then opens the chosen bank URL, and
 * onResponse forwards the identification callback values to the server. Results and errors of that
 * flow are published as Notification items on one stream, so a failure does not terminate it and
 * later subscribers see the latest outcome. newSession disposes the previous session's pending
 * requests and replaces it.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.AsyncSubject;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import privirel.model.Utility;
import privirel.ng.data.tunnistus.TunnistusSessionBody;
import privirel.ng.data.tunnistus.TunnistusUserInfo;
import privirel.ng.data.tunnistus.UserAddress;
import privirel.ng.mediamorph.data.BankData;
import privirel.ng.mediamorph.data.Providers;
import privirel.ng.mediamorph.data.StrongIdentificationResult;

public class TunnistusSession {
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * AsyncSubject emits only the final provider list, and only after completion, replaying it or
     * the error to subscribers who arrive later.
     */
    private final Subject<Providers> providersSubject;
    /**
     * BehaviorSubject of Notification wrappers; each new subscriber first receives the most recent
     * result or error.
     */
    private final Subject<Notification<StrongIdentificationResult>> resultSubject;

    private static TunnistusSession instance;

    private TunnistusSession() {
        providersSubject = AsyncSubject.create();
        resultSubject = BehaviorSubject.create();

        // Runs in the constructor, so each new session triggers one providers request, delivered
        // on the Android main thread.
        disposables.add(PrivirelApplication.getInstance().getUserAccountApi().getStrongIdentificationProviders()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        it -> {
                            providersSubject.onNext(it);
                            providersSubject.onComplete();
                        },
                        e -> {
                            providersSubject.onError(e);
                            providersSubject.onComplete();
                        }));
    }

    private void dispose() {
        disposables.dispose();
    }

    /**
     * Synchronized together with newSession so concurrent callers share one instance.
     */
    public static synchronized TunnistusSession getSession() {
        if (instance == null) {
            instance = TunnistusSession.newSession();
        }
        return instance;
    }

    /**
     * Disposing the old instance cancels the requests held in its CompositeDisposable before a
     * fresh session starts its own providers request.
     */
    public static synchronized TunnistusSession newSession() {
        if (instance != null) {
            instance.dispose();
        }
        instance = new TunnistusSession();
        return instance;
    }

    private void onError(Throwable e) {
        Utility.Log.e("TunnistusHandler", "Failed to update identification data", e);
        resultSubject.onNext(Notification.createOnError(e));
    }

    private void onResult(StrongIdentificationResult result) {
        resultSubject.onNext(Notification.createOnNext(result));
    }

    public void doTunnistus(Context context, BankData engineData, UserAddress address) {
        TunnistusUserInfo info = new TunnistusUserInfo(address);
        TunnistusSessionBody body = new TunnistusSessionBody(info);

        // The bank URL opens only after user data is stored; on failure the error is emitted as a
        // result.
        disposables.add(PrivirelApplication.getInstance().getUserAccountApi().addUserData(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> ActivityUtil.openUrlToWebView(context, engineData.getUrl()),
                        e -> onError(e)
                )
        );
    }

    /**
     * Waits for the providers request: succeeds with the list or fails with the request's error.
     */
    public Single<Providers> getProviders() {
        return providersSubject
                .firstOrError();
    }

    public Observable<Notification<StrongIdentificationResult>> getResult() {
        return resultSubject;
    }

    /**
     * Unlike doTunnistus, no observeOn is applied here, so onResult and onError run on whichever
     * thread the API call emits on.
     */
    public void onResponse(String status, String identificationType, String requestId, String authSigned) {
        disposables.add(PrivirelApplication.getInstance().getUserAccountApi().updateIdentificationData(identificationType, status, requestId, authSigned)
                .subscribe(
                        (result) -> onResult((StrongIdentificationResult) result),
                        (error) -> onError((Throwable) error)
                )
        );
    }
}
