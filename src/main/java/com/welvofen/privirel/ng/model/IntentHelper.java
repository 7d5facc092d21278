/*
 * Static factories that build Intents for the app's screens. Most target MainActivity with a
 * "goto_tab" index plus screen-specific extras. Others target the login, registration, wizard,
 * program library or details activities, and one wraps a plain-text share in a chooser. Several
 * set the selected content category on the PrivirelApplication singleton, so just building those
 * intents changes application state even if they are never started. Two parse a "/"-separated path
 * to extract an id.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.epg.DetailsPaneActivity;
import com.welvofen.privirel.ng.ui.login.AccountLoginActivity;
import com.welvofen.privirel.ng.ui.login.SmartLoginVerificationActivity;
import com.welvofen.privirel.ng.ui.mediamorph.ProgramLibraryActivity;
import com.welvofen.privirel.ng.ui.partner.PartnerData;
import com.welvofen.privirel.ng.ui.recordingwizard.RecordingWizardActivity;
import com.welvofen.privirel.ng.ui.registration.RegistrationActivity;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;

public abstract class IntentHelper {

    public static Intent newActivationActivityIntent(Context context) {
        return new Intent(context, SmartLoginVerificationActivity.class);
    }

    /**
     * Build intent to display epg bulletins
     * @param context context
     * @param urlString target path, the second "/"-separated part is used as the bulletin id
     * @return intent
     */
    public static Intent newBulletinsIntent(Context context, String urlString) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("goto_tab", 0);
        intent.putExtra("bulletins", true);

        // "/42" splits into "" and "42", so bulletin_id becomes "42", and "abc/def" yields "def".
        // A one-character path such as "/" is skipped, and a path without "/" gives a single part
        // and adds no id.
        if (!TextUtils.isEmpty(urlString)) {
            if (urlString.length() > 1) {
                String[] target = urlString.split("/");
                if (target.length > 1) {
                    intent.putExtra("bulletin_id", target[1]);
                }
            }
        }

        return intent;
    }

    public static Intent newDownloadsIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("goto_tab", 10);
        return intent;
    }

    public static Intent newEPGViewIntent(Context context, Integer channelId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("goto_tab", 1);
        if (channelId != null) {
            // The Integer is unboxed so the extra is stored as an int. A null channel adds no
            // extra.
            intent.putExtra("channel", (int) channelId);
        }

        return intent;
    }

    public static Intent newEVVIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        // The category is set before returning, so it is already in place when MainActivity opens
        // tab 9.
        PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Evv);
        intent.putExtra("goto_tab", 9);
        return intent;
    }

    public static Intent newHomeIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("goto_tab", 0);
        // Besides selecting tab 0, asks MainActivity to clear its back stack.
        intent.putExtra("clear_backstack", true);
        return intent;
    }

    /**
     * Build intent to display live tv
     * @param context context
     * @param urlString target path, the second "/"-separated part is parsed as the channel id
     * @return intent
     */
    public static Intent newLiveIntent(Context context, String urlString) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("goto_tab", 2);

        if (!TextUtils.isEmpty(urlString)) {
            if (urlString.length() > 1) {
                String[] target = urlString.split("/");
                if (target.length > 1) {
                    String targetPart = target[1];
                    // For "/7" the channel_id extra is 7. A non-numeric part such as "/news"
                    // throws NumberFormatException, which is swallowed, so the intent opens the
                    // tab without a channel.
                    try {
                        int channelIndex = Integer.parseInt(targetPart);
                        intent.putExtra("channel_id", channelIndex);
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        return intent;
    }

    public static Intent newLoginIntent(Context context, PartnerData partnerData) {
        return newLoginIntent(context, partnerData, null);
    }

    public static Intent newLoginIntent(Context context, PartnerData partnerData, Intent parentForResult) {
        Intent intent = new Intent(context, AccountLoginActivity.class);

        if (partnerData != null) {
            // Partner data travels inside a nested Bundle under the EXTRA_BUNDLE key, so the
            // receiver must unpack that bundle before reading EXTRA_PARTNER_DATA.
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.welvofen.privirel.intents.Intents.EXTRA_PARTNER_DATA", partnerData);

            intent.putExtra("com.welvofen.privirel.intents.Intents.EXTRA_BUNDLE", bundle);
        }

        if (parentForResult != null) {
            // The optional parent intent is attached under "return_intent" for the login screen to
            // use.
            intent.putExtra("return_intent", parentForResult);
        }

        return intent;
    }

    public static Intent newPartnerLoginIntent(Context context, String partnerName, String partnerCode) {
        return newLoginIntent(context, PartnerData.newInstance(partnerCode, partnerName));
    }

    public static Intent newProgramDetailsIntent(Context context, long programId) {
        Intent intent;

        // The R.bool.small_screen resource chooses the target. Larger screens open MainActivity
        // tab 1 with a details pane, and small screens open DetailsPaneActivity. The id extra key
        // differs between the two: "program_id" versus "key_program_id".
        if (!context.getResources().getBoolean(R.bool.small_screen)) {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("goto_tab", 1);
            intent.putExtra("program_id", programId);
            intent.putExtra("program_details_pane", true);
        }
        else {
            intent = new Intent(context, DetailsPaneActivity.class);
            intent.putExtra("key_program_id", programId);
        }

        return intent;
    }

    public static Intent newProgramLibraryIntent(Context context, long categoryId,
                                                 long subCategoryId) {
        MetaFactory.MetaProgramLibrary programLibraryMetaData =
                MetaFactory.categoryIdToProgramLibraryMetaData(categoryId);

        // Returns null both when the category id has no metadata and when the metadata has no view
        // page, so callers must check the result.
        if (programLibraryMetaData == null) {
            return null;
        }

        Intent intent = null;

        if (programLibraryMetaData.viewPage != null) {
            intent = new Intent(context.getApplicationContext(), ProgramLibraryActivity.class);
            // The content category changes only when an intent is actually produced.
            PrivirelApplication.getInstance().setSelectedContentCategory(programLibraryMetaData.contentCategory);
            intent.putExtra("view", programLibraryMetaData.viewPage);
        }

        return intent;
    }

    public static Intent newRecordingWizardIntent(Context context) {
        return new Intent(context, RecordingWizardActivity.class);

    }

    public static Intent newRecordingWizardIntentSkipIntro(Context context) {
        // The same wizard intent with "skip_intro" set to true.
        return newRecordingWizardIntent(context)
                .putExtra("skip_intro", true);
    }

    public static Intent newRecordingsViewIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("goto_tab", 3);
        return intent;
    }

    public static Intent newRecordingsViewIntent(Context context, long folderId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("goto_tab", 3);
        // The same tab as the overload without a folder, plus the folder to open.
        intent.putExtra("folder_id", folderId);
        return intent;
    }

    public static Intent newRegistrationIntent(Context context, boolean shouldSkipTunnistus) {
        Intent intent = new Intent(context, RegistrationActivity.class);
        intent.putExtra("skip_tunnistus", shouldSkipTunnistus);
        return intent;
    }

    public static Intent newRentalIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), ProgramLibraryActivity.class);
        // Rental and sport pages share ProgramLibraryActivity and differ only in the category set
        // here and the "view" string.
        PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Rental);
        intent.putExtra("view", "static://rentalpage");

        return intent;
    }

    public static Intent newRuutuIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Ruutu);
        intent.putExtra("goto_tab", 5);
        return intent;
    }

    /**
     * Shares the provided url.
     * @param context context
     * @param title title used in the share subject
     * @param description description used in the share text
     * @param dataUrl url used in the share text
     * @return Intent for share call.
     */
    public static Intent newShareIntent(Context context, String title, String description, String dataUrl) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title, title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_content, description, dataUrl));
        // The subject and text come from format string resources filled with the title,
        // description and url. The chooser gets a null title.
        return Intent.createChooser(shareIntent, null);
    }

    public static Intent newSportIntent(Context context) {
        Intent intent = new Intent(context, ProgramLibraryActivity.class);
        PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Sport);
        intent.putExtra("view", "static://sport");
        return intent;
    }

    public static Intent newSubscriptionIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("goto_tab", 11);
        return intent;
    }


}
