/*
 * Plays a recording from the recordings list. The test opens MainActivity with the recordings-view
 * intent, waits for the "Quiz Night" row and taps its play button. It then builds PlayerActivity
 * from the recorded intent. The recording's program id is taken from the intent's Playlist extra.
 * That id is used to wait for the server's stream requests, to check the current playable's
 * address and to find a START event among the feedback events.
 */
package com.welvofen.privirel.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import privirel.ng.data.rapi.Recording;

@RunWith(RobolectricTestRunner.class)
public class RecordingPlaybackTest {

    @Test
    public void recordingFromTheListPlaysItsStream() throws Exception {
        SettingsUtil.setOnboardingCompleted(RuntimeEnvironment.getApplication());
        SignIn.as("anna", "anna-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                IntentHelper.newRecordingsViewIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        ListView list = main.findViewById(R.id.ng_recs_list);
        Wait.until(() -> Views.withText(list, "Quiz Night") != null);

        View row = Views.withText(list, "Quiz Night");
        while (row.getParent() != list) row = (View) row.getParent();
        row.findViewById(R.id.rec_play_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(PlayerActivity.class, intent).setup();

        // The player asked for the recording's play options and ExoPlayer loaded the stream they gave.
        long id = ((Recording) ((Playlist) intent.getParcelableExtra("playlist")).getItem(0)).getProgramId();
        List<Long> streamed = StandIn.server().recordings.streamed;
        // Waits until the server's streamed list holds this id at least twice, which matches the
        // two steps named in the comment above.
        Wait.until(() -> Collections.frequency(streamed, id) >= 2);
        Recording playing = (Recording) PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable();
        // The expected address is built from the server's base URL plus the recording's id. For
        // example, id 42 gives watchable/V5/recordings/streams/42/manifest.mpd after the base.
        assertEquals(StandIn.server().getBaseUrl() + "watchable/V5/recordings/streams/" + id + "/manifest.mpd",
                playing.getPlaybackUrl());

        // It told the usage statistics service that the recording started.
        List<JsonObject> events = StandIn.server().feedback.playerEvents;
        // getAsString compares the event's viewId as text, so a numeric JSON value also matches
        // String.valueOf(id).
        Wait.until(() -> events.stream().anyMatch(e -> "START".equals(e.get("eventType").getAsString())
                && String.valueOf(id).equals(e.get("viewId").getAsString())));
    }
}
