/*
 * Shows the app's settings screen as a dialog fragment, either framed as a dialog or without its
 * title. onCreateView finds the rows and wires their clicks. onResume fills in the current values
 * from stored settings and credentials, and attaches the switch listeners. onPause detaches those
 * listeners and cancels pending subscriptions. The language, reminder offset and theme rows each
 * open a SelectionDialog as a child fragment with a request code. onActivityResult reads the
 * returned result code as the index of the chosen option, then stores the choice and updates the
 * matching label.
 */
package com.welvofen.privirel.ng.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.PermissionUtil;
import com.welvofen.privirel.ng.model.Settings;
import com.welvofen.privirel.ng.model.SettingsManager;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.feedback.FeedbackFragment;
import com.welvofen.privirel.ng.ui.offline.OfflineDevicesDialog;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Credentials;

/**
 * Shows a settings dialog in the UI.
 */
public class SettingsFragment extends BaseDialogFragment {

    /**
     * Request codes passed to each SelectionDialog and compared in onActivityResult to tell which
     * setting the returned index belongs to; they only need to differ from each other.
     */
    private final int REMINDER_OFFSET_SELECTION_CODE = 1;
    private final int LANGUAGE_SELECTION_CODE = 3;
    private final int THEME_SELECTION_CODE = 4;
    /**
     * Offsets are in seconds, and getReminderOffsetOptionString shows 180 as 3 minutes. The array
     * order is the order of the options in the reminder dialog, and onActivityResult turns the
     * returned index back into an offset through this same array.
     */
    private final int[] REMINDER_OFFSET_OPTIONS = new int[] {
        0,
        180, // 3 minutes
        300, // 5 minutes
        600 // 10 minutes
    };
    /**
     * Holds the offline devices subscription made in onResume; onPause clears it so a late
     * response cannot touch the view after the screen pauses.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private View offline;
    /**
     * Listeners are attached in onResume only after the switches are set from stored values, and
     * detached in onPause, so restoring the state never writes settings back.
     */
    private SwitchCompat gaConsent, notifications, bugReport;
    private ViewGroup reminderOffsetLayout, languageLayout, themeLayout;
    private TextView reminderOffsetValue, languageValue, themeValue;
    private View logoutButton;
    private TextView currentUser;
    private View currentUserRow;
    /**
     * Registered in onCreateView and unregistered in onDestroy; notificationsListener uses it to
     * show the system notification permission prompt.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * Names each language in its own language and capitalizes the first letter of each word with
     * WordUtils, so the list reads the same whatever the current UI language is.
     */
    private String getLanguageNameString(Locale locale) {
        return WordUtils.capitalize(locale.getDisplayLanguage(locale));
    }

    private String getReminderOffsetOptionString(int option) {
        // Zero means the program start, other offsets are shown in minutes
        if (option == 0) {
            return getString(R.string.settings_reminder_offset_program_begin);
        }

        // Seconds are divided by 60 with integer division, so 300 gives 5; an offset not on the
        // list, such as 90, would be shown as 1.
        return getString(R.string.settings_reminder_offset_minutes, option / 60);
    }

    private String getThemeString(PrivirelApplication.Theme theme) {
        switch (theme) {
            case FORCE_LIGHT:
                return getString(R.string.theme_light);
            case FORCE_DARK:
                return getString(R.string.theme_dark);
            case SYSTEM:
                return getString(R.string.theme_system);
        }
        // Returned only for a theme value that none of the cases above match; the caller then sets
        // a null label.
        return null;
    }

