/*
 * An intro screen that reuses the recording-wizard intro layout with its own title and
 * description. Its start button launches MainActivity as the root of a fresh task. Resources are
 * resolved with the app's current locale by wrapping the base context and passing override
 * configurations through AppUtility. Callers use shouldShow to decide whether to open it: only
 * basic users who also pass access check 108 qualify.
 */
package com.welvofen.privirel.ng.ui.intro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.CredentialManager;

public class AitioIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate and setContentView, so on
        // portrait-only configurations the layout is never built in landscape.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_wizard_intro);
        ((TextView)findViewById(R.id.title)).setText(R.string.aitio_intro_title);
        ((TextView)findViewById(R.id.description)).setText(R.string.aitio_intro_description);
        findViewById(R.id.start_button).setOnClickListener(this::start);
    }

    private void start(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK ends this intro and everything else in the task, so
        // back from MainActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with the current locale makes every resource lookup in this
        // activity use the app's chosen language.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The override configuration goes to AppUtility together with the locale-wrapped base
        // context before the superclass applies it.
        AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    public static boolean shouldShow(Context context) {
        // The && short-circuits, so the access manager is queried only for basic users.
        return CredentialManager.getInstance(context).isBasicUser() &&
                PrivirelApplication.getInstance().getProgramLibraryAccessManager().checkAccess(108);
    }
}
