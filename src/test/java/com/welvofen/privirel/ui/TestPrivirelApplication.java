package com.welvofen.privirel.ui;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;

/**
 * Robolectric creates this in place of PrivirelApplication (its "Test" + name rule). It starts the app as Android
 * starts a new process: with a default uncaught exception handler (here one that prints the crash, where Android
 * would end the process; Crashlytics ends the process itself when it finds none), and the manifest's content
 * providers in their init order before the app's onCreate, which Robolectric 4.18 leaves out (FirebaseInitProvider
 * starts the default FirebaseApp; androidx.startup's InitializationProvider).
 */
public class TestPrivirelApplication extends PrivirelApplication {
    @Override
    public void onCreate() {
        // Set first so that a crash in a provider's start-up is printed instead of going
        // unreported.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace();
        });
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // Higher initOrder first, as Android does: a provider with 100 starts before one with
            // 0.
            Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            // attachInfo runs the provider's onCreate.
            for (ProviderInfo info : providers) {
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // Any failure here stops the app's start, as a provider failing at process start
            // would.
            throw new IllegalStateException(e);
        }
        // Called last so that everything the providers set up is ready for the app's onCreate.
        super.onCreate();
    }
}
