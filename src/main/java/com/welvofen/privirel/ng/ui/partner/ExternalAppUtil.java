/*
 * Sends a watchable from a supported partner source to that partner's app or website. "ruutuplus"
 * and "yleareena" go to a web URL built from the watchable, and "evv" goes to the watchable's deep
 * link through StoreUtil. The first time, the user confirms a dialog, and accepting it stores a
 * flag in the "external_dialog" preferences so later opens skip the dialog. For "evv" the account
 * status is fetched from RestAPI first and cached in static fields keyed by the logged-in
 * username. An inactive account that has a sign-up URL gets an activation dialog instead.
 */
package com.welvofen.privirel.ng.ui.partner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.StoreUtil;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Credentials;
import privirel.ng.data.partnerapi.EvvAccountStatus;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.restapi.RestAPI;

public abstract class ExternalAppUtil {

    /**
     * Static cache shared by all calls for the life of the process; it is cleared when the
     * logged-in username changes.
     */
    private static EvvAccountStatus status;
    /**
     * Username the cached status belongs to; null means no user was logged in at the last check.
     */
    private static String username;

    private static void checkViaplayActivationStatus(final Watchable watchable, final Container container, final Context context) {
        RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();
        Credentials credentials = CredentialManager.getInstance(context).getCredentials();
        String currentLoggedInUser = credentials != null ? credentials.getUsername() : null;

        // Reset account status if user has changed. If user is no longer logged in,
        // the username is considered to have changed (null != something), so we do the same
        // when the user logs in (something != null) anyway.
        // This assumes 'username' is the correct value set on the first ever check with
        // a logged in user.
        if ((username != null && !username.equals(currentLoggedInUser)) || (username == null && currentLoggedInUser != null)) {
            // Example: if the cache belongs to "anna" and nobody is logged in now, the cache is
            // rekeyed to null and the status dropped. The same happens when someone logs in after
            // an anonymous check.
            username = currentLoggedInUser;
            status = null;
        }

        // The cache is reused only when it cannot lead to activation, meaning the account is
        // active or has no sign-up URL. An inactive account with a sign-up URL is fetched again
        // each time, so a later activation is seen.
        Single<EvvAccountStatus> statusSource = status != null && (status.isActive() || Utility.isEmpty(status.getSignUpUrl())) ? Single.just(status) : restAPI.getViaplayAccountStatus();

        // On error the result is null, so the cache is cleared and null is passed on. With null,
        // the move dialog is shown, or the content opens directly if that dialog was accepted
        // before.
        statusSource.subscribe((result, error) -> {
            if (error != null) {
                Utility.Log.e("ExternalAppUtil", "Get Viaplay account status", error);
            }
            status = result;
            showDialogOrOpenViaplay(context, watchable, status, container);
        });
    }

    /**
     * Matches the same three source types that openExternalApp routes.
     */
    public static Boolean isSupportedExternalSourceType(Watchable watchable) {
        return "ruutuplus".equals(watchable.getSourceType()) || "yleareena".equals(watchable.getSourceType()) || "evv".equals(watchable.getSourceType());
    }

    public static void openExternalApp(Watchable watchable, Container container, Context context) {
        switch (watchable.getSourceType()) {
            case "ruutuplus":
                showDialogOrOpenRuutu(watchable, container, context);
                break;
            case "yleareena":
                showDialogOrOpenYleAreena(watchable, container, context);
                break;
            case "evv":
                checkViaplayActivationStatus(watchable, container, context);
                break;
            default:
                break;
        }
    }

    /**
     * Logs the open as a "vod-details" click before building the target.
     */
    public static void openExternalContent(Context context, Watchable watchable, Container container) {
        PrivirelAnalytics.INSTANCE.getThirdPartyApps().logApplicationOpen("vod-details",
                AnalyticsHelpers.createPrivirelContainer(container),
                AnalyticsHelpers.createPrivirelContent(watchable),
                "click");

        if (watchable.getSourceType().equals("evv")) {
            String url = watchable.getDeepLink().getHref();
            // For "evv" the deep link href is opened as given.
            openViaplayContent(context, url, watchable, container);
        } else {
            String path;
            String baseUrl;
            switch (watchable.getSourceType()) {
                case "ruutuplus":
                    String pathname = watchable.getType().equals("film") ? "video/" : "series/";
                    pathname += watchable.getDeepLink() == null ? watchable.getId() : watchable.getDeepLink().getHref();
                    path = pathname;
                    baseUrl = "https://www.ruutu.fi/";
                    break;
                case "yleareena":
                    // A missing external id leaves the Areena base URL alone.
                    String id = watchable.getExternalId() != null ? watchable.getExternalId() : "";
                    path = id;
                    baseUrl = "https://areena.yle.fi/";
                    break;
                default:
                    // Other source types give an empty URI.
                    path = "";
                    baseUrl = "";
            }
            openUri(context, Uri.parse(baseUrl + path));
        }
    }

