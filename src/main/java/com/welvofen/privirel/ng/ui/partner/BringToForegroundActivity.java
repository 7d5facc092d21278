package com.welvofen.privirel.ng.ui.partner;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welvofen.privirel.ui.MainActivity;

/**
 * Brings the app back to the foreground, starting MainActivity when this is the task root,
 * and finishes itself immediately.
 */
public class BringToForegroundActivity extends AppCompatActivity {

    /**
     * Starts MainActivity only when this activity is the task root, so no other screen is open
     * beneath it; otherwise finishing is enough to show the existing task.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (isTaskRoot()) {
                startActivity(new Intent(getApplicationContext(),
                        MainActivity.class));
            }
        } catch (IllegalArgumentException ignored) {
        } finally {
            // Always finishes, even when starting MainActivity throws IllegalArgumentException.
            this.finish();
        }
    }
}
