/*
 * Turns incoming push messages into system notifications and, when the app is later opened from
 * one, acts on the push's data. onMessageReceived copies every data pair into extras of an intent
 * for MainActivity and builds a notification whose tap fires that intent. It posts the
 * notification at once, or after Picasso has loaded the message's image on the main thread.
 * handleNotificationIntent reads those extras back: a link push opens a deep link, an info push
 * shows a dialog, and both then log a click. getNotificationTitle is shared with
 * PushNotificationInterceptor.
 */
package com.welvofen.privirel.ng.ui.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContainer;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.InformationDialogFragment;
import com.welvofen.privirel.ng.ui.deeplink.LinkDispatcherActivity;
import com.welvofen.privirel.ui.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import privirel.model.Utility;

public class PrivirelFirebaseMessagingService extends FirebaseMessagingService {

    // Accessed on the main thread only.
    private static final Set<Target> pendingTargets = new HashSet<>();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            Bundle intentExtras = new Bundle();
            // Each pair becomes a string extra, so handleNotificationIntent can later read keys
            // such as type, link, title and uiContext from the launched activity's intent.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intentExtras.putString(entry.getKey(), entry.getValue());
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(intentExtras);
            // If MainActivity is already in the task, activities above it are closed and the
            // intent is delivered to that instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code 0 is shared by every push, as is the notification id: the tap intent
            // takes the newest push's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
            String title;
            String body;
            Uri imageUrl = null;

            // A notification payload wins; otherwise title and body come from the
            // notification_title and notification_body data keys, and no image is loaded.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                title = notification.getTitle();
                body = notification.getBody();
                imageUrl = notification.getImageUrl();
            } else {
                title = data.get("notification_title");
                body = data.get("notification_body");
            }

            // A missing title falls back to the app name; a missing body stays null.
            if (title == null) {
                title = getString(R.string.application_name);
            }

            // Auto-cancel dismisses the notification on tap; the image callbacks below finish this
            // same builder.
            final NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, getString(R.string.notification_channel_id_push_notifications_general))
                            .setSmallIcon(R.drawable.ic_notification_small)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setLights(Color.BLUE, 1000, 1000)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentIntent(contentIntent);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // With an image, posting waits until the load ends, in success or failure, so the
            // notification appears once, with or without the picture.
            if (imageUrl != null) {
                final Uri finalImage = imageUrl;
                // Picasso's into(Target) must be called on the main thread, so the load starts
                // there.
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The Target is held only by Picasso weakly, so it is kept in pendingTargets
                        // until loading ends.
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                pendingTargets.remove(this);
                                // The bitmap is the large icon when collapsed and the big picture
                                // when expanded; the expanded large icon is cleared so the image
                                // is not shown twice.
                                notificationBuilder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Icon) null));
                                // Every path uses this one fixed id, so a new push replaces any
                                // push notification still shown.
                                notificationManager.notify(R.id.firebase_notification_id, notificationBuilder.build());
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                pendingTargets.remove(this);
                                // A failed image load still posts the text-only notification.
                                notificationManager.notify(R.id.firebase_notification_id, notificationBuilder.build());
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        pendingTargets.add(target);
                        Picasso.get().load(finalImage).into(target);
                    }
                });

            } else {
                notificationManager.notify(R.id.firebase_notification_id, notificationBuilder.build());
            }
        }
    }

    /**
     * Acts on an intent built from push extras. Example: type link with link L and uiContext C
     * opens L with uiContext=C added; type info with a valid link shows a confirmation dialog
     * whose OK opens it; info without a valid link shows an information dialog. Unknown types
     * return before analytics, but link and info types log a click even when nothing was opened or
     * shown.
     */
    public static void handleNotificationIntent(FragmentActivity activity, Intent intent) {
        String type = intent.getStringExtra("type");
        if (type != null) {
            if (type.equals("link")) {
                String link = intent.getStringExtra("link");
                String title = intent.getStringExtra("title");
                String text = intent.getStringExtra("text");
                String uiContextString = intent.getStringExtra("uiContext");

                if (validateLink(link)) {
                    Uri uri = wrapUiContext(link, uiContextString);
                    LinkDispatcherActivity.dispatchDeepLink(activity, uri.toString(), title, text, true);
                }
            } else if (type.equals("info")) { // Info notification
                String title = intent.getStringExtra("title");
                String text = intent.getStringExtra("text");
                // An info push needs a title or a text; with neither, no dialog appears.
                if (title != null || text != null) {
                    String link = intent.getStringExtra("link");
                    String uiContextString = intent.getStringExtra("uiContext");

                    if (validateLink(link)) {
                        // link_button_label, when present, replaces the default OK label.
                        String button = intent.getStringExtra("link_button_label");
                        final ConfirmationDialog dialog = new ConfirmationDialog.Builder(activity)
                                .setTitle(title)
                                .setText(text)
                                .setOkButtonText(button == null ? activity.getString(R.string.move_to_button) : button)
                                .setCancelButtonText(R.string.button_close)
                                .setListener(new ConfirmationDialog.ConfirmationDialogListener<String>() {

                                    @Override
                                    public void onUserConfirmed(String dataObject) {
                                        // The confirmed link gets the same uiContext wrapping as a
                                        // link push.
                                        Uri uri = wrapUiContext(dataObject, uiContextString);
                                        LinkDispatcherActivity.dispatchDeepLink(activity, uri.toString(), null, null, true);
                                    }

                                    @Override
                                    public void onUserCanceled() {
                                    }
                                }).setData(link).build();
                        dialog.show();
                    } else {
                        DialogFragment dialogFragment = InformationDialogFragment.createDialog(title, text);
                        dialogFragment.show(activity.getSupportFragmentManager(), "info_notification");
                    }
                }
            } else {
                // Invalid type
                return;
            }
            // The same title rule as the interceptor's view event, so view and click events carry
            // matching titles.
            String notificationTitle = getNotificationTitle(intent);
            String googleAnalyticsLabel = intent.getStringExtra("ga_event_label");
            PrivirelContainer container = new PrivirelContainer("notification", null, null);
            PrivirelContent content = new PrivirelContent("news", notificationTitle, googleAnalyticsLabel, null, null, null, null);
            PrivirelAnalytics.INSTANCE.getNews().logCommunicationNewsItemClick("notification", container, content, 1);
        }
    }

    private static boolean validateLink(String link) {
        // Non-empty and accepted by at least one of three LinkDispatcherActivity checks, one on
        // the parsed scheme and two on the whole link.
        return !Utility.isEmpty(link) &&
                (LinkDispatcherActivity.isElisaPrivirelScheme(Uri.parse(link).getScheme()) ||
                        LinkDispatcherActivity.isElisaLink(link) ||
                        LinkDispatcherActivity.isViaplayLink(link));
    }

    static Uri wrapUiContext(String link, String uiContextString) {
        Uri uri = Uri.parse(link);
        if (!TextUtils.isEmpty(uiContextString) && !uri.getQueryParameterNames().contains("uiContext")) {
            uri = uri.buildUpon().appendQueryParameter("uiContext", uiContextString).build();
        }
        return uri;
    }

    /**
     * Returns the title extra only for the link and info types; any other or missing type gives
     * null.
     */
    public static String getNotificationTitle(Intent intent) {
        String type = intent.getStringExtra("type");
        if (type != null && (type.equals("link") || type.equals("info"))) {
            return intent.getStringExtra("title");
        }
        return null;
    }
}
