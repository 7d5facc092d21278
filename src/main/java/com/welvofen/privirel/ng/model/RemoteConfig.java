/*
 * Wraps Firebase Remote Config as a lazily created singleton. Construction registers the XML
 * defaults and the default settings, and the getters read the currently active values.
 * loadRemoteConfig fetches new values, activates them on success and announces the change with a
 * RemoteConfigChangedEvent on the default EventBus.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility;

public class RemoteConfig {

    private static final String TAG = "RemoteConfig";

    /**
     * Carries no data; it only signals that a fetch succeeded and activate was called.
     */
    public static class RemoteConfigChangedEvent { }

    private FirebaseRemoteConfig firebaseRemoteConfig;
    private static RemoteConfig instance;

    private RemoteConfig(){
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static RemoteConfig getInstance(){
        if(instance == null){
            instance = new RemoteConfig();
        }

        return instance;
    }

    public boolean getBoolean(String key){
        return firebaseRemoteConfig.getBoolean(key);
    }

    public long getLong(String key){
        return firebaseRemoteConfig.getLong(key);
    }

    public String getString(String key){
        return firebaseRemoteConfig.getString(key);
    }

    public void loadRemoteConfig() {
        loadRemoteConfig(false);
    }

    /**
     * cacheExpiration is in seconds: the default 3600 * 12 = 43200 lets cached values younger than
     * 12 hours be reused, while immediate uses 1, so almost any cache is refetched. A failed fetch
     * only logs and leaves the current values active.
     */
    public void loadRemoteConfig(boolean immediate) {

        long cacheExpiration = 3600 * 12; // 12 hours in seconds
        if (immediate) {
            cacheExpiration = 1;
        }

        firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Utility.Log.d(TAG, "Remote config fetch succeeded, activating new config");
                firebaseRemoteConfig.activate();
                EventBus.getDefault().post(new RemoteConfigChangedEvent());
            } else {
                Utility.Log.d(TAG, "Remote config fetch failed");
            }
        });
    }

}
