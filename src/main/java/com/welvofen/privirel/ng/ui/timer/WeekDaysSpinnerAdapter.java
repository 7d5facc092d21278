/*
 * Spinner adapter for choosing the week days a wildcard rule applies on. The collapsed view lists
 * the short names of the active days, joined by commas. The drop-down shows an info row at
 * position 0, then one checkbox row per WildcardRule.Day, so drop-down positions are one more than
 * day ordinals. Tapping a row or its checkbox toggles that day in the active set, which cannot
 * lose its last day, and redraws. Names come from the full_days and short_days resources, indexed
 * by ordinal.
 */
package com.welvofen.privirel.ng.ui.timer;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.model.Utility;
import privirel.ng.data.WildcardRule;

public class WeekDaysSpinnerAdapter extends BaseAdapter {
    /**
     * Enum order fixes both the row order and the index into the name arrays.
     */
    private final WildcardRule.Day[] days = WildcardRule.Day.values();
    private final String[] fullDays;
    private final String[] shortDays;
    /**
     * Starts with every day and is handed out directly by getActive.
     */
    private final Set active = new HashSet();

    public WeekDaysSpinnerAdapter(Context context) {
        active.addAll(Arrays.asList(WildcardRule.Day.values()));

        // full_days holds string resource ids, resolve each of them
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.full_days);
        fullDays = new String[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            fullDays[i] = context.getResources().getString(typedArray.getResourceId(i, 0));
        }
        typedArray.recycle();

        shortDays = context.getResources().getStringArray(R.array.short_days);
    }

    /**
     * Reads the day from the keyed tag set in getDropDownView. A removal is refused when that day
     * is the only active one, so at least one day always stays selected.
     */
    private void activeChanged(View v) {
        WildcardRule.Day day = (WildcardRule.Day) v.getTag(R.id.weekdays);
        if (active.contains(day)) {
            if (active.size() > 1) {
                active.remove(day);
            }
        } else {
            active.add(day);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the list in enum order, whatever order the days were added to the set.
     */
    private List buildActiveList() {
        List activeList = new ArrayList();
        for (WildcardRule.Day day : days) {
            if (active.contains(day)) {
                activeList.add(dayToName(false, day));
            }
        }
        return activeList;
    }

    private String dayToName(boolean full, WildcardRule.Day day) {
        String[] days = full ? fullDays : shortDays;
        // If a name array is shorter than the enum, the enum constant's own name is the fallback.
        if (day.ordinal() < days.length) {
            return days[day.ordinal()];
        }
        return day.toString();
    }

    public Set getActive() {
        return active;
    }

    @Override
    public int getCount() {
        // One extra row is the info header at position 0.
        return days.length + 1;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.week_day_spinner_item, parent, false);

            view.setTag(new WeekDayViewHolder(view));
        }

        WeekDayViewHolder holder = (WeekDayViewHolder) view.getTag();

        // The info row hides the checkbox and shows the icon with smaller text on a padded
        // background. Click listeners are cleared because a recycled view may still carry a day
        // row's listeners.
        if (position == 0) {
            holder.name.setText(view.getContext().getString(R.string.recording_week_day_info));
            holder.active.setVisibility(View.GONE);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimensionPixelSize(R.dimen.text_size_small));
            holder.icon.setVisibility(View.VISIBLE);
            holder.line.setBackgroundResource(R.drawable.week_days_info);

            int weekDayInfoPaddingV = view.getResources().getDimensionPixelSize(R.dimen.recording_week_day_info_padding_vertical);
            int weekDayInfoPaddingH = view.getResources().getDimensionPixelSize(R.dimen.recording_week_day_info_padding_horizontal);
            holder.line.setPadding(weekDayInfoPaddingH, weekDayInfoPaddingV, weekDayInfoPaddingH, weekDayInfoPaddingV);

            holder.icon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.neutral_500));

            view.setOnClickListener(null);
            holder.active.setOnClickListener(null);
        } else {
            // Position 1 maps to the first day, ordinal 0.
            final WildcardRule.Day day = days[position - 1];
            holder.name.setText(dayToName(true, day));
            holder.active.setVisibility(View.VISIBLE);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimensionPixelSize(R.dimen.text_size_medium));
            holder.name.setPadding(0, 0, 0, 0);

            // The day is stored on both the row and its checkbox, so either click source resolves
            // it in activeChanged. The keyed tag keeps it apart from the view holder stored as the
            // plain tag.
            holder.active.setTag(R.id.weekdays, day);
            view.setTag(R.id.weekdays, day);
            holder.active.setChecked(active.contains(day));

            holder.line.setBackground(null);
            holder.line.setPadding(0, 0, 0, 0);
            holder.icon.setVisibility(View.GONE);

            view.setOnClickListener(this::activeChanged);
            holder.active.setOnClickListener(this::activeChanged);
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        // The info row has no item, so it returns null.
        Object item = null;
        if (position != 0) {
            item = days[position - 1];
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.week_day_spinner, parent, false);
        }

        TextView textView = (TextView) view;
        // The collapsed spinner shows the active days' short names, for example "Mon,Wed" style
        // text from short_days.
        textView.setText(TextUtils.join(",", buildActiveList()));

        return view;
    }

    public void setActive(Collection collection) {
        active.clear();
        // An empty collection resets to every day, so the never-empty rule still holds.
        if (Utility.isEmpty(collection)) {
            active.addAll(Arrays.asList(WildcardRule.Day.values()));
        } else {
            active.addAll(collection);
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views. It is stored as the row's plain tag and reused when the row is
     * recycled.
     */
    private static class WeekDayViewHolder {
        private final TextView name;
        private final ImageView icon;
        private final LinearLayout line;
        private final CheckBox active;

        public WeekDayViewHolder(View view) {
            name = view.findViewById(R.id.name);
            active = view.findViewById(R.id.active);
            icon = view.findViewById(R.id.info_icon);
            line = view.findViewById(R.id.week_day_line);
        }
    }
}