    private void logout() {
        PrivirelApplication app = PrivirelApplication.getInstance();

        // Notify the user if there are upcoming reminders
        final int reminderCount = app.getReminderManager().getUpcomingReminders().size();
        // With nothing scheduled there is nothing to lose, so logout happens at once without
        // asking.
        if (reminderCount == 0) {
            doLogout();
        } else {
            ConfirmationDialog.ConfirmationDialogListener<Void> listener =
                new ConfirmationDialog.ConfirmationDialogListener<Void>() {
                    @Override
                    public void onUserConfirmed(Void data) {
                        doLogout();
                    }
                    @Override
                    public void onUserCanceled() {}
                };

            String textMessage;
            // Exactly one reminder gets the singular message; two or more get the plural message
            // with the count filled in.
            if (reminderCount == 1) {
                textMessage = getString(R.string.reminders_reminder_removed_logout);
            } else {
                textMessage =
                    getString(R.string.reminders_mupltiple_reminders_removed_logout, reminderCount);
            }

            // Confirming reaches doLogout through the listener; canceling does nothing, so the
            // user stays logged in and the reminders remain.
            new ConfirmationDialog.Builder(getActivity()).setTitle(
                    R.string.reminder_list_title)
                    .setText(textMessage)
                    .setOkButtonText(R.string.button_next)
                    .setOkButtonBg(R.drawable.action_delete_background)
                    .setListener(listener)
                    .build()
                .show();
        }
    }

