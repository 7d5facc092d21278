/*
 * Loads and saves a Settings object as JSON in the private "SETTINGS" SharedPreferences file under
 * the key "SETTINGS". The constructor reads it once into memory; getSettings hands out that cached
 * instance, creating defaults when nothing was stored or parsing failed, and saveSettings replaces
 * the cache and writes it back synchronously.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import privirel.model.Utility;

public class SettingsManager {

    public static final String TAG = "SettingsManager";
    private Context context;
    private Settings settings;

    public SettingsManager(Context context) {
        this.context = context;
        settings = loadSettings();
        loadApplicationSettings();
    }

    /**
     * Parses the "APPLICATION_SETTINGS" entry of the same preferences file; returns null when the
     * key is absent, its value is null, or Gson throws, and logs only the last case.
     */
    private ApplicationSettings loadApplicationSettings() {
        SharedPreferences sp = context.getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE);
        if (sp.contains("APPLICATION_SETTINGS")) {
            // Restore preferences
            String ser = sp.getString("APPLICATION_SETTINGS", null);

            if (ser == null) return null;

            Gson gson = new GsonBuilder().create();
            try {
                ApplicationSettings as = gson.fromJson(ser, ApplicationSettings.class);
                return as;
            } catch (Exception e) {
                Utility.Log.e(TAG, "SettingsManager: error loading application settings", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null for a missing key or unparseable JSON, leaving getSettings to fall back to a
     * fresh Settings.
     */
    private Settings loadSettings() {
        SharedPreferences sp = context.getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE);
        if (sp.contains("SETTINGS")) {
            // Restore preferences
            String ser = sp.getString("SETTINGS", null);

            Gson gson = new GsonBuilder().create();
            try {
                if (ser == null) return null;
                return gson.fromJson(ser, Settings.class);
            } catch (Exception e) {
                Utility.Log.e(TAG, "SettingsManager: error loading settings", e);
                return null;
            }
        }

        return null;
    }

    /**
     * Drops the in-memory copy and deletes the stored key, so the next getSettings call returns
     * defaults.
     */
    public void clearSettings() {
        saveSettings(null);
    }

    /**
     * Callers get the shared cached instance; changes made to it are persisted only when it is
     * passed back to saveSettings.
     */
    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    public void saveSettings(Settings settings) {
        this.settings = settings;

        // store settings to persistent memory.
        SharedPreferences sp = context.getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        if (settings != null) {
            Gson gson = new GsonBuilder().create();
            String ser = gson.toJson(settings);
            ed.putString("SETTINGS", ser);
        } else {
            ed.remove("SETTINGS");
        }
        // commit writes synchronously on the calling thread, so the data is stored by the time
        // this method returns.
        ed.commit();
    }
}
