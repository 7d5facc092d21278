/*
 * Shows the user's reminders, either as a dialog or embedded, as two ReminderAdapter sections in
 * one SectionAdapter, with triggered ("active") reminders above upcoming ones. Both sections are
 * filled from ReminderManager on every resume, and the fragment listens to the manager only
 * between onResume and onPause, updating sections as reminders change, trigger or finish. A "no
 * reminders" message is set once from the manager's lists and then toggled by a data observer on
 * the combined adapter. An item decoration pads the first item of each section and draws divider
 * lines between the inner items of a section.
 */
package com.welvofen.privirel.ng.ui.reminder;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.model.Remindable;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.model.ReminderService;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

public class ReminderFragment extends BaseDialogFragment implements ReminderManager.ReminderListener {

    private ReminderAdapter currentAdapter;
    private ReminderAdapter upcomingAdapter;
    private View noRemindersMessage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super.onCreateDialog builds the dialog for it to take
        // effect.
        this.setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.reminder_list_title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reminder_fragment, container, false);

        View titleBar = root.findViewById(R.id.title);
        // The fragment's own title bar is shown only in dialog mode; when embedded it is hidden.
        if (getShowsDialog()) {
            titleBar.setVisibility(View.VISIBLE);
            ((TextView)titleBar.findViewById(R.id.dialog_title)).setText(R.string.reminder_list_title);
        } else {
            titleBar.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = root.findViewById(R.id.reminder_contents);

        final SectionAdapter adapter = new SectionAdapter();
        currentAdapter = new ReminderAdapter(ReminderAdapter.ReminderAdapterType.Triggered, R.string.active_reminders, getContext(), getChildFragmentManager());
        upcomingAdapter = new ReminderAdapter(ReminderAdapter.ReminderAdapterType.Upcoming, R.string.upcoming_reminders, getContext(), getChildFragmentManager());
        adapter.addSection(currentAdapter);
        adapter.addSection(upcomingAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // Position 0 within a section is its first row, which gets top and left padding.
                int sectionPosition = adapter.getSectionPosition(position);
                Resources res = parent.getContext().getResources();
                if (sectionPosition == 0) {
                    outRect.top = res.getDimensionPixelSize(R.dimen.reminder_item_padding);
                    outRect.left = res.getDimensionPixelSize(R.dimen.reminder_item_padding);
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // A new Paint with a 1 px stroke is created on every draw pass.
                Paint paint = new Paint();
                paint.setStrokeWidth(1);
                paint.setColor(ContextCompat.getColor(getContext(), R.color.tertiary_background_secondary_text));

                final int count = parent.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = parent.getChildAt(i);
                    int position = parent.getChildAdapterPosition(view);
                    SectionAdapter.Section section = adapter.getSectionAt(position);
                    int sectionPosition = adapter.getSectionPosition(position);
                    // don't draw a line if this is the first or last item of a section
                    if (sectionPosition == 0 || sectionPosition == section.getItemCount() - 1) {
                        continue;
                    }

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)view.getLayoutParams();
                    // The line runs from the child's left padding to the parent's width minus the
                    // child's right padding, just below the child's bottom margin.
                    int left = view.getPaddingLeft();
                    int right = parent.getWidth() - view.getPaddingRight();
                    float y = view.getBottom() + params.bottomMargin;
                    c.drawLine(left, y, right, y, paint);
                }
            }

        });

        noRemindersMessage = root.findViewById(R.id.reminder_fragment_no_reminders);

        ReminderManager manager = PrivirelApplication.getInstance().getReminderManager();
        // Check if there are no reminders on either list, and show the no reminders -message if this is the case
        if (manager.getUpcomingReminders().size() == 0 && manager.getTriggeredReminders().size() == 0) {
            noRemindersMessage.setVisibility(View.VISIBLE);
        }

        // Only onChanged is handled, so the message updates on full data-set changes, which both
        // setReminders and removeReminder send.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Show the no reminders -message when there are no reminders on the lists
                if (adapter.getItemCount() > 0) {
                    noRemindersMessage.setVisibility(View.GONE);
                }
                else {
                    noRemindersMessage.setVisibility(View.VISIBLE);
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        PrivirelAnalytics.INSTANCE.logScreenView("reminders-view");

        PrivirelApplication app = PrivirelApplication.getInstance();
        // Both lists are read again on each resume because the listener is removed while paused
        // and changes made then are not delivered.
        currentAdapter.setReminders(app.getReminderManager().getTriggeredReminders());
        upcomingAdapter.setReminders(app.getReminderManager().getUpcomingReminders());
        app.getReminderManager().addListener(this);
        // Opening the list cancels any showing reminder notification.
        ReminderService.cancelReminderNotification(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        PrivirelApplication.getInstance().getReminderManager().removeListener(this);
    }

    @Override
    public void reminderChanged(Remindable program, boolean isOn) {
        // Only a reminder that was turned off is removed, and only from the upcoming section; a
        // reminder turned on appears after the next resume or trigger.
        if (program != null && !isOn) {
            upcomingAdapter.removeReminder(program);
        }
    }

    @Override
    public void remindersTriggered(List reminders) {
        // The triggered section takes the given list, and the upcoming section is re-read from the
        // manager at the same time.
        currentAdapter.setReminders(reminders);
        upcomingAdapter.setReminders(PrivirelApplication.getInstance().getReminderManager().getUpcomingReminders());
    }

    @Override
    public void remindersFinished() {
        // Only the triggered section is refreshed; the upcoming section is left as it is.
        currentAdapter.setReminders(PrivirelApplication.getInstance().getReminderManager().getTriggeredReminders());
    }
}