    private void doLogout() {
        PrivirelApplication app = PrivirelApplication.getInstance();
        // Reminders are removed before the app's logout handling runs, so none stay scheduled for
        // the account being logged out.
        app.getReminderManager().removeReminders();
        // The callback starts a two-activity stack with home first and login on top, so leaving
        // the login screen with Back lands on home. The login intent carries the app's pending
        // partner data.
        app.handleLogOut(
            PrivirelApplication.LogoutReason.User,
            () -> TaskStackBuilder.create(requireContext())
                .addNextIntent(IntentHelper.newHomeIntent(requireContext()))
                .addNextIntent(IntentHelper.newLoginIntent(getContext(), app.getPendingPartnerData()))
                .startActivities()
        );
    }

    
    private void resetTutorial() {
        Context context = getContext();
        // Clears the tutorial's saved state, then confirms with a short toast.
        TutorialManager.resetAndClearSavedState(context);
        Toast.makeText(context, R.string.reset_tutorial_toast_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the app about info dialog in UI.
     */
    private void showAbout() {
        FragmentActivity parent = getActivity();
        // The about text is formatted with the app's version string and version code; the three
        // string resource ids are handed to the dialog with it.
        InformationDialogFragment dialog =
            InformationDialogFragment.createDialog(
                    getString(R.string.about_dialog_title),
                    getString(R.string.about_dialog_text,
                            Utility.getAppVersionString(parent),
                            Utility.getAppVersionCode(parent)),
                    new int[] {
                            R.string.PRIVIREL_TOS,
                            R.string.PRIVIREL_TOS_SVOD,
                            R.string.PRIVIREL_PRIVACY });
        // Shown through the child fragment manager, so the dialog belongs to this fragment like
        // the other dialogs opened here.
        dialog.show(getChildFragmentManager(), null);
    }

    private void showDevicesDialog() {
        new OfflineDevicesDialog().show(getChildFragmentManager(), null);
    }

    private void showFeedbackDialog() {
        Bundle arguments = new Bundle();
        // Tags the feedback with the "general" origin, meaning it was opened from the settings
        // screen.
        arguments.putString("feedback_origin", "general");

        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(arguments);
        fragment.show(getChildFragmentManager(), null);
    }

    private void showLanguageSettingsDialog() {

        // Construct the options list
        ArrayList<String> options = new ArrayList<>();
        int selection = 0;

        String languageName = SettingsUtil.getLocaleName(getContext());
        // counter tracks each locale's position so the dialog can preselect the current language.
        // With no match the first entry stays selected, and because the loop never breaks, the
        // last matching locale wins.
        int counter = 0;
        for (Locale locale : AppUtility.getLocaleMap().values()) {
            options.add(getLanguageNameString(locale));

            // Compares the locale's language code with the stored locale name; onActivityResult
            // compares the same stored name with the map's keys.
            if (locale.getLanguage().equals(languageName)) {
                selection = counter;
            }

            counter++;
        }

        // All three selection dialogs get the same argument keys: the labels, the preselected
        // index and the request code that onActivityResult checks.
        SelectionDialog dialog = new SelectionDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("options", options);
        args.putInt("selection", selection);
        args.putInt("request_code", LANGUAGE_SELECTION_CODE);
        dialog.setArguments(args);

        // The same tag serves all three selection dialogs.
        dialog.show(getChildFragmentManager(), "selection_dialog");
    }

    private void showReminderSettingsDialog() {

        // Construct the options list
        ArrayList<String> options = new ArrayList<>();
        int selection = 0;

        // Labels are built in array order, so a label's position equals the index of its offset.
        for (int offsetSeconds : REMINDER_OFFSET_OPTIONS) {
            options.add(getReminderOffsetOptionString(offsetSeconds));
        }

        int reminderAlarmOffset =
            PrivirelApplication.getInstance().getSettingsManager().getSettings().getReminderAlarmOffset();
        // The first offset equal to the saved one is preselected. A saved value outside the list
        // leaves index 0, the program start.
        for (int i = 0; i < REMINDER_OFFSET_OPTIONS.length; i++) {
            if (REMINDER_OFFSET_OPTIONS[i] == reminderAlarmOffset) {
                selection = i;
                break;
            }
        }

        SelectionDialog dialog = new SelectionDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("options", options);
        args.putInt("selection", selection);
        args.putInt("request_code", REMINDER_OFFSET_SELECTION_CODE);
        dialog.setArguments(args);

        dialog.show(getChildFragmentManager(), "selection_dialog");
    }

    private void showThemeSettingsDialog() {
        // Construct the options list
        ArrayList<String> options = new ArrayList<>();
        // onActivityResult maps the returned index through Theme.values(), so this order (system,
        // dark, light) has to match the enum's declaration order for a pick to apply the theme it
        // was labeled with.
        options.add(getString(R.string.theme_system));
        options.add(getString(R.string.theme_dark));
        options.add(getString(R.string.theme_light));

        int selection = 0;
        // Preselects the current theme using the same index order as the labels above.
        switch (PrivirelApplication.getInstance().getCurrentTheme()) {
            case SYSTEM:
                selection = 0;
                break;
            case FORCE_DARK:
                selection = 1;
                break;
            case FORCE_LIGHT:
                selection = 2;
                break;
        }

        SelectionDialog dialog = new SelectionDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("options", options);
        args.putInt("selection", selection);
        args.putInt("request_code", THEME_SELECTION_CODE);
        dialog.setArguments(args);

        dialog.show(getChildFragmentManager(), "selection_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final PrivirelApplication app = PrivirelApplication.getInstance();
        final SettingsManager settingsManager = app.getSettingsManager();
        // Settings are read once here, and only the reminder branch writes them back.
        Settings settings = settingsManager.getSettings();

        if (requestCode == REMINDER_OFFSET_SELECTION_CODE) {
            // inform settings manager about the desired offset
            if (resultCode >= 0 && resultCode < REMINDER_OFFSET_OPTIONS.length) {
                int oldOffset = settings.getReminderAlarmOffset();
                int newOffset = REMINDER_OFFSET_OPTIONS[resultCode];

                // Saving and rescheduling happen only on a real change; picking 5 minutes when 300
                // is already stored does nothing.
                if (newOffset != oldOffset) {

                    settings.setReminderAlarmOffset(newOffset);
                    settingsManager.saveSettings(settings);

                    reminderOffsetValue.setText(getReminderOffsetOptionString(newOffset));

                    // Update alarms to changed values
                    app.getReminderManager().scheduleReminder();
                }
            }
        } else if (requestCode == LANGUAGE_SELECTION_CODE) {
            // Result indexes are positions in the map's key set. showLanguageSettingsDialog built
            // its labels from the same map's values, and both views iterate the map in the same
            // order, so index 2 names the key whose locale was the third label.
            final List<String> locales = new ArrayList<>(AppUtility.getLocaleMap().keySet());
            if ((resultCode >= 0) & (resultCode < locales.size())) {
                String selectedLang = locales.get(resultCode);
                // Picking the language already in use opens no confirmation; otherwise the
                // selected key reaches the listener as the dialog's data.
                if (!SettingsUtil.getLocaleName(getContext()).equals(selectedLang)) {
                    new ConfirmationDialog.Builder(requireContext())
                        .setTitle(R.string.language_change_confirmation_title)
                        .setText(R.string.language_change_confirmation_text)
                        .setOkButtonText(R.string.button_ok)
                        .setCancelButtonText(R.string.button_cancel)
                        .setData(selectedLang)
                        .setListener(new ConfirmationDialog.ConfirmationDialogListener<String>() {
                            @Override
                            public void onUserCanceled() {
                                // Do nothing
                            }

                            @Override
                            public void onUserConfirmed(String data) {
                                final PrivirelApplication app = PrivirelApplication.getInstance();
                                app.changeLanguage(data);

                                // Update language UI now
                                languageValue.setText(
                                    getLanguageNameString(AppUtility.getCurrentLocale()));

                                // Exit and restart the activity
                                requireActivity().finishAffinity();
                                // finishAffinity above closes this activity and those below it in
                                // the same task. Starting home afterwards rebuilds the UI so every
                                // screen picks up the new language.
                                final Intent intent = IntentHelper.newHomeIntent(requireContext());
                                startActivity(intent);
                            }
                        })
                        .build()
                        .show();
                }
            }
        } else if (requestCode == THEME_SELECTION_CODE) {
            // The theme is applied at once, without confirmation, even when the same theme is
            // picked again.
            PrivirelApplication.Theme[] themes = PrivirelApplication.Theme.values();
            if (resultCode >= 0 && resultCode < themes.length) {
                PrivirelApplication.Theme selectedTheme = themes[resultCode];
                PrivirelApplication.getInstance().setTheme(selectedTheme);
                themeValue.setText(getThemeString(selectedTheme));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style has to be set before super.onCreateDialog builds the dialog, or the frameless
        // fragmentDialog style would not take effect.
        setStyle(BaseDialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.settings_title);
        return dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.settings_dialog, container, false);

        // show title if it is a dialog
        View title = v.findViewById(R.id.title);
        // The inner title is shown only when the fragment runs as a dialog; embedded in a layout,
        // it is hidden.
        if (getShowsDialog()) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        ((TextView) title.findViewById(R.id.dialog_title)).setText(R.string.settings_title);

        v.findViewById(R.id.give_feedback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showFeedbackDialog();
            }
        });

        // Kept in a field because onResume hides it when no credentials are stored.
        logoutButton = v.findViewById(R.id.logout_row);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                logout();
            }
        });

