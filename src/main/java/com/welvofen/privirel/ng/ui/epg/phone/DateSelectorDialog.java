/*
 * Shows a frameless dialog listing fifteen days, from seven days before today to seven days after,
 * and hands the tapped date to the parent fragment. onCreateView builds a vertical RecyclerView
 * backed by a DateSelectorAdapter, which computes its dates once when it is constructed. Each
 * DateViewHolder reports clicks by position through DateItemClickListener. The dialog then looks
 * the date up in the adapter, passes it to the parent if that parent implements
 * DateSelectorDialogListener, and dismisses itself.
 */
package com.welvofen.privirel.ng.ui.epg.phone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.DateFormatter;

import java.util.Calendar;
import java.util.Date;

import privirel.model.TimeTools;

public class DateSelectorDialog extends DialogFragment {

    private DateSelectorAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cast straight to RecyclerView, so the layout's top element must be
        // one.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.epg_date_selector_list, null);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The anonymous listener reads the adapter field only when a click arrives, by which time
        // the field has been assigned.
        adapter = new DateSelectorAdapter(getActivity(), new DateItemClickListener() {
            @Override
            public void onDateClicked(int position) {
                Date d = adapter.getDate(position);
                Fragment parent = getParentFragment();
                // The date reaches only a parent fragment that implements the listener, but the
                // dialog dismisses whether or not anything was delivered.
                if (d != null && parent != null && parent instanceof DateSelectorDialogListener) {
                    ((DateSelectorDialogListener) parent).onDateSelected(d);
                }
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
        // Today sits at index 7, after the seven previous days
        layoutManager.scrollToPositionWithOffset(7, 0);
        return recyclerView;
    }

    public interface DateSelectorDialogListener {
        void onDateSelected(Date date);
    }

    /**
     * Holds a fixed array of dates built once in the constructor, and renders each one as a single
     * clickable TextView row.
     */
    public static class DateSelectorAdapter extends RecyclerView.Adapter<DateViewHolder> {
        private Context context;
        private DateItemClickListener listener;
        private Date dates[];
        private final DateFormatter dateFormatter;

        public DateSelectorAdapter(Context context, DateItemClickListener listener) {
            this.context = context;
            this.listener = listener;
            this.createDates();
            dateFormatter = new DateFormatter(context);
        }

        /**
         * Builds the dates from the bare date of now. Indexes 0 to 6 are midnights of the past
         * week, index 7 is now, and indexes 8 to 14 are the following midnights. Example: on a
         * Wednesday at 14:30, c starts at last Wednesday 00:00, and the first loop fills last
         * Wednesday through Tuesday, leaving c at this Wednesday 00:00.
         */
        private void createDates() {
            Date now = new Date();
            Date nowWithoutTime = DateFormatter.dateTimeToBareDate(now);
            Calendar c = Calendar.getInstance();
            c.setTime(nowWithoutTime);
            c.add(Calendar.DAY_OF_MONTH, -7);
            dates = new Date[15];
            for (int i = 0; i < 7; i++) {
                dates[i] = c.getTime();
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Today keeps its time of day, while every other entry is a midnight.
            dates[7] = now;
            // After the first loop c stands on today's midnight, so this step skips it and index 8
            // becomes tomorrow.
            c.add(Calendar.DAY_OF_MONTH, 1);
            for (int i = 8; i < 15; i++) {
                dates[i] = c.getTime();
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        /**
         * Positions past the end give null, which the dialog treats as "deliver nothing". The
         * position must not be negative.
         */
        public Date getDate(int position) {
            return (dates != null && position < dates.length) ? dates[position] : null;
        }

        @Override
        public int getItemCount() {
            return (dates != null) ? dates.length : 0;
        }

        @Override
        public void onBindViewHolder(DateViewHolder holder, int position) {
            Date d = dates[position];

            TimeTools.RelativeDay relativeDay = TimeTools.getRelativeDay(d);
            // Only today's row gets the link color.
            int colorId = TimeTools.RelativeDay.Today.equals(relativeDay) ? R.color.link_color : R.color.primary_text;

            holder.dateTextView.setTextColor(ContextCompat.getColor(context, colorId));
            holder.dateTextView.setText(dateFormatter.getDayNameWithDateAndTodayTomorrowSpecialHandling(d));
        }

        @Override
        public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(context).inflate(R.layout.epg_date_selector_item, parent, false);
            return new DateViewHolder(listener, layout);
        }
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView dateTextView;
        DateItemClickListener listener;

        public DateViewHolder(DateItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;
            // The item layout's root must be a TextView, because the whole row is the text and the
            // click target.
            dateTextView = (TextView) itemView;
            dateTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The listener receives the holder's position in the list, which the dialog maps
                // back to a date.
                listener.onDateClicked(getPosition());
            }
        }
    }

    public interface DateItemClickListener {
        void onDateClicked(int position);
    }
}
