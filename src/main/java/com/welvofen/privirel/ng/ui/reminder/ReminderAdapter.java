/*
 * Fills one section of a sectioned RecyclerView with reminders of a single kind, upcoming or
 * triggered, showing each one's name, formatted start time, a channel logo for Program items and a
 * remove button. The adapter type picks which ReminderManager list a removal is sent to, and the
 * local list is then updated to match. Channel lookups pass the adapter as listener, and when the
 * channel list becomes available every row is rebound so missing logos can load. Clicking a
 * Program opens its details either in place or in a separate activity depending on screen size;
 * clicking a WatchableEvent fetches the event and then opens it.
 */
package com.welvofen.privirel.ng.ui.reminder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.Remindable;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.ui.epg.DetailsPaneActivity;
import com.welvofen.privirel.ng.ui.frontpage.content.TitleArrowSectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;

public class ReminderAdapter extends TitleArrowSectionAdapter implements ChannelManager.ChannelListListener {
    public enum ReminderAdapterType {
        Upcoming,
        Triggered
    }
    private final int titleId;
    private SimpleDateFormat dateFormat;
    /**
     * Untyped list; each item is cast to Remindable when bound.
     */
    private List reminders;
    private ReminderAdapterType adapterType;
    private FragmentManager fm;

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView date;
        public ImageView channelIcon;
        public ImageView remove;

        public ViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.reminder_title);
            date = view.findViewById(R.id.reminder_date);
            channelIcon = view.findViewById(R.id.reminder_channel_icon);
            remove = view.findViewById(R.id.reminder_remove);
        }
    }

    public ReminderAdapter(ReminderAdapterType type, @StringRes int titleId, Context context, FragmentManager fm) {
        super(-1, R.color.secondary_blue_600, 0);
        // The date pattern comes from a string resource and is formatted in the application's
        // locale.
        dateFormat = new SimpleDateFormat(context.getString(R.string.timer_item_date_time), PrivirelApplication.getLocale());
        reminders = new ArrayList<>();
        this.titleId = titleId;
        this.fm = fm;
        adapterType = type;
    }

    @Override
    protected int getCount() {
        if (reminders == null) {
            return 0;
        }

        return reminders.size();
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Positions past the list end are skipped, leaving the holder as it was.
        if (reminders != null && position < reminders.size()) {
            ViewHolder holder = (ViewHolder)vh;

            final Remindable remindable = (Remindable)reminders.get(position);
            holder.title.setText(remindable.getName());
            holder.date.setText(dateFormat.format(remindable.getStartTime()));
            // Cleared first because a recycled holder may still show another row's logo; it stays
            // empty for non-Program items or when no channel is returned.
            holder.channelIcon.setImageDrawable(null);

            if (remindable instanceof Program) {
                // The adapter passes itself as listener, so when the channel list becomes
                // available onChannelListAvailable rebinds every row and this lookup runs again.
                Channel c = PrivirelApplication.getInstance().getChannelManager().getChannelData(((Program)remindable).getChannelId(), this);
                if (c != null) {
                    Context context = holder.itemView.getContext();
                    int height = context.getResources().getInteger(R.integer.channel_logo_height);
                    int width = context.getResources().getInteger(R.integer.channel_logo_width);
                    AppUtility.loadChannelLogo(c,holder.channelIcon,width,height,context,0, null);
                }
            }

            // The reminder is removed from the manager list that matches this adapter's type, then
            // from the local list so the row disappears at once.
            holder.remove.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                  ReminderManager manager = PrivirelApplication.getInstance().getReminderManager();
                                  if (adapterType == ReminderAdapterType.Upcoming) {
                                      manager.removeUpcomingReminder(remindable);
                                  }
                                  else {
                                      manager.removeTriggeredReminder(remindable);
                                  }
                                  removeReminder(remindable);
                              }
                          }
            );

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking an item should open up the program details
                    if (remindable instanceof Program) {
                        // On larger screens details open through the fragment manager; on small
                        // screens a DetailsPaneActivity is started with the program id, the
                        // program itself and a forced update flag.
                        boolean smallscreen = view.getResources().getBoolean(R.bool.small_screen);
                        if (!smallscreen) {
                            RecordingUtil.openDetails(true, view.getContext(), ((Program)remindable).getProgramId(), (Program)remindable, false, fm);
                        } else {
                            Intent detailsIntent = new Intent(view.getContext(), DetailsPaneActivity.class);
                            detailsIntent.putExtra("key_program_id", ((Program)remindable).getProgramId());
                            detailsIntent.putExtra("key_program", (Parcelable)remindable);
                            detailsIntent.putExtra("key_force_update", true);
                            view.getContext().startActivity(detailsIntent);
                        }
                    }
                    else if (remindable instanceof WatchableEvent){
                        // The event is fetched by its id and handled on the main thread; errors
                        // are ignored, so a failed fetch does nothing.
                        PrivirelApplication.getInstance().getWatchableApi().getEventTitle(((Watchable)remindable).getId())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(event -> onEventResponse(view, event), t -> {});
                    }
                }

                protected void onEventResponse(View view, @Nullable WatchableEvent event) {
                    // A null event opens nothing.
                    if (event != null) {
                        WatchableUtil.openWatchableDetails(event, null, view.getContext(), null);
                    }

                }
            });

        }
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reminder_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onChannelListAvailable() {
        // Rebinds every row so logos that were missing on the first bind can now be loaded.
        notifyDataSetChanged();
    }

    @Override
    public void onChannelListError() {

    }

    /**
     * Null becomes an empty list; the given list is stored without copying, so later removals
     * change that same list object.
     */
    public void setReminders(List r) {
        if (r == null) {
            r = new ArrayList<>();
        }
        reminders = r;
        notifyDataSetChanged();
    }

    public void removeReminder(Remindable r) {
        if (reminders != null && r != null) {
            // List.remove(Object) drops the first equal element, and the whole section is
            // refreshed instead of a single row.
            reminders.remove(r);
            notifyDataSetChanged();
        }
    }

    @Override
    protected String getSectionTitle(Resources res) {
        return res.getString(titleId);
    }
}
