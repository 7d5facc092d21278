/*
 * Confirmation dialog with a title, a message, OK and cancel buttons and a checkbox, each
 * configured through the Builder. Each of these can be given as a text or as a resource id; the
 * text wins when both are set. onCreate applies the settings to the layout and hides the cancel
 * button, message, title element and checkbox when neither form is given. A tap on either button
 * notifies the listener, passing the opaque data object on confirm, and then dismisses the dialog.
 * A ConfirmationDialogListener2 also receives the checkbox state.
 */
package com.welvofen.privirel.ng.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.controls.IconButton;

public class ConfirmationDialog extends Dialog implements View.OnClickListener {
    private ConfirmationDialogListener listener;
    private int confirmationTextResId;
    private CharSequence confirmationText;
    private int confirmButtonTextResId;
    private String confirmButtonText;
    private int confirmationTitleResId;
    private String confirmationTitleText;
    private int confirmationButtonBgResId;
    private Object data;
    private String cancelButtonText;
    private int cancelButtonTextResId;
    private CharSequence checkboxText;
    private int checkboxTextResId;
    /**
     * Follows the checkbox through the listener set in onCreate and stays false unless the user
     * ticks it.
     */
    private boolean checked = false;

    private ConfirmationDialog(Context context,
                               String confirmationTitleText,
                               int confirmationTitleResId,
                               CharSequence confirmationText,
                               int confirmationTextResId,
                               String okButtonText,
                               int okButtonTextResId,
                               int okButtonBgResId,
                               String cancelButtonText,
                               int cancelButtonTextResId,
                               CharSequence checkboxText,
                               int checkboxTextResId,
                               ConfirmationDialogListener listener,
                               Object data) {
        super(context, R.style.fragmentDialog);

        this.listener = listener;

        this.confirmationTitleResId = confirmationTitleResId;
        this.confirmationTitleText = confirmationTitleText;

        this.confirmationTextResId = confirmationTextResId;
        this.confirmationText = confirmationText;

        this.confirmButtonTextResId = okButtonTextResId;
        this.confirmButtonText = okButtonText;

        this.confirmationButtonBgResId = okButtonBgResId;

        this.data = data;

        this.cancelButtonText = cancelButtonText;
        this.cancelButtonTextResId = cancelButtonTextResId;

        this.checkboxText = checkboxText;
        this.checkboxTextResId = checkboxTextResId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_ok_button:
                // Checked first because a ConfirmationDialogListener2 is also a
                // ConfirmationDialogListener; only this path passes the checkbox state, and a
                // plain listener never sees it.
                if (listener instanceof ConfirmationDialogListener2) {
                    ((ConfirmationDialogListener2) listener).onUserConfirmed(data, checked);
                } else if (listener != null) {
                    listener.onUserConfirmed(data);
                }

                // The dialog dismisses after notifying the listener, and also when no listener is
                // set.
                dismiss();
                break;
            case R.id.popup_cancel_button:
                if (listener != null) {
                    listener.onUserCanceled();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_dialog);

        // Configure ok button
        IconButton ok = findViewById(R.id.popup_ok_button);
        ok.setOnClickListener(this);
        // Ids of 0 or less mean unset, and the layout's own background stays.
        if (confirmationButtonBgResId > 0) {
            ok.setBackgroundResource(confirmationButtonBgResId);
        }
        if (confirmButtonText != null) {
            ok.setText(confirmButtonText);
        } else if (confirmButtonTextResId > 0) {
            // If no OK text is set at all, the id is 0 and the layout's default text stays.
            ok.setText(confirmButtonTextResId);
        }

        // Configure cancel button
        IconButton cancel = findViewById(R.id.popup_cancel_button);
        cancel.setOnClickListener(this);
        if (cancelButtonText != null) {
            cancel.setText(cancelButtonText);
            cancel.setVisibility(View.VISIBLE);
        } else if (cancelButtonTextResId > 0) {
            cancel.setText(cancelButtonTextResId);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }


        // Configure dialog text
        TextView textView = findViewById(R.id.confirmation_text);
        // LinkMovementMethod makes links in the HTML-parsed message clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        String textString = null;
        if (confirmationText != null) {
            // toString drops any spans the CharSequence carried, so formatting has to come from
            // HTML markup in the string itself.
            textString = confirmationText.toString();
        } else if (confirmationTextResId > 0) {
            textString = textView.getResources().getString(confirmationTextResId);
        }

        if (textString != null) {
            // Raw line breaks are turned into <br> before HTML parsing would collapse them. \r\n
            // is replaced first so that it becomes one break; for example, "a\r\nb" becomes
            // "a<br>b" instead of leaving a stray \r.
            textString = textString.replace("\r\n", "<br>").replace("\n", "<br>");
            Spannable spannable = SpannableString.valueOf(HtmlCompat.fromHtml(textString, HtmlCompat.FROM_HTML_MODE_LEGACY));
            textView.setText(AppUtility.stripUnderline(spannable));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Configure title
        TextView titleView = findViewById(R.id.dialog_title);
        if (confirmationTitleText != null) {
            titleView.setText(confirmationTitleText);
        } else if (confirmationTitleResId > 0) {
            titleView.setText(confirmationTitleResId);
        } else {
            // Hides the whole title element, not just the title text view.
            View titleElement = findViewById(R.id.confirmation_dialog_title_element);
            titleElement.setVisibility(View.GONE);
        }

        // Configure checkbox
        CheckBox checkBox = findViewById(R.id.checkbox);
        // The checkbox appears only when a checkbox text or id was given.
        checkBox.setVisibility(checkboxText != null || checkboxTextResId > 0 ? View.VISIBLE : View.GONE);

        if (checkboxText != null) {
            checkBox.setText(checkboxText);
        } else if (checkboxTextResId > 0) {
            checkBox.setText(checkboxTextResId);
        }

        // Updated on every toggle; the OK handler reads the latest value.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> checked = isChecked);
    }

    /**
     * onUserConfirmed receives the data object given to the Builder; onUserCanceled fires on the
     * cancel button.
     */
    public interface ConfirmationDialogListener<T> {
        void onUserConfirmed(T data);

        void onUserCanceled();
    }

    /**
     * Base for listeners that need the checkbox state. The dialog calls the two-argument method
     * directly, while the final one-argument overload forwards with false. onUserCanceled defaults
     * to doing nothing.
     */
    public static abstract class ConfirmationDialogListener2 implements ConfirmationDialogListener {
        public abstract void onUserConfirmed(Object data, boolean checked);

        @Override
        public final void onUserConfirmed(Object data) {
            onUserConfirmed(data, false);
        }

        @Override
        public void onUserCanceled() {
        }
    }

    /**
     * Every setting is optional, with unset texts left null and unset ids left 0. Each build call
     * creates a new dialog from the current values.
     */
    public static class Builder {
        private String confirmationTitleText = null;
        private int confirmationTitleResId = 0;
        private CharSequence confirmationText = null;
        private int confirmationTextResId = 0;
        private String confirmButtonText = null;
        private int confirmButtonTextResId = 0;
        /**
         * Left at 0 unless set, which keeps the layout's default OK background.
         */
        private int confirmButtonBgResId;
        private String cancelButtonText = null;
        private int cancelButtonTextResId = 0;
        private CharSequence checkboxText = null;
        private int checkboxTextResId = 0;
        private ConfirmationDialogListener listener = null;
        private Object data = null;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ConfirmationDialog build() {
            return new ConfirmationDialog(context,
                    confirmationTitleText,
                    confirmationTitleResId,
                    confirmationText,
                    confirmationTextResId,
                    confirmButtonText,
                    confirmButtonTextResId,
                    confirmButtonBgResId,
                    cancelButtonText,
                    cancelButtonTextResId,
                    checkboxText,
                    checkboxTextResId,
                    listener,
                    data);
        }

        public Builder setOkButtonText(String okButtonText) {
            this.confirmButtonText = okButtonText;
            return this;
        }

        public Builder setCancelButtonText(int cancelButtonTextResId) {
            this.cancelButtonTextResId = cancelButtonTextResId;
            return this;
        }

        public Builder setCancelButtonText(String cancelButtonText) {
            this.cancelButtonText = cancelButtonText;
            return this;
        }

        public Builder setOkButtonText(int okButtonTextResId) {
            this.confirmButtonTextResId = okButtonTextResId;
            return this;
        }

        public Builder setData(Object data) {
            this.data = data;
            return this;
        }

        public Builder setListener(ConfirmationDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.confirmationText = text;
            return this;
        }

        public Builder setText(int textResId) {
            this.confirmationTextResId = textResId;
            return this;
        }

        public Builder setTitle(int titleResId) {
            this.confirmationTitleResId = titleResId;
            return this;
        }

        public Builder setTitle(String title) {
            this.confirmationTitleText = title;
            return this;
        }

        public Builder setOkButtonBg(int okButtonBgResId) {
            this.confirmButtonBgResId = okButtonBgResId;
            return this;
        }
    }
}
