package com.welvofen.privirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvofen.privirel.ng.model.SettingsUtil;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, its host here, the way Android would: the manifest's application, then the
 * launcher activity from the manifest. Prints the text and controls on screen and writes a screenshot.
 * It starts the stand-in server and selects it as the app's server environment, as a returning user who has
 * been through onboarding; -Dfirst.run=true starts as a new install.
 * Run: mvn -B test-compile exec:java (screenshot: target/screenshot.png, or -Dscreenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    public static void main(String[] args) {
        // Runs this class as a JUnit test so that exec:java gets the same Robolectric environment
        // as mvn test; the exit code is 0 only when the test passed.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the property is exactly "true", so a run without it
        // starts as a returning user. The flag is stored before any activity starts.
        if (!Boolean.getBoolean("first.run")) {
            SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        }
        StandIn.select();
        Activity activity = launch();
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.print(describe(activity.getWindow().getDecorView()));
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        screenshot(activity, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Starts the launcher activity that the manifest names and lets its work run; when it finishes at once
     * for another activity it started (a first-run screen), that one is started in turn.
     */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(intent);
        Intent next;
        // A launcher that forwards finishes itself at once; following the next started activity
        // only while the current one is finishing keeps an activity that merely opened another on
        // top. The loop ends when a finishing activity started nothing.
        while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            activity = start(next);
        }
        return activity;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component, as the launch intent and intents to the app's own
        // activities have.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // setup() runs the lifecycle to resumed and visible; idling then runs what those steps
        // posted, such as layout passes and handler messages.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The visible views of a tree, one a line: class, id, text and state of controls. */
    public static String describe(View root) {
        StringBuilder out = new StringBuilder();
        describe(root, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for
                // ids that are not in the resources.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no resource name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        // A disabled view is not marked clickable, since a tap on it does nothing.
        if (view.isClickable() && view.isEnabled()) {
            line.append(" (clickable)");
        }
        out.append(line).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out is 0 by 0, and createBitmap refuses a zero size; 1 by 1 is the
        // least.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare file name such as "shot.png" a parent directory to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; Android ignores the quality argument for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
