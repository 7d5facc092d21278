package com.welvofen.privirel;

import com.welvofen.privirel.ng.model.Settings;
import com.welvofen.privirel.ng.model.SettingsManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.IOException;
import java.net.URI;

import privirel.ng.restapi.PrivirelEnvironment;
import privirel.standin.StandInServer;

/**
 * The stand-in server for runs and tests: one per JVM, on the port that the privirel.standin.url setting
 * names (set by the build), and the app pointed at it through its own stored setting.
 */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer server() throws IOException {
        // Synchronized, so that concurrent callers start only one server; every later test in the
        // JVM reuses it.
        if (server == null) {
            // Only the port of the URL is used; the property has to be set.
            server = new StandInServer(URI.create(System.getProperty("privirel.standin.url")).getPort());
            server.start();
        }
        return server;
    }

    /** Stores the stand-in as the server environment in the app's Settings and sets up its API clients for it. */
    public static void select() throws IOException {
        server();
        PrivirelApplication app = PrivirelApplication.getInstance();
        SettingsManager settingsManager = app.getSettingsManager();
        Settings settings = settingsManager.getSettings();
        settings.setServerEnvironment(PrivirelEnvironment.STANDIN);
        // Saving stores the choice in the app's settings; setupEnvironment applies it to the
        // running app's API clients.
        settingsManager.saveSettings(settings);
        app.setupEnvironment(app.createCommsBuilder(null).environment(PrivirelEnvironment.STANDIN));
    }
}
