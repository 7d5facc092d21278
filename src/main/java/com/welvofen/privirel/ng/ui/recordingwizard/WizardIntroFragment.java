/*
 * Shows the wizard's intro screen, with a title and description chosen by whether
 * CredentialManager reports a basic user. Its start button hands control to a StartWizardListener.
 * The parent fragment is checked first, then the hosting activity. If neither implements the
 * listener, the click does nothing.
 */
package com.welvofen.privirel.ng.ui.recordingwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.R;

import privirel.model.CredentialManager;

public class WizardIntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recording_wizard_intro, container, false);
        TextView titleView = v.findViewById(R.id.title);
        TextView descriptionView = v.findViewById(R.id.description);

        int descriptionResId;

        // Basic users see the no-recording-service wording. Everyone else sees the standard intro
        // text.
        if (CredentialManager.getInstance(v.getContext()).isBasicUser()) {
            titleView.setText(R.string.recording_wizard_intro_title_no_recording_service);
            descriptionResId = R.string.recording_wizard_intro_description_no_recording_service;
        } else {
            titleView.setText(R.string.recording_wizard_intro_title);
            descriptionResId = R.string.recording_wizard_intro_description;
        }

        descriptionView.setText(descriptionResId);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.start_button).setOnClickListener(startButtonClickListener);
    }

    private View.OnClickListener startButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WizardIntroFragment.StartWizardListener wizardListener = null;
            Fragment parent = getParentFragment();
            FragmentActivity activity = getActivity();
            // The parent fragment takes priority over the activity, so a wizard nested in another
            // fragment is started by that fragment even if the activity also implements the
            // listener.
            if (parent instanceof WizardIntroFragment.StartWizardListener) {
                wizardListener = (WizardIntroFragment.StartWizardListener) parent;
            } else if (activity instanceof WizardIntroFragment.StartWizardListener) {
                wizardListener = (WizardIntroFragment.StartWizardListener) activity;
            }

            if (wizardListener != null) {
                wizardListener.startWizard();
            }
        }
    };

    public interface StartWizardListener {
        void startWizard();
    }

}
