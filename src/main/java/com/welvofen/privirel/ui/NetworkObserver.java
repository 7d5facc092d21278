package com.welvofen.privirel.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.IOException;

import privirel.model.Utility;

/**
 * Follows the device's network connection and passes the errors of API calls to one global
 * listener. Calls that fail with a network error while the device is offline are retried once the
 * connection is back.
 */
public class NetworkObserver {
    private static final String TAG = NetworkObserver.class.getSimpleName();

    public enum NetworkState {
        CONNECTED,
        DISCONNECTED,
    }

    private static NetworkObserver instance;

    private final ConnectivityManager connectivityManager;
    private final BehaviorSubject<NetworkState> stateSubject;
    /**
     * Serialized because retry() may report errors from several threads at once.
     */
    private final Subject<Throwable> errorSubject = PublishSubject.<Throwable>create().toSerialized();

    private NetworkObserver(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts from the current connection, so subscribers get a value before any callback
        // arrives.
        stateSubject = BehaviorSubject.createDefault(currentState());

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                stateSubject.onNext(NetworkState.CONNECTED);
            }

            @Override
            public void onLost(Network network) {
                // Losing one network need not mean being offline, so the state is checked again
                // instead of assumed.
                stateSubject.onNext(currentState());
            }
        });
    }

    /**
     * Created lazily with the application context, so no activity is kept alive.
     */
    public static synchronized NetworkObserver getInstance() {
        if (instance == null) {
            instance = new NetworkObserver(PrivirelApplication.getInstance());
        }
        return instance;
    }

    private NetworkState currentState() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? NetworkState.CONNECTED : NetworkState.DISCONNECTED;
    }

    /**
     * The current connection state first, then each change, on the main thread.
     */
    public Observable<NetworkState> networkState() {
        // onAvailable may fire for several networks, giving repeated CONNECTED values. Only real
        // changes are passed on.
        return stateSubject.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Errors of the calls retried through {@link #retry(Flowable)}, on the main thread.
     */
    public Observable<Throwable> networkError() {
        return errorSubject.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Handler for retryWhen: reports each error, then retries the call when the connection comes
     * back if it failed with a network error while offline; any other error ends the call.
     */
    public Flowable<Object> retry(Flowable<Throwable> errors) {
        return errors.flatMap(error -> {
            // Every error is reported, including those that are retried.
            errorSubject.onNext(error);
            // Only an IOException while offline is retried. One with the message "Canceled" ends
            // the call like any other error.
            if (error instanceof IOException && !"Canceled".equals(error.getMessage())
                    && stateSubject.getValue() == NetworkState.DISCONNECTED) {
                Utility.Log.d(TAG, "retry: offline, waiting for connection");
                // take(1) resubscribes once per error. If the connection comes back between the
                // check and this subscription, the BehaviorSubject replays CONNECTED and the call
                // is retried at once.
                return stateSubject
                        .filter(state -> state == NetworkState.CONNECTED)
                        .take(1)
                        .<Object>map(state -> state)
                        .toFlowable(BackpressureStrategy.LATEST);
            }
            // Ends retryWhen, so the subscriber receives the original error.
            return Flowable.<Object>error(error);
        });
    }
}
