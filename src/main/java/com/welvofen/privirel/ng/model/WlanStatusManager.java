/*
 * Keeps one flag saying whether the device is on Wi-Fi and notifies registered listeners when it
 * flips. A network callback limited to Wi-Fi transports posts every event to a main-thread
 * handler. setConnectedToWifi drops repeats there, so listeners hear each change once and on the
 * main thread. The starting value comes from the caller, not from the system.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import privirel.model.Utility;

/**
 * Follows whether the device is connected to a WLAN and tells the listeners, on the main thread,
 * each time that changes.
 */
public class WlanStatusManager {
    private static final String TAG = WlanStatusManager.class.getSimpleName();

    public interface WlanStatusListener {
        void wlanStatusChanged(boolean connectedToWifi);
    }

    /**
     * Copy-on-write, so a listener can add or remove listeners from inside wlanStatusChanged
     * without breaking the loop in setConnectedToWifi.
     */
    private final List<WlanStatusListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connectedToWifi;

    public WlanStatusManager(boolean connectedToWifi) {
        this.connectedToWifi = connectedToWifi;

        ConnectivityManager connectivityManager = (ConnectivityManager) PrivirelApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // Callbacks arrive on a ConnectivityManager thread; posting to the handler keeps every
        // later update of connectedToWifi on the main thread.
        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.post(() -> setConnectedToWifi(true));
            }

            @Override
            public void onLost(Network network) {
                // Losing one Wi-Fi network does not set false directly; the current state is asked
                // for again.
                handler.post(() -> setConnectedToWifi(AppUtility.connectedToWifi(PrivirelApplication.getInstance())));
            }
        });
    }

    public void addListener(WlanStatusListener listener) {
        // Adding the same listener twice is ignored, so it is told once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WlanStatusListener listener) {
        listeners.remove(listener);
    }

    private void setConnectedToWifi(boolean connected) {
        // Several onAvailable calls in a row, for example for two Wi-Fi networks, notify listeners
        // only once.
        if (connected == connectedToWifi) {
            return;
        }
        connectedToWifi = connected;
        Utility.Log.d(TAG, "wlan status changed: %b", connected);
        for (WlanStatusListener listener : listeners) {
            listener.wlanStatusChanged(connected);
        }
    }
}
