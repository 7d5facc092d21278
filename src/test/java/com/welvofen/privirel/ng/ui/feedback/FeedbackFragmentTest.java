/*
 * Checks end to end that a rating given from the home page's prompt reaches the events that
 * StandIn.server() records. The test first seeds the "feedback" preferences so that the prompt is
 * due, then signs in and launches home. It makes a recording and scrolls the home list until the
 * question shows, then opens FeedbackFragment, picks a score, types a text and sends. It then
 * checks the last recorded event's score, text and user, and that the question has left the home
 * page.
 */
package com.welvofen.privirel.ng.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.welvofen.privirel.AppStart;
import com.welvofen.privirel.R;
import com.welvofen.privirel.SignIn;
import com.welvofen.privirel.StandIn;
import com.welvofen.privirel.Views;
import com.welvofen.privirel.Wait;
import com.welvofen.privirel.ng.model.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    @Test
    public void aRatingGivenOnTheHomePageReachesTheUsageStatistics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before AppStart.launch, so the launched app starts with onboarding already recorded
        // as completed.
        SettingsUtil.setOnboardingCompleted(app);
        // The last prompt was long ago, many sessions back.
        app.getSharedPreferences("feedback", Context.MODE_PRIVATE).edit()
                .putLong("prompt_displayed_timestamp", 0).putInt("session_count", -100).commit();
        // The "5001" asserted as the user's credentialsValue below belongs to this account.
        SignIn.as("anna", "anna-pass");
        FragmentActivity home = (FragmentActivity) AppStart.launch();
        View root = home.getWindow().getDecorView();
        // Read once and used twice: to find the prompt, and at the end to check that it is gone.
        String question = app.getString(R.string.nps_question);

        // A recording made from the upcoming list makes the session a successful one.
        Wait.until(() -> Views.withText(root, app.getString(R.string.record_button_movie)) != null);
        Views.tap(Views.withText(root, app.getString(R.string.record_button_movie)));
        // Only rows near the viewport have views, so the prompt can be found only after this list
        // is scrolled.
        RecyclerView sections = (RecyclerView) ((ViewGroup) home.findViewById(R.id.pager)).getChildAt(0);
        Wait.until(() -> {
            // Re-reading getItemCount on each poll targets the current last row even while
            // sections are still being added.
            sections.scrollToPosition(sections.getAdapter().getItemCount() - 1);
            return Views.withText(root, question) != null;
        });

        Views.tap(root.findViewById(R.id.nps_give_feedback));
        // Fragment transactions run asynchronously, so the dialog is polled for rather than read
        // right after the tap.
        Wait.until(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FeedbackFragment));
        View dialog = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedbackFragment).findFirst().get().requireView();
        ViewGroup rating = dialog.findViewById(R.id.feedback_rating);
        // There are 11 children, and tapping index 8 must yield the score 8 asserted below, so a
        // child's index is its score.
        Wait.until(() -> rating.getChildCount() == 11);
        Views.tap(rating.getChildAt(8));
        ((EditText) dialog.findViewById(R.id.feedback_text)).setText("Good guide");
        Views.tap(dialog.findViewById(R.id.feedback_send_button));

        // This is a live list filled as events arrive, so it is polled until the send lands.
        List<JsonObject> sent = StandIn.server().feedback.npsEvents;
        Wait.until(() -> !sent.isEmpty());
        // Takes the newest event, so events recorded earlier in the run cannot satisfy the
        // asserts.
        JsonObject answer = sent.get(sent.size() - 1);
        assertEquals(8, answer.get("npsScore").getAsInt());
        assertEquals("Good guide", answer.get("npsFeedback").getAsString());
        assertEquals("5001", answer.getAsJsonObject("user").get("credentialsValue").getAsString());
        assertNull(Views.withText(root, question));
    }
}
