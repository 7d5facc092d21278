/*
 * Feeds the flat EPG adapter from channel and program data, with one row per channel in list order
 * and one item per program. setChannelList must come first, since it fixes the rows and leaves
 * each one empty until setChannelPrograms supplies an array for that channel id. Reminder
 * callbacks keep a set of program ids that have reminders and rebind every item on each change.
 * The click handlers are held here for subclasses to attach, with their listeners set through the
 * setters.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import android.util.SparseArray;

import androidx.core.util.Pair;

import com.welvofen.privirel.ng.model.Remindable;
import com.welvofen.privirel.ng.model.ReminderManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;

public abstract class EpgDataAdapter extends EpgAdapter
        implements ReminderManager.ReminderListener
{
    // 1st cause, row number
    // 2nd cause, channel object
    protected final SparseArray<Pair<Integer, Channel>> channelMap = new SparseArray<>();
    /**
     * Indexed by row; a null entry means no programs yet and counts as zero items.
     */
    protected final List<Program[]> programs = new ArrayList<>();
    /**
     * Holds program ids rather than Program objects.
     */
    protected final Set<Long> reminders = new HashSet<>();

    protected final ProgramClickHandler programClickHandler = new ProgramClickHandler();
    protected final PlayClickHandler playClickHandler = new PlayClickHandler();
    protected final RecordClickHandler recordClickHandler = new RecordClickHandler();

    public EpgDataAdapter() {
        // Item ids are program ids, so they must be unique across all rows.
        setHasStableIds(true);
    }

    /**
     * These per-item accessors assume the row's programs are loaded; a null row has no items to
     * ask about.
     */
    @Override
    public long getEndTime(int row, int item) {
        return programs.get(row)[item].getEndTime().getTime();
    }

    @Override
    public int getItemCount(int row) {
        Program[] p = programs.get(row);
        return p == null ? 0 : p.length;
    }

    @Override
    public long getItemId(int row, int item) {
        return programs.get(row)[item].getProgramId();
    }

    @Override
    public int getRowCount() {
        return programs.size();
    }

    @Override
    public long getStartTime(int row, int item) {
        return programs.get(row)[item].getStartTime().getTime();
    }

    @Override
    public void reminderChanged(Remindable remindable, boolean enabled)
    {
        // Other Remindable types are ignored and cause no rebind.
        if (remindable instanceof Program) {
            Program program = (Program) remindable;
            if (enabled) {
                reminders.add(program.getProgramId());
            } else {
                reminders.remove(program.getProgramId());
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void remindersFinished() {
    }

    @Override
    public void remindersTriggered(List<Remindable> remindableList)
    {
        for (Remindable remindable : remindableList) {
            if (remindable instanceof Program) {
                // Triggered reminders are dropped from the set, and the whole list is rebound once
                // after the loop.
                reminders.remove(((Program) remindable).getProgramId());
            }
        }
        notifyDataSetChanged();
    }

    public void setChannelList(List<Channel> channelList) {
        channelMap.clear();
        programs.clear();

        for (int i = 0; i < channelList.size(); i++) {
            Channel channel = channelList.get(i);
            // Keyed by channel id; a repeated id overwrites the earlier entry, so only its last
            // row can receive programs.
            channelMap.put(channel.getChannelId(), Pair.create(i, channel));
            programs.add(null);
        }

        notifyDataSetChanged();
    }

    /**
     * Programs for an unknown channel id are ignored, and p must not be null. The array is stored
     * before notifying, and the flat position depends only on earlier rows, which this call does
     * not touch. With 5 old and 3 new programs, items 0 to 2 change and 2 items at index 3 are
     * removed; with 3 old and 5 new, 3 change and 2 are inserted at index 3.
     */
    public void setChannelPrograms(int channelId, Program[] p)
    {
        Pair<Integer, Channel> channelInfo = channelMap.get(channelId);
        if (channelInfo == null) {
            return;
        }

        int row = channelInfo.first;
        Program[] oldPrograms = programs.get(row);
        programs.set(row, p);
        if (oldPrograms != null) {
            notifyItemRangeChanged(row, 0, Math.min(oldPrograms.length, p.length));
            if (oldPrograms.length >= p.length) {
                if (oldPrograms.length > p.length) {
                    notifyItemRangeRemoved(row, p.length, oldPrograms.length - p.length);
                }
            } else {
                notifyItemRangeInserted(row, oldPrograms.length, p.length - oldPrograms.length);
            }
        } else {
            notifyItemRangeInserted(row, 0, p.length);
        }
    }

    public void setOnPlayClickedListener(PlayClickHandler.OnPlayClickedListener listener) {
        playClickHandler.setListener(listener);
    }

    public void setOnProgramClickedListener(ProgramClickHandler.OnProgramClickedListener listener) {
        programClickHandler.setListener(listener);
    }

    public void setOnRecordClickedListener(RecordClickHandler.OnRecordClickedListener listener) {
        recordClickHandler.setListener(listener);
    }

    /**
     * Replaces the whole set, keeping only Program entries.
     */
    public void setReminders(List<Remindable> reminders) {
        this.reminders.clear();
        for (Remindable remindable : reminders) {
            if (remindable instanceof Program) {
                this.reminders.add(((Program) remindable).getProgramId());
            }
        }
        notifyDataSetChanged();
    }
}
