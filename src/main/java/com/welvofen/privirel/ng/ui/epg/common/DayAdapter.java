/*
 * Lists one selectable entry per day, from fourteen days before today through seven days after,
 * for a horizontal date picker. The constructor builds this fixed list of dates with their display
 * text and selects today. setSelectedFromTime later moves the selection by walking from the
 * current entry toward the requested day. Taps report the position and date through
 * ItemOnClickListener, while changes of the selected index go to OnSelectedChangedListener;
 * selecting does not itself rebind any item.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {

    public interface ItemOnClickListener {
        void onItemClicked(int position, Date date);
    }

    public interface OnSelectedChangedListener {
        void selectedChanged(int oldSelected, int newSelected);
    }

    private static class DayData {
        private final Date date;
        private final String text;

        public DayData(Date date, String text) {
            this.date = date;
            this.text = text;
        }
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        private final TextView text;

        public DayViewHolder(final View view) {
            super(view);

            text = (TextView) view.findViewById(R.id.text);
        }
    }

    private List<DayData> data = new ArrayList<>();
    private ItemOnClickListener itemOnClickListener;
    private OnSelectedChangedListener onSelectedChangedListener;
    private volatile int selected;

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The tag holds the adapter position written in onBindViewHolder; a view that has not
            // been bound yet has no tag, and its click is ignored.
            final Integer position = (Integer) view.getTag();
            if (position != null && itemOnClickListener != null) {
                itemOnClickListener.onItemClicked(position.intValue(), data.get(position).date);
            }
        }
    };

    public DayAdapter(Context context)
    {
        // Each entry is stored at noon of its day, and adding whole days keeps that hour.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        // end is noon eight days ahead, and the start is 22 days back from it, which is 14 days
        // before today; the loop stops before end, giving 22 entries with today at index 14.
        calendar.add(Calendar.DAY_OF_MONTH, 8);
        Date end = calendar.getTime();

        calendar.add(Calendar.DAY_OF_MONTH, -22);

        DateFormatter dateFormatter = new DateFormatter(context);
        while (calendar.getTime().before(end)) {
            Date date = calendar.getTime();
            data.add(new DayData(date, dateFormatter.getDayNameWithDate(date)));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // selected is still 0 here, so the walk starts at the oldest entry and steps forward 14
        // times to reach today.
        setSelectedFromDate(new Date());
    }

    /**
     * Days match when era, year and day of year are equal in each Calendar's own time zone; a null
     * argument throws IllegalArgumentException.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        if (c1 == null || c2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        return c1.get(Calendar.ERA) == c2.get(Calendar.ERA) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // Both calendars use the default time zone, so the same day means the same local date.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return isSameDay(c1, c2);
    }

    /**
     * Steps one entry at a time from the current selection toward date, stopping when the days
     * match or when the next step would leave the list, so a date outside the 22-day span selects
     * the first or last entry. With today selected at 14 and a date three days ahead, it stops at
     * 17. The list must not be empty, because the current entry is read first.
     */
    private void setSelectedFromDate(Date date) {
        int select = selected;
        Date currentDate = data.get(select).date;
        while (!isSameDay(date, currentDate)) {
            int newPosition = select + (date.before(currentDate) ? -1 : 1);
            if (newPosition < 0 || newPosition >= getItemCount()) {
                break;
            }
            select = newPosition;
            currentDate = data.get(select).date;
        }
        setSelected(select);
    }

    public Date getDate(int position) {
        return data.get(position).date;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public void onBindViewHolder(final DayViewHolder viewHolder, int i) {
        // itemClickListener reads this position tag back on a tap.
        viewHolder.itemView.setTag(i);
        viewHolder.text.setText(data.get(i).text);
    }

    @Override
    public DayViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        // The layout must contain a TextView with id text, which DayViewHolder looks up.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.epg_date_list_item, viewGroup, false);

        final DayViewHolder holder = new DayViewHolder(view);
        holder.itemView.setOnClickListener(itemClickListener);

        return holder;
    }

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener onSelectedChangedListener) {
        this.onSelectedChangedListener = onSelectedChangedListener;
    }

    /**
     * Passing the current index is a no-op with no callback. Any other value is clamped to the
     * range 0 to count minus one, and then the listener receives the old index and the value
     * passed in.
     */
    public void setSelected(int selected) {
        if (selected == this.selected) {
            return;
        }

        int old = this.selected;
        this.selected = Math.max(0, Math.min(selected, getItemCount() - 1));
        if (onSelectedChangedListener != null) {
            onSelectedChangedListener.selectedChanged(old, selected);
        }
    }

    /**
     * time is in epoch milliseconds.
     */
    public void setSelectedFromTime(long time) {
        setSelectedFromDate(new Date(time));
    }
}