    public static void openUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets this start an activity from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private static void showDialogOrOpenViaplay(final Context context, final Watchable watchable, EvvAccountStatus status, final Container container) {
        final SharedPreferences prefs = context.getSharedPreferences("external_dialog", Context.MODE_PRIVATE);
        // Opens directly only if the move dialog was accepted before and the account needs no
        // activation.
        if (prefs.getBoolean("viaplay_dialog_shown", false) && (status == null || status.isActive() || Utility.isEmpty(status.getSignUpUrl()))) {
            String url = watchable.getDeepLink().getHref();
            openViaplayContent(context, url, watchable, container);
        } else {
            // The activation dialog appears whenever activation is possible, even after the move
            // dialog was accepted.
            if (status != null && !status.isActive() && !Utility.isEmpty(status.getSignUpUrl())) {
                new ConfirmationDialog.Builder(context)
                        .setTitle(R.string.viaplay_activate_title)
                        .setText(R.string.activate_viaplay_description)
                        .setOkButtonText(R.string.activate_button)
                        .setCancelButtonText(R.string.button_cancel)
                        .setListener(new ConfirmationDialog.ConfirmationDialogListener<String>() {
                            @Override
                            public void onUserConfirmed(final String confirmExtra) {
                                // Opens the sign-up page in a web view. It does not set the dialog
                                // flag and does not open the content.
                                ActivityUtil.openUrlToWebView(context, status.getSignUpUrl());
                            }

                            @Override
                            public void onUserCanceled() {
                            }
                        })
                        .build()
                        .show();
            } else {


                new ConfirmationDialog.Builder(context)
                        .setTitle(R.string.move_to_viaplay_dialog_title)
                        .setText(R.string.move_to_viaplay_dialog_message)
                        .setOkButtonText(R.string.move_to_button)
                        .setCancelButtonText(R.string.button_cancel)
                        .setListener(new ConfirmationDialog.ConfirmationDialogListener<String>() {
                            @Override
                            public void onUserConfirmed(final String confirmExtra) {
                                // The flag is stored only on confirmation, so a canceled dialog
                                // appears again next time.
                                prefs.edit().putBoolean("viaplay_dialog_shown", true).apply();
                                String url = watchable.getDeepLink().getHref();
                                openViaplayContent(context, url, watchable, container);
                            }

                            @Override
                            public void onUserCanceled() {
                            }
                        })
                        .build()
                        .show();
            }
        }
    }

    private static void showDialogOrOpenRuutu(final Watchable watchable, final Container container, final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("external_dialog", Context.MODE_PRIVATE);
        // After one confirmation, Ruutu content opens with no dialog.
        if (prefs.getBoolean("ruutu_dialog_shown", false)) {
            openExternalContent(context, watchable, container);
        } else {
            new ConfirmationDialog.Builder(context)
                    .setTitle(R.string.move_to_ruutu_dialog_title)
                    .setText(R.string.move_to_ruutu_dialog_message)
                    .setOkButtonText(R.string.move_to_button)
                    .setCancelButtonText(R.string.button_cancel)
                    .setListener(new ConfirmationDialog.ConfirmationDialogListener<String>() {
                        @Override
                        public void onUserConfirmed(final String confirmExtra) {
                            prefs.edit().putBoolean("ruutu_dialog_shown", true).apply();
                            openExternalContent(context, watchable, container);
                        }

                        @Override
                        public void onUserCanceled() {
                        }
                    })
                    .build()
                    .show();
        }

    }

    private static void showDialogOrOpenYleAreena(final Watchable watchable, final Container container, final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("external_dialog", Context.MODE_PRIVATE);

        // Same flow as Ruutu, using its own preference key.
        if (prefs.getBoolean("yle_areena_dialog_shown", false)) {
            openExternalContent(context, watchable, container);
        } else {
            new ConfirmationDialog.Builder(context)
                    .setTitle(R.string.move_to_yle_areena_dialog_title)
                    .setText(R.string.move_to_yle_areena_dialog_message)
                    .setOkButtonText(R.string.move_to_button)
                    .setCancelButtonText(R.string.button_cancel)
                    .setListener(new ConfirmationDialog.ConfirmationDialogListener<String>() {
                        @Override
                        public void onUserConfirmed(final String confirmExtra) {
                            prefs.edit().putBoolean("yle_areena_dialog_shown", true).apply();
                            openExternalContent(context, watchable, container);
                        }

                        @Override
                        public void onUserCanceled() {
                        }
                    })
                    .build()
                    .show();
        }
    }

    public static void openViaplayContent(Context context, String url, Watchable watchable, Container container) {
        // Opens the URL through StoreUtil, naming the Viaplay Android package.
        StoreUtil.openCustomUrl(url, "com.viaplay.android", context);
    }
}
