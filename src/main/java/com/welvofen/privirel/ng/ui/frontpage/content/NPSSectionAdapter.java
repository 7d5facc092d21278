package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.FeedbackManager;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.feedback.FeedbackFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.Utility;

/**
 * Front page prompt asking the user for NPS feedback. It is one row while the feedback manager
 * says the prompt is due and none otherwise. Either answer records the prompt as shown, which
 * hides it until it is due again.
 */
public class NPSSectionAdapter extends SectionAdapter.Section {

    /**
     * What the host was last told. refresh() compares against it, so it notifies an insert or a
     * removal only when the state really changes.
     */
    private boolean visible;

    public NPSSectionAdapter() {
        // visible starts false, so a prompt that is already due makes the row appear here with an
        // insert at 0.
        refresh();
    }

    /**
     * Asks the feedback manager again whether the prompt is due and shows or hides the row.
     */
    public void refresh() {
        boolean shouldShow = PrivirelApplication.getInstance().getFeedbackManager().shouldShowFeedbackPrompt();
        if (shouldShow && !visible) {
            visible = true;
            notifyItemInserted(0);
        } else if (!shouldShow && visible) {
            visible = false;
            notifyItemRemoved(0);
        }
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nps_section, parent, false);
        view.findViewById(R.id.nps_give_feedback).setOnClickListener(v -> {
            // The answer is recorded first, which may remove the row, but v's context is still
            // good for opening the dialog.
            promptAnswered();
            showFeedbackDialog(v.getContext());
        });
        view.findViewById(R.id.nps_dismiss).setOnClickListener(v -> promptAnswered());
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int sectionIndex) {
    }

    private void promptAnswered() {
        FeedbackManager feedbackManager = PrivirelApplication.getInstance().getFeedbackManager();
        feedbackManager.reset(false);
        // The manager is asked again after the reset, so the row is removed once the prompt is no
        // longer due.
        refresh();
    }

    private void showFeedbackDialog(Context context) {
        Context activity = Utility.getActivity(context);
        // A context that does not lead to a FragmentActivity shows no dialog, but the prompt still
        // counts as answered.
        if (activity instanceof FragmentActivity) {
            Bundle arguments = new Bundle();
            arguments.putString("feedback_origin", "frontpage");
            FeedbackFragment fragment = new FeedbackFragment();
            fragment.setArguments(arguments);
            fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
        }
    }
}
