package com.welvofen.privirel;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Each test starts the app as a new process would. Robolectric keeps its class loader, and so the app's
 * process-wide singletons, from one test to the next; before it creates the Application, this clears them.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    /**
     * In each of these classes, the static non-final fields of the class's own type are set to
     * null. Every class must be on the classpath; a missing one fails setup with
     * IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.squareup.picasso.Picasso",
            "org.greenrobot.eventbus.EventBus",
            "privirel.model.CredentialManager",
            "com.welvofen.privirel.ui.NetworkObserver",
            "com.welvofen.privirel.cast.CastConnectionManager",
            "com.welvofen.privirel.ng.model.LiveEPGDataManager",
            "com.welvofen.privirel.ng.model.LoginManager",
            "com.welvofen.privirel.ng.model.TunnistusSession",
            "com.welvofen.privirel.ng.model.program.ProgramManager",
            "com.welvofen.privirel.ng.model.program.TimerManager",
            "com.welvofen.privirel.ng.model.RemoteConfig",
            "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
            "com.welvofen.privirel.ng.model.LatelyWatchedManager",
            "com.welvofen.privirel.ng.model.MetaFactory",
            "com.welvofen.privirel.ng.ui.tutorial.TutorialManager",
            "com.welvofen.privirel.ng.ui.play.PlayManager",
    };

    @Override
    public void onSetupApplicationState() {
        // The first test of this JVM has nothing to clear; touching the classes then would run their static
        // initializers before Robolectric has set up the main looper.
        if (System.getProperty(FreshProcess.class.getName()) == null) {
            // System properties belong to the bootstrap class loader and outlast Robolectric's
            // per-test class loaders, so this mark is seen by every later test in the JVM.
            System.setProperty(FreshProcess.class.getName(), "started");
            return;
        }
        // The sandbox's loader, in which the app's classes were loaded. Class.forName with false
        // doesn't initialize, so a class the last test never used stays untouched.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Waits before clearing, so that a late call of the last test cannot make a singleton
        // again after it was cleared.
        waitForLastTestsCalls();
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Final fields can't be set this way; matching the field's type to the class
                    // picks out the instance holders only.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            Class.forName("com.google.firebase.FirebaseApp", false, loader).getMethod("clearInstancesForTest").invoke(null);
            // AppCompat's list of open screens, which a theme change recreates: the last test's are gone.
            ((Collection<?>) staticField(loader, "androidx.appcompat.app.AppCompatDelegate", "sActivityDelegates")).clear();
            // ExoPlayer's DownloadService keeps each service's download manager, with the last app's context, in a static map.
            ((Map<?, ?>) staticField(loader, "com.google.android.exoplayer2.offline.DownloadService", "downloadManagerHelpers")).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a library class's static field. */
    private static Object staticField(ClassLoader loader, String className, String name) throws ReflectiveOperationException {
        Field field = Class.forName(className, false, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Calls of the last test still running would make singletons again (EventBus's default, once installed, can't be)
     * or, answered, act on the next test's app: wait until no call has run for a while. A call that waits for a token
     * on the main thread never gets it once Robolectric has cleared the last test's looper, and keeps its io worker,
     * which RxJava may hand to the next test's calls: such calls are ended.
     */
    private static void waitForLastTestsCalls() {
        // Gives up after 10 seconds without an error and clears anyway.
        long deadline = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (System.currentTimeMillis() < deadline) {
            // OkHttp names the threads running calls "OkHttp http..."; Rx threads count only while
            // running, since idle pool workers wait.
            boolean calling = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")
                    || t.getState() == Thread.State.RUNNABLE && t.getName().startsWith("Rx"));
            quiet = calling ? 0 : quiet + 1;
            // Five quiet checks 40 ms apart make about 200 ms without a call.
            if (quiet == 5) {
                boolean ended = false;
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    if (Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("getAccessToken")
                            && frame.getClassName().equals("privirel.ng.restapi.PrivirelAuthenticator"))) {
                        thread.getKey().interrupt();
                        ended = true;
                    }
                }
                if (!ended) {
                    return;
                }
                // The interrupted calls have to wind down, so the quiet count starts again; the
                // wait returns only after a quiet spell with nothing left to end.
                quiet = 0;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
