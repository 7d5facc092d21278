/*
 * Stand-in for Firebase Remote Config (firebase-config is not served here, and its server can't be had):
 * values come from the defaults XML the app sets; a fetch reaches no server: it brings only the values a test
 * has published with publish() (the stand-in's one member that Firebase lacks), and activating applies them.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> published = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    values.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** What the Remote Config console would publish: the next fetch brings it. */
    public void publish(String key, String value) {
        published.put(key, value);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // The interval is ignored: every fetch takes what has been published so far.
        fetched.putAll(published);
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        boolean changed = !fetched.isEmpty();
        values.putAll(fetched);
        fetched.clear();
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, counts as true here; Firebase also accepts 1, t, yes, y and
        // on.
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
