package com.welvofen.privirel.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.controls.IconButton;

/**
 * Error dialog with a title, a text and one OK button. The listener is told when the dialog goes
 * away, however it is closed.
 */
public class ErrorPopup extends Dialog {

    public interface ConfirmationDialogListener {
        void confirmationDialogDismissed();
    }

    private final int titleResId;
    private final int textResId;
    private final int iconResId;
    private String errorText;

    /**
     * @param iconResId drawable shown before the title, or 0 for none
     * @param listener  may be null
     */
    public ErrorPopup(Context context, int titleResId, int textResId, int iconResId, ConfirmationDialogListener listener) {
        // The dialog uses the fragmentDialog theme instead of the platform default.
        super(context, R.style.fragmentDialog);
        this.titleResId = titleResId;
        this.textResId = textResId;
        this.iconResId = iconResId;
        if (listener != null) {
            // A Dialog's dismiss listener runs on every close (OK, back, touching outside or
            // dismiss() from code), so the listener hears of each one.
            setOnDismissListener(dialog -> listener.confirmationDialogDismissed());
        }
    }

    /**
     * Replaces the text resource; must be called before show().
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_dialog);

        TextView title = findViewById(R.id.dialog_title);
        title.setText(titleResId);
        // An icon id of 0 sets no drawable, so the title shows without an icon.
        title.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

        TextView text = findViewById(R.id.confirmation_text);
        // The string takes the place of textResId. It is read only here, when the dialog is first
        // shown, so setting it later has no effect.
        if (errorText != null) {
            text.setText(errorText);
        } else {
            text.setText(textResId);
        }

        IconButton ok = findViewById(R.id.popup_ok_button);
        ok.setText(R.string.button_ok);
        ok.setOnClickListener(v -> dismiss());

        // The confirmation layout is shared; hiding cancel and the checkbox leaves OK as the only
        // control.
        findViewById(R.id.popup_cancel_button).setVisibility(View.GONE);
        findViewById(R.id.checkbox).setVisibility(View.GONE);
    }

    public static void showErrorPopup(Context context, int titleResId, int textResId) {
        showErrorPopup(context, titleResId, textResId, null, null);
    }

    public static void showErrorPopup(Context context, int titleResId, int textResId, String errorText,
                                      ConfirmationDialogListener listener) {
        ErrorPopup popup = new ErrorPopup(context, titleResId, textResId, 0, listener);
        if (errorText != null) {
            popup.setErrorText(errorText);
        }
        popup.show();
    }

    /**
     * Shows the popup over the activity in front; does nothing when no activity is in front.
     */
    public static void showErrorPopup(int titleResId, int textResId) {
        // A dialog needs an activity window, so nothing is shown while no activity is in front.
        Activity activity = PrivirelApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            showErrorPopup(activity, titleResId, textResId);
        }
    }
}
