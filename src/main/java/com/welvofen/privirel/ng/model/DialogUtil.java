/*
 * Builds and shows the app's standard dialogs from static methods. Information and quota dialogs
 * go through InformationDialogFragment and are shown on a given FragmentManager under a fixed tag.
 * Every other dialog is built with ConfirmationDialog.Builder and shown at once. Their listeners
 * turn a button press into the follow-up action: a purchase, login, registration or a
 * caller-supplied Consumer. getRegisterButtonMessageId gives the promotion and login prompts the
 * same registration label under the remote config.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.InformationDialogFragment;

import java.util.function.Consumer;

import privirel.model.CredentialManager;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.partnerapi.AccountStatus;
import privirel.ng.mediamorph.data.ServiceProduct;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Static helpers that show the app's common information, promotion, login and confirmation
 * dialogs.
 */
public abstract class DialogUtil {

    /**
     * The register button reads "subscribe" while the remote config has removed the free offer.
     */
    public static int getRegisterButtonMessageId() {
        // The flag is read on every call, so a dialog built after the remote config changes picks
        // up the new label.
        return RemoteConfig.getInstance().getBoolean("remove_free_offer")
                ? R.string.register_button_subscribe
                : R.string.register_button_register;
    }

    /**
     * The title is resolved to a string here while the text stays a resource id for the fragment;
     * the dialog is shown under the tag "information_dialog".
     */
    public static void displayInformationDialog(Context context, FragmentManager fragmentManager, int titleResId, int textResId) {
        InformationDialogFragment.createDialog(context.getString(titleResId), textResId)
                .show(fragmentManager, "information_dialog");
    }

    /**
     * Title and text are ready strings; the flag is passed on to decide whether the quota dialog
     * offers its recordings button, and the dialog is shown under the tag "quotadialog".
     */
    public static void displayQuotaDialog(FragmentManager fragmentManager, String title, String text, boolean enableRecordingsButton) {
        InformationDialogFragment.createQuotaDialog(title, text, enableRecordingsButton)
                .show(fragmentManager, "quotadialog");
    }

    /**
     * Tells a user without the recording service about it. Confirming opens the default purchase,
     * through registration when there are no credentials.
     */
    public static void displayPromotionalInformationDialog(final Context context) {
        // Checked once when the dialog is built, and both the OK label and the action on confirm
        // use this value. They agree even if the user logs in while the dialog is open.
        final boolean hasCredentials = CredentialManager.getInstance(context).hasCredentials();
        new ConfirmationDialog.Builder(context)
                .setTitle(R.string.recording_promo_title)
                .setText(R.string.recording_promo_text)
                .setOkButtonText(hasCredentials ? R.string.product_order : getRegisterButtonMessageId())
                .setCancelButtonText(R.string.button_close)
                .setListener(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onUserConfirmed(Object data) {
                        // With credentials the purchase opens directly; without them registration
                        // comes first and then the default purchase.
                        if (hasCredentials) {
                            ActivityUtil.openDefaultPurchase(context);
                        } else {
                            ActivityUtil.registerAndOpenDefaultPurchase(context);
                        }
                    }

                    // Closing the dialog starts nothing.
                    @Override
                    public void onUserCanceled() {
                    }
                })
                .build()
                .show();
    }

    /**
     * Asks the user to log in, after which returnIntent is started. Unless credentials of an
     * existing account are needed, registering a new account is offered too.
     */
    public static void displayLoginPromptDialog(final Context context, final Intent returnIntent, final boolean credentialsNeeded) {
        // When credentialsNeeded is false, the cancel button carries the register label from
        // getRegisterButtonMessageId and starts registration instead of just closing.
        ConfirmationDialog.Builder builder = new ConfirmationDialog.Builder(context)
                .setTitle(R.string.login_prompt_dialog_title)
                .setText(AppUtility.getLoginPromptTextId())
                .setOkButtonText(R.string.login_prompt_dialog_login_button)
                .setCancelButtonText(credentialsNeeded ? R.string.button_cancel : getRegisterButtonMessageId())
                .setListener(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onUserConfirmed(Object data) {
                        // The return intent is handed to the login screen inside the login intent;
                        // the second argument is null here.
                        context.startActivity(IntentHelper.newLoginIntent(context, null, returnIntent));
                    }

                    @Override
                    public void onUserCanceled() {
                        // With credentialsNeeded true, cancel only closes; otherwise it starts
                        // registration and then returnIntent, with false as the last flag.
                        if (!credentialsNeeded) {
                            ActivityUtil.registerAndLaunchIntent(context, returnIntent, false);
                        }
                    }
                });
        builder.build().show();
    }

    /**
     * Delegates with credentialsNeeded false, so this prompt always offers registration on its
     * cancel button.
     */
    public static void displayLoginPromptDialog(Context context, ServiceProduct purchasable, Watchable watchable, Intent returnIntent, boolean vod) {
        displayLoginPromptDialog(context, returnIntent, false);
    }

    /**
     * For a channel without live access; the channel may be null.
     */
    public static void displayLiveChannelNotPlayableMessage(Channel channel, Context context) {
        // No cancel text or listener is set here.
        ConfirmationDialog.Builder builder = new ConfirmationDialog.Builder(context)
                .setText(R.string.watch_live_restricted)
                .setOkButtonText(R.string.button_ok);
        // A null channel is allowed and leaves the dialog without a title.
        if (channel != null) {
            builder.setTitle(channel.getName());
        }
        builder.build().show();
    }

    /**
     * Unlike the channel message above, program is used without a null check, so it must not be
     * null.
     */
    public static void displayLiveChannelNotWatchableButRecordableMessage(Context context, Program program) {
        new ConfirmationDialog.Builder(context)
                .setTitle(program.getName())
                .setText(R.string.live_not_watchable_but_recordable_text)
                .setOkButtonText(R.string.button_ok)
                .build()
                .show();
    }

    /**
     * accountStatus is captured when the dialog is built and handed to onActivate only on confirm;
     * cancelling calls nothing.
     */
    public static void displayActivateSubscriptionConfirmationDialog(Context context, String title, String text,
                                                                     final AccountStatus accountStatus,
                                                                     final Consumer<AccountStatus> onActivate) {
        new ConfirmationDialog.Builder(context)
                .setTitle(title)
                .setText(text)
                .setOkButtonText(R.string.activate_button)
                .setCancelButtonText(R.string.button_cancel)
                .setListener(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onUserConfirmed(Object data) {
                        onActivate.accept(accountStatus);
                    }

                    @Override
                    public void onUserCanceled() {
                    }
                })
                .build()
                .show();
    }

    public static void displayEndSubscriptionConfirmationDialog(Context context, final SubscribedCrmProduct product,
                                                                final Consumer<SubscribedCrmProduct> onEnd) {
        // product.getName() is formatted into the text when the dialog is built, so product must
        // not be null; onEnd gets the same product only on confirm.
        new ConfirmationDialog.Builder(context)
                .setTitle(R.string.end_subscription_title)
                .setText(context.getString(R.string.end_subscription_text, product.getName()))
                .setOkButtonText(R.string.end_subscription_button)
                .setCancelButtonText(R.string.button_cancel)
                .setListener(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onUserConfirmed(Object data) {
                        onEnd.accept(product);
                    }

                    @Override
                    public void onUserCanceled() {
                    }
                })
                .build()
                .show();
    }
}
