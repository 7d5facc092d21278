/*
 * Feedback dialog with an eleven-block rating bar for a score from 0 to 10, a comment field and a
 * contact checkbox. Send stays disabled until a score is picked. Sending calls the REST API once,
 * and the request's subscription is held in a CompositeDisposable that is cleared when the view
 * goes away. Success resets the feedback manager, thanks the user and closes the dialog; failure
 * re-enables Send and shows an error popup.
 */
package com.welvofen.privirel.ng.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.BlockyRatingBar;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.ErrorPopup;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import privirel.model.CredentialManager;
import privirel.model.Utility;

/**
 * NPS feedback dialog: a score from 0 to 10, an optional comment and a wish to be contacted, sent
 * to the usage statistics service. The "feedback_origin" argument names where it was opened from.
 */
public class FeedbackFragment extends BaseDialogFragment {
    private static final String TAG = "FeedbackFragment";

    private final CompositeDisposable disposable = new CompositeDisposable();
    private BlockyRatingBar rating;
    private EditText comment;
    private CheckBox contact;
    private View sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame, so the layout and the fragmentDialog
        // style alone decide the look.
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_fragment, container, false);

        rating = view.findViewById(R.id.feedback_rating);
        // Eleven blocks give selected indexes 0 to 10, which are sent unchanged as the score.
        rating.setBlockCount(11);
        comment = view.findViewById(R.id.feedback_text);
        contact = view.findViewById(R.id.feedback_contact);

        sendButton = view.findViewById(R.id.feedback_send_button);
        // Sending needs a score.
        sendButton.setEnabled(false);
        // Only an index of 0 or more enables sending; a negative index, meaning no block is
        // selected, disables it again.
        rating.setListener(selected -> sendButton.setEnabled(selected >= 0));
        sendButton.setOnClickListener(v -> send());

        view.findViewById(R.id.feedback_cancel_button).setOnClickListener(v -> dismiss());
        return view;
    }

    private void send() {
        Context context = requireContext();
        // Send is disabled while the request runs so a second tap cannot send twice; only the
        // error handler turns it back on.
        sendButton.setEnabled(false);
        String origin = getArguments() != null ? getArguments().getString("feedback_origin") : null;
        Utility.Log.d(TAG, "send: feedback from " + origin);

        disposable.add(PrivirelApplication.getInstance().getRestAPI()
                .sendNPSFeedback(rating.getSelectedIndex(),
                        comment.getText().toString(),
                        CredentialManager.getInstance(context).getEntertainmentCredentialsId(),
                        Utility.getAppVersionString(context),
                        contact.isChecked())
                .subscribe(() -> {
                    PrivirelApplication.getInstance().getFeedbackManager().reset(true);
                    Toast.makeText(context, R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
                    // The result can arrive after the dialog's state has been saved, when a plain
                    // dismiss would throw, so the dismiss allows state loss.
                    dismissAllowingStateLoss();
                }, error -> {
                    // The context was taken when sending began, so the popup uses it rather than
                    // looking it up again.
                    sendButton.setEnabled(true);
                    ErrorPopup.showErrorPopup(context, R.string.err_req_title, R.string.err_req_text);
                }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing disposes the pending request so neither callback runs against a destroyed view,
        // and the container stays usable if the view is created again.
        disposable.clear();
    }
}
