/*
 * Binds EPG programs to EpgViewHolder cells for the vertical guide and keeps the cells of programs
 * that are on air refreshed. Binding looks a program up by section and index in programs, then
 * passes it to the holder together with its channel entry and the colours, reminder data and time
 * format resolved once in the constructor. When the cell of an ongoing program is attached, a
 * runnable rebinds it every 15 seconds through the adapter's Handler. Detaching the cell cancels
 * that runnable, and cleanup cancels every runnable still listed in callbacks.
 */
package com.welvofen.privirel.ng.ui.epg.vertical;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightManager;
import com.welvofen.privirel.ng.ui.epg.common.EpgDataAdapter;
import com.welvofen.privirel.ng.ui.epg.common.EpgViewHolder;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Program;

class VerticalEpgDataAdapter extends EpgDataAdapter implements ReminderManager.ReminderListener {
    private final int ongoingBackgroundColor;
    private final ColorStateList normalProgramTextColor;
    private final ColorStateList pastProgramTextColor;
    private final int liveProgramTextColor;
    private final int liveColor;
    private final int ongoingRecordingColor;
    private final SimpleDateFormat timeFormat;
    private EpgHighlightManager highlightManager;
    /**
     * Created in the constructor, so the refresh runnables run on the looper of the thread that
     * built the adapter.
     */
    private final Handler handler;
    /**
     * Updaters created on attach; detach takes one out, and cleanup cancels and clears all of
     * them.
     */
    private List<Runnable> callbacks = new ArrayList<>();

    VerticalEpgDataAdapter(final Context context) {
        this.ongoingBackgroundColor = ContextCompat.getColor(context, R.color.epg_ongoing_background);
        this.normalProgramTextColor = ContextCompat.getColorStateList(context, R.color.primary_text_selector);
        this.pastProgramTextColor = ContextCompat.getColorStateList(context, R.color.epg_past_program_text_selector);
        this.liveProgramTextColor = ContextCompat.getColor(context, R.color.link_color);
        this.liveColor = ContextCompat.getColor(context, R.color.link_color);
        this.ongoingRecordingColor = ContextCompat.getColor(context, R.color.title_text_recordings);
        this.timeFormat = new SimpleDateFormat(context.getString(R.string.date_format_time), PrivirelApplication.getLocale());
        // Stable ids let RecyclerView keep views matched to their items across the
        // notifyDataSetChanged issued when a program ends.
        setHasStableIds(true);
        highlightManager = PrivirelApplication.getInstance().getEpgHighlightManager();
        handler = new Handler();
    }

    /**
     * Cancels every queued refresh so none notifies this adapter afterwards; holders keep their
     * updater fields.
     */
    public void cleanup() {
        for (Runnable runnable : callbacks) {
            handler.removeCallbacks(runnable);
        }
        callbacks.clear();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int section, int position) {
        onBindViewHolder((EpgViewHolder) holder, section, position);
    }

    public void onBindViewHolder(EpgViewHolder holder, int section, int position) {
        // programs holds one array per section; the program's channel id must have an entry in
        // channelMap, and the second element of that entry goes to the holder.
        Program program = programs.get(section)[position];
        holder.update(program,
                channelMap.get(program.getChannelId()).second,
                highlightManager,
                ongoingBackgroundColor,
                pastProgramTextColor,
                liveProgramTextColor,
                liveColor,
                ongoingRecordingColor,
                normalProgramTextColor,
                reminders,
                timeFormat,
                6,
                5);
    }

    @NonNull
    @Override
    public EpgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_vertical_program_column, parent, false);
        return new EpgViewHolder(v, programClickHandler, playClickHandler, recordClickHandler);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        onViewAttachedToWindow((EpgViewHolder) holder);
    }

    public void onViewAttachedToWindow(@NonNull final EpgViewHolder holder) {
        // The runnable looks up the holder's current position on each run, so it follows the
        // item even if the data behind it changes.
        final int idx = holder.getAdapterPosition();
        final Pair<Integer, Integer> pos = getItemPosition(idx);
        Program program = programs.get(pos.first)[pos.second];
        // The null check keeps a single updater per holder; holders of programs that are not
        // ongoing get no timer.
        if (program.isOngoing() && holder.updater == null) {
            holder.updater = new Runnable() {
                @Override
                public void run() {
                    final int current = holder.getAdapterPosition();
                    // While the holder has no adapter position, the check is retried after another
                    // 15 seconds instead of being dropped.
                    if (current == RecyclerView.NO_POSITION) {
                        handler.postDelayed(this, 15000);
                        return;
                    }
                    final Pair<Integer, Integer> currentPos = getItemPosition(current);
                    Program program = programs.get(currentPos.first)[currentPos.second];
                    if (program.isOngoing()) {
                        notifyItemChanged(current);
                        handler.postDelayed(this, 15000);
                    } else {
                        // Once the program has ended, every item is rebound instead of one, and
                        // this runnable is not posted again; it stays set on the holder until
                        // detach.
                        notifyDataSetChanged();
                    }
                }
            };
            // Recorded so that cleanup can cancel it even if the view is never detached.
            callbacks.add(holder.updater);
            handler.postDelayed(holder.updater, 15000);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        onViewDetachedFromWindow((EpgViewHolder) holder);
    }

    public void onViewDetachedFromWindow(@NonNull EpgViewHolder holder) {
        if (holder.updater != null) {
            // Cancels the pending run and forgets the updater, so a later reattach creates a fresh
            // one if the program is still ongoing.
            handler.removeCallbacks(holder.updater);
            callbacks.remove(holder.updater);
            holder.updater = null;
        }
    }
}