        currentUser = v.findViewById(R.id.current_user);
        currentUserRow = v.findViewById(R.id.current_user_row);

        v.findViewById(R.id.show_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAbout();
            }
        });

        v.findViewById(R.id.reset_tutorial).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetTutorial();
            }
        });

        // Kept in a field because onResume shows it only when the account reports offline devices.
        offline = v.findViewById(R.id.offline_devices);
        offline.setOnClickListener(value -> showDevicesDialog());

        TextView omaElisaTipTextView = v.findViewById(R.id.password_help);
        // The string holds HTML; links are drawn without underline, and LinkMovementMethod makes
        // them tappable inside the text.
        omaElisaTipTextView.setText(AppUtility.stripUnderline(
            (Spannable) Html.fromHtml(getString(R.string.settings_omaelisa_tip), Html.FROM_HTML_MODE_LEGACY))
        );
        // The accessibility click action below is replaced, so a screen reader user opens the link
        // through ActivityUtil.parseAndOpenUrl, given the same HTML string, under the description
        // text.
        omaElisaTipTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // tip opens link when clicked
        ViewCompat.replaceAccessibilityAction(omaElisaTipTextView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            getString(R.string.settings_omaelisa_description),
            (view, arguments) -> ActivityUtil.parseAndOpenUrl(getContext(), getString(R.string.settings_omaelisa_tip)));

        TextView cancelAccountTextView = v.findViewById(R.id.cancel_account);
        cancelAccountTextView.setText(AppUtility.stripUnderline(
            (Spannable) Html.fromHtml(getString(R.string.settings_cancel_account), Html.FROM_HTML_MODE_LEGACY))
        );
        // Rendered and made tappable like the tip above; its accessibility click likewise opens
        // the link parsed from the cancel account string.
        cancelAccountTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // tip opens link when clicked
        ViewCompat.replaceAccessibilityAction(cancelAccountTextView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            getString(R.string.settings_cancel_account_description),
            (view, arguments) -> ActivityUtil.parseAndOpenUrl(getContext(), getString(R.string.settings_cancel_account)));

        // Rendered like the two texts above but without a replacement accessibility click action.
        final TextView managerHelpTextView = v.findViewById(R.id.manager_help);
        managerHelpTextView.setText(AppUtility.stripUnderline(
            (Spannable) Html.fromHtml(getString(R.string.manage_instruction), Html.FROM_HTML_MODE_LEGACY))
        );
        managerHelpTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The value view shows the current offset label; onResume and onActivityResult keep it up
        // to date.
        reminderOffsetLayout = v.findViewById(R.id.reminder_offset_area);
        reminderOffsetValue = v.findViewById(R.id.reminder_value);
        reminderOffsetLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showReminderSettingsDialog();
            }
        });

        languageLayout = v.findViewById(R.id.language_selection_area);
        languageValue = v.findViewById(R.id.language_current_value);
        languageLayout.setOnClickListener(value -> showLanguageSettingsDialog());

        themeLayout = v.findViewById(R.id.theme_selection_area);
        themeValue = v.findViewById(R.id.theme_current_value);
        themeLayout.setOnClickListener(value -> showThemeSettingsDialog());

        // The change listeners for these switches are attached in onResume, not here.
        gaConsent = v.findViewById(R.id.ga_consent_switch);
        notifications = v.findViewById(R.id.notifications_switch);
        bugReport = v.findViewById(R.id.bug_report_switch);

        // Allow clicking the textviews for consents
        View.OnClickListener gaListener = new View.OnClickListener() {
            public void onClick(View view) {
                gaConsent.toggle();
            }
        };

        // Toggling changes the checked state, so while the listener is attached a tap on the title
        // or description stores the setting just as a tap on the switch would.
        v.findViewById(R.id.ga_consent_title).setOnClickListener(gaListener);
        v.findViewById(R.id.ga_consent_description).setOnClickListener(gaListener);

        View.OnClickListener pushNotificationListener = new View.OnClickListener() {
            public void onClick(View view) {
                notifications.toggle();
            }
        };

        v.findViewById(R.id.notifications_title).setOnClickListener(pushNotificationListener);
        v.findViewById(R.id.notifications_description).setOnClickListener(pushNotificationListener);

        View.OnClickListener bugReportListener = new View.OnClickListener() {
            public void onClick(View view) {
                bugReport.toggle();
            }
        };

        v.findViewById(R.id.bug_report_title).setOnClickListener(bugReportListener);
        v.findViewById(R.id.bug_report_description).setOnClickListener(bugReportListener);

        // The prompt's result is written straight to the push notification setting; the switch
        // itself is not updated here.
        requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
                SettingsUtil.setPushNotificationsAllowed(requireContext(), isGranted));

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the launcher registered in onCreateView.
        requestPermissionLauncher.unregister();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached so the setChecked calls in the next onResume do not write the restored values
        // back as user changes.
        gaConsent.setOnCheckedChangeListener(null);
        notifications.setOnCheckedChangeListener(null);
        bugReport.setOnCheckedChangeListener(null);
        // Drops the pending offline devices request so its callback cannot change visibility while
        // paused.
        disposables.clear();
    }

    private final CompoundButton.OnCheckedChangeListener gaConsentListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the new analytics consent as soon as the switch flips.
            SettingsUtil.setAnalyticsAllowed(getActivity(), isChecked);
        }
    };

    private final CompoundButton.OnCheckedChangeListener notificationsListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checked state is stored first in every case; the branches below may overwrite
            // it.
            SettingsUtil.setPushNotificationsAllowed(getActivity(), isChecked);

            // Turning notifications off needs no permission check, so false is stored and nothing
            // more happens.
            if (!isChecked) {
                SettingsUtil.setPushNotificationsAllowed(getContext(), false);
                return;
            }

            // Asking the permission is only needed on Tiramisu or newer
            if (Build.VERSION.SDK_INT >= 33) {
                PermissionUtil permissionUtil = PermissionUtil.INSTANCE;
                // If the permission is already held, true is stored and no prompt is needed.
                if (permissionUtil.hasPermission(
                        requireActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
                    SettingsUtil.setPushNotificationsAllowed(getContext(), true);
                } else {
                    // shouldAskForPermission decides between sending the user to the system
                    // settings and showing the system prompt.
                    if (permissionUtil.shouldAskForPermission(
                            requireActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
                        // User has denied the permission before, send the user to the
                        // notification settings
                        buttonView.setChecked(false);
                        // setChecked(false) above fires this listener again with false, which
                        // stores false. The setting stays off until the user allows notifications
                        // in system settings and turns the switch on again.
                        permissionUtil.goToNotificationSettings(requireActivity());
                    } else {
                        // Other case, ask for permission
                        permissionUtil.requestPermissions(requestPermissionLauncher);
                    }
                }
            } else {
                // Android SDK is below Tiramisu, no dialog would be shown here
                SettingsUtil.setPushNotificationsAllowed(requireContext(), true);
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener bugReportListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the bug reporting consent as soon as the switch flips.
            SettingsUtil.setBugReportingAllowed(getActivity(), isChecked);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning from a child dialog or another screen counts as
        // another view.
        PrivirelAnalytics.INSTANCE.logScreenView("settings-view");

        final FragmentActivity activity = getActivity();
        final Credentials credentials = CredentialManager.getInstance(activity).getCredentials();
        // With no stored credentials, the account rows (offline devices, logout and current user)
        // are all hidden.
        if (credentials == null) {
            offline.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            currentUserRow.setVisibility(View.GONE);
        } else {
            // Asks the account API for offline devices and keeps only the device list; the
            // subscription is added to disposables so onPause can cancel it.
            disposables.add(PrivirelApplication.getInstance().getUserAccountApi()
                    .getOfflineDevices()
                    .map((response) -> response.getDevices())
                    .subscribe((devices, throwable) -> {
                        // Either an error or an empty list hides the row; only a successful,
                        // non-empty list shows it.
                        final int visibility = (throwable == null && !Utility.isEmpty(devices))
                            ? View.VISIBLE
                            : View.GONE;
                        offline.setVisibility(visibility);
                    })
            );

            logoutButton.setVisibility(View.VISIBLE);
            currentUserRow.setVisibility(View.VISIBLE);
            // Shows the user name with server info through the current_user format string.
            currentUser.setText(getString(R.string.current_user, credentials.getUsernameWithServerInfo()));
        }

        // The switches are set from stored values before their listeners are attached, so these
        // setChecked calls write nothing back.
        gaConsent.setChecked(SettingsUtil.isAnalyticsAllowed(activity));
        notifications.setChecked(SettingsUtil.isPushNotificationsAllowed(activity));
        bugReport.setChecked(SettingsUtil.isBugReportingAllowed(activity));
        gaConsent.setOnCheckedChangeListener(gaConsentListener);
        notifications.setOnCheckedChangeListener(notificationsListener);
        bugReport.setOnCheckedChangeListener(bugReportListener);

        // The labels are refreshed on every resume, so changes made elsewhere show when the screen
        // returns.
        Settings settings =
            PrivirelApplication.getInstance().getSettingsManager().getSettings();
        reminderOffsetValue.setText(
            getReminderOffsetOptionString(settings.getReminderAlarmOffset()));
        languageValue.setText(getLanguageNameString(AppUtility.getCurrentLocale()));
        themeValue.setText(
            getThemeString(PrivirelApplication.getInstance().getCurrentTheme()));
    }
}
