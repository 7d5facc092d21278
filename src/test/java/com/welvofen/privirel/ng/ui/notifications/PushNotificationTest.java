/*
 * Follows a push through the app's delivery path: an ordered broadcast of the receive action is
 * held back as an alarm whose PendingIntent targets Firebase's receiver, and the test takes that
 * saved intent and hands it to the app's messaging service itself instead of letting time pass.
 * The service posts a notification under firebase_notification_id, and the test follows the
 * notification's content intent hop by hop through MainActivity and LinkDispatcherActivity. Each
 * test idles the main looper after each broadcast or service call, so queued work has run before
 * alarms or notifications are read. The later tests check that a newer push within the delay wins,
 * and that turning pushes off schedules no alarm.
 */
package com.welvofen.privirel.ng.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.deeplink.LinkDispatcherActivity;
import com.welvofen.privirel.ng.ui.offline.OfflineFragment;
import com.welvofen.privirel.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /** The push as Play services broadcasts it (it holds the permission the interceptor requires). */
    private static Intent push(Application app) {
        // The grant is repeated on every call, so each test gets it however the tests are ordered.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The title the notification shows comes from notification_title, which the tests check
        // and override; title and text are kept apart from it.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "link").putExtra("link", "x-elisaviihde://ladatut")
                .putExtra("title", "Downloads").putExtra("text", "Your film is ready to watch offline")
                .putExtra("notification_title", "New in downloads");
    }

    @Test
    public void aTappedPushOpensItsLink() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(app);

        // The raw push is held back, then handed to Firebase's receiver.
        app.sendOrderedBroadcast(push(app), null);
        // Runs the broadcast's receivers, which are queued on the main looper; without this no
        // alarm has been scheduled yet and the peek below finds nothing.
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // peekNextScheduledAlarm gives the earliest alarm without firing it. Its operation's saved
        // intent is what would be broadcast when the alarm went off.
        Intent delayed = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(FirebaseInstanceIdReceiver.class.getName(), delayed.getComponent().getClassName());

        // Firebase hands it to the app's messaging service, which shows it.
        Robolectric.setupService(PrivirelFirebaseMessagingService.class).handleIntent(delayed);
        // Lets anything the service posted to the main thread finish before the notification is
        // looked up.
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.id.firebase_notification_id);
        assertEquals("New in downloads", shadowOf(shown).getContentTitle());

        // A tap opens the app, which follows the link to the downloads tab and shows the push's text.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // Robolectric starts no activity by itself, so each hop is read with
        // getNextStartedActivity from the previous activity and built by hand: home forwards the
        // link to the dispatcher, which starts MainActivity again for the target.
        Activity dispatcher = Robolectric.buildActivity(LinkDispatcherActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        MainActivity downloads = Robolectric.buildActivity(MainActivity.class,
                shadowOf(dispatcher).getNextStartedActivity()).setup().get();

        assertTrue(downloads.getSupportFragmentManager().findFragmentById(R.id.main) instanceof OfflineFragment);
        // Looked up by tag, so the tag string must match the one the app adds the fragment under.
        assertNotNull(downloads.getSupportFragmentManager().findFragmentByTag("deep_link_info"));
    }

    @Test
    public void aNewerPushOpensItsOwnLink() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtil.setOnboardingCompleted(app);
        // The same service instance handles both the guide push and the delayed push below, so any
        // state it keeps between pushes is shared across them.
        PrivirelFirebaseMessagingService service = Robolectric.setupService(PrivirelFirebaseMessagingService.class);
        // A push that opens the guide on one channel is shown and left untapped.
        service.handleIntent(push(app).putExtra("link", "x-elisaviihde://ohjelmaopas/kanava/3"));

        // Two pushes come within the delay: the later one, "New recordings", is the one delivered.
        app.sendOrderedBroadcast(push(app), null);
        // Idling between the two broadcasts lets the first one's alarm be scheduled before the
        // second push arrives.
        ShadowLooper.idleMainLooper();
        app.sendOrderedBroadcast(push(app).putExtra("link", "x-elisaviihde://tallenteet/uusimmat")
                .putExtra("notification_title", "New recordings"), null);
        ShadowLooper.idleMainLooper();
        // Only the earliest scheduled alarm's intent is delivered. The title check below passes
        // only if that alarm carries the later push.
        service.handleIntent(shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.id.firebase_notification_id);
        assertEquals("New recordings", shadowOf(shown).getContentTitle());

        // Its tap opens its own link, not the guide's.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // The intent MainActivity starts next must carry the newer link, so a link kept from the
        // untapped guide notification fails here.
        assertEquals("x-elisaviihde://tallenteet/uusimmat", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPushIsDroppedWhenTheUserHasTurnedPushesOff() {
        Application app = RuntimeEnvironment.getApplication();
        // With pushes off, the broadcast is expected to be dropped before any delay is set up, so
        // peekNextScheduledAlarm returns null.
        SettingsUtil.setPushNotificationsAllowed(app, false);

        app.sendOrderedBroadcast(push(app), null);
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }
}
