/*
 * A modal dialog asks for a folder PIN and runs one of four PinAction modes: check, check for a
 * recording, set, or remove. The title and instruction text are chosen in onCreate. The OK button
 * is enabled according to the typed length. OK, or the keyboard's Done key, sends a RestAPI
 * Completable. On success the keyboard is hidden, the listener gets the folder and the dialog
 * closes. On failure an error text picked from the HTTP status is shown and the dialog stays open
 * for another try.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Completable;

import privirel.RetrofitUtil;
import privirel.model.Utility;
import privirel.ng.data.Folder;
import privirel.ng.restapi.RestAPI;

/**
 * A standard PIN entry dialog.
 */
public class PinDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    private static final String TAG = PinDialog.class.getSimpleName();

    private final RestAPI.PinAction pinAction;
    private final Folder folder;
    private final PinDialogListener listener;
    private final String dialogTitle;
    private IconButton okButton;
    private EditText pinField;
    private TextView errorText;

    public PinDialog(
            final Context context, final RestAPI.PinAction pinAction, final Folder folder, final PinDialogListener listener) {
        super(context, R.style.fragmentDialog);

        this.pinAction = pinAction;
        this.folder = folder;
        this.listener = listener;
        // The title is read from the folder at construction, using the context passed in.
        this.dialogTitle = folder.getName(context);
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // When setting a PIN, OK needs exactly 4 characters, so 3 or 5 keep it disabled. The other
        // modes only need a non-empty PIN.
        if (pinAction == RestAPI.PinAction.Set)  {
            okButton.setEnabled(s.length() >= 4 && s.length() <= 4);
        } else {
            okButton.setEnabled(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.popup_cancel_button:
                dismiss();
                break;
            case R.id.popup_ok_button:
                handleOkButtonPressed();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_dialog);

        errorText = (TextView) findViewById(R.id.pin_error_text);

        // set dialog title
        final TextView titleText = (TextView) findViewById(R.id.dialog_title);
        titleText.setText(dialogTitle);

        final TextView instructionText = (TextView) findViewById(R.id.pin_instruction);

        okButton = (IconButton) findViewById(R.id.popup_ok_button);
        okButton.setOnClickListener(this);
        // OK starts disabled because the field is empty. The text watcher added below then enables
        // it.
        okButton.setEnabled(false);

        final IconButton cancelButton = (IconButton) findViewById(R.id.popup_cancel_button);
        cancelButton.setOnClickListener(this);

        // customize content based on functionality
        switch (pinAction) {
            case Check:
                instructionText.setText(R.string.pin_check_info);
                okButton.setText(R.string.pin_ask_button);
                break;
            // This mode changes only the instruction and keeps the OK label from the layout.
            case CheckRecording:
                final String instruction = getContext().getString(R.string.pin_check_recording, folder.getName(getContext()));
                instructionText.setText(instruction);
                break;
            case Set:
                instructionText.setText(R.string.pin_set_text);
                okButton.setText(R.string.pin_protect_button);
                break;
            case Remove:
                instructionText.setText(R.string.pin_remove_text);
                okButton.setText(R.string.pin_remove_button);
                break;
        }

        // get password edit field and set keyboard settings
        pinField = (EditText) findViewById(R.id.pin_field);
        pinField.setOnEditorActionListener(this);
        pinField.addTextChangedListener(this);

        UiUtility.showSoftInput(getWindow());
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Done is consumed even when OK is disabled, so the keyboard action is not passed on.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (okButton.isEnabled()) {
                handleOkButtonPressed();
            }
            return true;
        }
        return false;
    }

    /**
     * If reading the field throws, null is sent as the PIN.
     */
    private String getPinCode() {
        try {
            return pinField.getText().toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void handleOkButtonPressed() {
        final RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();

        final Completable completable;

        if (pinAction == RestAPI.PinAction.Remove) {
            // The removal runs only after the PIN check completes. A failure in either call goes
            // to onErrorResponse.
            completable = restAPI.checkPinCode(folder.getId(), getPinCode())
                    .andThen(restAPI.removePinCode(folder.getId()));
        } else if (pinAction == RestAPI.PinAction.Set) {
            completable = restAPI.setPinCode(folder.getId(), getPinCode());
        } else {
            // Check and CheckRecording both only verify the PIN.
            completable = restAPI.checkPinCode(folder.getId(), getPinCode());
        }

        completable.subscribe(this::onResponse, throwable -> PinDialog.this.onErrorResponse(throwable));
    }

    public void onErrorResponse(final Throwable error) {
        // The status code extracted from the error chooses the message shown by showErrorText.
        final int code = RetrofitUtil.getStatusCode(error);
        Utility.Log.e(TAG, "onErrorResponse: pin action failed, code=%d", error, code);
        showErrorText(code);
    }

    public void onResponse() {
        UiUtility.hideSoftInput(okButton);
        listener.onPinActionComplete(folder);
        dismiss();
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    private void showErrorText(final int statusCode) {
        final int messageId;
        // Status 400 or 403 shows the wrong-PIN message. Any other status, for example 500, shows
        // the server-connection message.
        if (statusCode == 403 || statusCode == 400) {
            // incorrect pin
            messageId = R.string.pin_error_text;
        } else {
            // some error occurred in the server connection
            messageId = R.string.popup_error_error_in_server_connection;
        }
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(messageId);
    }

    /**
     * Called only after the REST call succeeds, with the folder the dialog was created for.
     */
    public interface PinDialogListener {
        void onPinActionComplete(Folder folder);
    }
}
