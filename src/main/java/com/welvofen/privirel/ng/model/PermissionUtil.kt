package com.welvofen.privirel.ng.model

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.ui.ConfirmationDialog
import privirel.model.CredentialManager

object PermissionUtil {

    /**
     * Sets whether notification permission has been asked before from the user
     */
    fun setNotificationPermissionAsked(context: Context, asked: Boolean)
    {
        setBoolean(context, "notification_permission_asked_before", asked)
    }

    /**
     * Has notification permission been asked for before
     */
    private fun isNotificationPermissionAskedBefore(context: Context): Boolean
    {
        return getBoolean(context, "notification_permission_asked_before")
    }

    /**
     * This function decides if first time notification permission should be asked
     */
    fun shouldAskFirstTimePermission(context: Context): Boolean
    {
        val hasCredentials = CredentialManager.getInstance(context).hasCredentials()
        val isAsked = isNotificationPermissionAskedBefore(context)

        // Only users with stored credentials are prompted, and only until the asked flag is set;
        // callers must call setNotificationPermissionAsked afterwards or the prompt repeats.
        return hasCredentials && !isAsked
    }

    /**
     * This function decides if we should ask for notification permission
     */
    fun shouldAskForPermission(activity: Activity, permission: String?): Boolean
    {
        // True only when the permission is missing and the system still allows showing a
        // rationale; after a permanent denial the rationale flag is false, so this returns false
        // and the caller must use the settings route instead.
        return !hasPermission(activity, permission) &&
                shouldShowRationale(activity, permission)
    }

    /**
     * This function shows dialog and opens notification settings when confirming
     */
    fun goToNotificationSettings(context: Context)
    {

        ConfirmationDialog
            .Builder(context)
            .setTitle(context.getString(R.string.no_permission_prompt_title))
            .setText(context.getString(R.string.no_permission_prompt_text))
            .setOkButtonText(context.getString(R.string.resume_dialog_positive_button))
            .setCancelButtonText(context.getString(R.string.resume_dialog_negative_button))
            .setListener(object : ConfirmationDialog.ConfirmationDialogListener<Any?>
            {
                override fun onUserConfirmed(`object`: Any?)
                {
                    // The package URI targets this app's own details page, where the user can
                    // grant permissions that can no longer be requested in-app.
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri: Uri = Uri.fromParts("package", context.packageName, null)
                    intent.data = uri

                    // context must be able to start an activity; a non-activity context without
                    // FLAG_ACTIVITY_NEW_TASK throws.
                    context.startActivity(intent)
                }

                override fun onUserCanceled()
                {
                }
            }).build().show()
    }

    /**
     * This function shows dialog and opens exact alarm permission settings when confirming
     */
    fun goToExactAlarmSettings(context: Context)
    {

        ConfirmationDialog
            .Builder(context)
            .setTitle(context.getString(R.string.no_exact_permission_prompt_title))
            .setText(context.getString(R.string.no_exact_permission_prompt_text))
            .setOkButtonText(context.getString(R.string.resume_dialog_positive_button))
            .setCancelButtonText(context.getString(R.string.resume_dialog_negative_button))
            .setListener(object : ConfirmationDialog.ConfirmationDialogListener<Any?>
            {
                override fun onUserConfirmed(`object`: Any?)
                {
                    // The action is given as a literal string, so the code compiles without the
                    // constant; it is used for the exact-alarm settings screen of this package.
                    val intent = Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")

                    val uri: Uri = Uri.fromParts("package", context.packageName, null)
                    intent.data = uri

                    context.startActivity(intent)
                }

                override fun onUserCanceled()
                {
                }
            }).build().show()
    }

    /**
     * This function requests notification permission from the user
     */
    fun requestPermissions(requestPermissionLauncher: ActivityResultLauncher<String>)
    {
        // POST_NOTIFICATIONS exists only from API 33; on older versions notifications need no
        // runtime grant, so nothing is launched and the launcher callback never fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * This function checks if a rationale should be shown for the permission
     */
    private fun shouldShowRationale(activity: Activity, permission: String?): Boolean
    {
        // A null permission is treated as needing no rationale, so shouldAskForPermission returns
        // false for it.
        return permission?.let { activity.shouldShowRequestPermissionRationale(it) } ?: false
    }

    /**
     * This function checks if the user has granted the permission
     */
    fun hasPermission(context: Context, permission: String?): Boolean
    {
        // A null permission counts as not granted rather than throwing.
        return permission?.let {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        } ?: false
    }

    /**
     * Simple gets boolean default false for shared preferences (prefs)
     */
    private fun getBoolean(context: Context, key: String): Boolean
    {
        return getBoolean(context, key, false)
    }

    /**
     * Simple gets boolean with the given default for shared preferences (prefs)
     */
    private fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean
    {
        // Reads and writes must use the same file name and mode, otherwise the asked flag is lost;
        // a missing key reads as the default.
        return context.getSharedPreferences("pref_name", Context.MODE_PRIVATE).getBoolean(key, defaultValue)
    }

    /**
     * Simple sets boolean for shared preferences (prefs)
     */
    private fun setBoolean(context: Context, key: String, value: Boolean)
    {
        val editor = context.getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit()
        editor.putBoolean(key, value)
        // apply writes asynchronously, so a read right after still sees the new value in memory,
        // but a crash may lose it.
        editor.apply()
    }
}
