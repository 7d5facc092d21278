/*
 * Shows a list of RestProgram entries as cards, each with a title, description, age rating icon,
 * cover image, channel logo, start time and a record button. Programs enter through setPrograms,
 * which copies them into the adapter's own list and refreshes every row. onBindViewHolder tags
 * both the card and its record button with the program, so the two shared click listeners can pass
 * it on to the details and record callbacks. Call determinePreferredCoverSizes before rows are
 * bound, or default sizes are used. notifyTimerChanged and the channel list callback rebind rows
 * so that the record button state and the channel logos catch up with TimerManager and
 * ChannelManager.
 */
package com.welvofen.privirel.ng.ui.recordingwizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import privirel.model.Utility;
import privirel.ng.data.RestProgram;
import privirel.ng.data.VodContentIconHelper;

public class ProgramCoverAdapter extends RecyclerView.Adapter
{
    private static final String TAG = ProgramCoverAdapter.class.getSimpleName();

    /**
     * Holds RestProgram objects; the field is final, so setPrograms clears and refills it rather
     * than replacing it.
     */
    private final List programs = new ArrayList();
    /**
     * Stays null until determinePreferredCoverSizes runs; getCoverSizeOptions then fills it with
     * defaults on first use.
     */
    private ArrayList coverSizeOptions;
    private OnRecordClickedListener onRecordClickedListener;
    private OnDetailsClickedListener onDetailsClickedListener;
    /**
     * Passed along with every channel logo lookup in onBindViewHolder; once the channel list
     * arrives, all rows are rebound so their logo URLs can be resolved again, and errors are
     * ignored.
     */
    private ChannelManager.ChannelListListener channelListListener = new ChannelManager.ChannelListListener() {
        @Override public void onChannelListAvailable() {
            notifyDataSetChanged();
        }
        @Override public void onChannelListError() { }
    };

    /**
     * Falls back to options for one column and a width of 1.0f, logging an error; the result is
     * cached, so the error is logged once unless determinePreferredCoverSizes later replaces the
     * options.
     */
    private ArrayList getCoverSizeOptions() {
        if(coverSizeOptions == null){
            Utility.Log.e(TAG,"coverSizeOptions NULL, using defaults!");
            coverSizeOptions = AppUtility.determinePreferredCoverSizes(1, 1.0f);
        }
        return coverSizeOptions;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView name;
        private final TextView time;
        private final TextView description;
        private final Button recordButton;
        private final ImageView photo;
        private final ImageView channelLogo;
        private final ImageView contentRating;

        public ViewHolder(final View view)
        {
            super(view);

            name = (TextView) view.findViewById(R.id.program_name);
            time = (TextView) view.findViewById(R.id.program_time);
            description = (TextView) view.findViewById(R.id.program_description);
            recordButton = (Button) view.findViewById(R.id.record_button);
            photo = (ImageView) view.findViewById(R.id.photo);
            channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
            contentRating = (ImageView) view.findViewById(R.id.content_rating);
        }
    }

    /**
     * One instance is shared by every holder; it reads the program from the button tag set during
     * binding and does nothing if either the tag or the callback is missing.
     */
    private View.OnClickListener recordButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RestProgram program = (RestProgram) v.getTag();
            if (program != null && onRecordClickedListener != null) {
                onRecordClickedListener.recordClicked(program);
            }
        }
    };

    /**
     * Only replaces the options and does not notify, so rows that are already bound keep their
     * images until they are bound again.
     */
    public void determinePreferredCoverSizes(final int columnCount, final float screenWidth){
        coverSizeOptions = AppUtility.determinePreferredCoverSizes(columnCount,screenWidth);
    }

    @Override
    public int getItemCount()
    {
        return programs.size();
    }

    /**
     * Scans the whole list and refreshes every position whose program id matches; for example,
     * with ids [5, 7, 5] and programId 5, items 0 and 2 are both rebound.
     */
    public void notifyTimerChanged(long programId)
    {
        for (int i = 0; i < programs.size(); i++) {
            RestProgram program = (RestProgram) programs.get(i);
            if (program.getProgramId() == programId) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Bridges the raw adapter signature to the typed overload; the cast holds because
     * onCreateViewHolder only ever creates this adapter's ViewHolder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        final RestProgram program = (RestProgram) programs.get(position);

        // detailsClickListener reads this tag to find the program for a tapped card.
        holder.itemView.setTag(program);

        String nameStripped = Utility.stripNamePrefix(program.getName());

        // When this matcher is non-null, group 1 becomes the shown title and group 2 is the key
        // into the age icon map; otherwise the stripped name is shown as is and no rating icon is
        // looked up.
        final Matcher contentNameMatcher = AppUtility.getContentNameMatcher(nameStripped);

        if(contentNameMatcher != null){
            holder.name.setText(contentNameMatcher.group(1));
        }
        else{
            holder.name.setText(nameStripped);
        }


        holder.description.setText(program.getDescription());

        final Integer ageIcon;
        if(contentNameMatcher != null){
            ageIcon = VodContentIconHelper.AgeIconDrawableMap.get(contentNameMatcher.group(2));
        }
        else{
            ageIcon = null;
        }
        if(ageIcon != null){
            holder.contentRating.setVisibility(View.VISIBLE);
            holder.contentRating.setImageResource(ageIcon);
        }
        else{
            // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
            // between rated and unrated rows.
            holder.contentRating.setVisibility(View.INVISIBLE);
        }


        // The image is chosen in this order: the best cover for the preferred sizes, then a
        // thumbnail at the photo view's current size, then a plain placeholder.
        String photoUrl = program.chooseImage(getCoverSizeOptions());

        final Context context = holder.photo.getContext();

        if (photoUrl != null) {
            ImageLoader.loadImage(context, photoUrl, holder.photo, R.drawable.most_recorded_placeholder, null);
            holder.photo.setTag(photoUrl);
        }
        else {
            // On a view that has not been laid out yet, getWidth and getHeight return 0.
            String thumbnailUrl = program.getThumbnailUrl(holder.photo.getWidth(), holder.photo.getHeight());

            if (thumbnailUrl == null) {
                // Loading the placeholder through Picasso replaces whatever image a recycled
                // holder was still showing.
                Picasso.get().load(R.drawable.most_recorded_placeholder).into(holder.photo);
            }
            else {
                ImageLoader.loadImage(context, thumbnailUrl, holder.photo, R.drawable.program_details_placeholder, null);
                holder.photo.setTag(thumbnailUrl);
            }
        }
        // Resolved from the program's channel id; if the channel list is not ready yet,
        // channelListListener causes a later rebind.
        String channelLogoUrl = AppUtility.getChannelLogoUrl(program.getChannelId(),context.getResources(),channelListListener);
        if(channelLogoUrl != null){
            Picasso.get().load(channelLogoUrl).into(holder.channelLogo);
        }

        String timeStr = AppUtility.getWhenText(context, program.getStartTime());
        holder.time.setText(timeStr);

        // recordButtonClickListener reads this tag when the button is tapped.
        holder.recordButton.setTag(program);

        // NOT_SET gives a salmon record button whose label and icon depend on whether the program
        // is a series; any other state gives an edit button, with the continuous icon only for
        // WILDCARD.
        TimerManager.RecordingState state = TimerManager.getInstance().determineProgramRecordingState(program.getProgramId());
        if (state == TimerManager.RecordingState.NOT_SET) {
            holder.recordButton.setBackgroundResource(R.color.salmon_600);
            int textId;
            if(program.getType() == RestProgram.Type.series){
                textId = R.string.record_button_series;
                holder.recordButton.setText(textId);
                holder.recordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_epg_continuous,0,0,0);
            }
            else{
                textId = R.string.record_button_movie;
                holder.recordButton.setText(textId);
                holder.recordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_epg_recording,0,0,0);
            }
            // In this branch the content description reuses the visible label's string.
            holder.recordButton.setContentDescription(context.getString(textId));
        } else {
            holder.recordButton.setBackgroundResource(R.drawable.nfp_edit_recording_button);
            holder.recordButton.setText(R.string.record_button_edit);
            holder.recordButton.setCompoundDrawablesWithIntrinsicBounds(state == TimerManager.RecordingState.WILDCARD?R.drawable.ic_epg_continuous:R.drawable.ic_epg_recording,0,0,0);
            int textId;
            if(state == TimerManager.RecordingState.WILDCARD){
                textId = R.string.record_button_edit_wildcard_content_desc;
            }
            else{
                textId = R.string.record_button_edit_content_desc;
            }
            holder.recordButton.setContentDescription(context.getString(textId));
        }
    }

    /**
     * Reads the program from the card's tag, which is set in onBindViewHolder, and skips the call
     * when either the tag or the callback is missing.
     */
    private View.OnClickListener detailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RestProgram program = (RestProgram) v.getTag();
            if (program != null && onDetailsClickedListener != null)
                onDetailsClickedListener.detailsClicked(program);
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_wizard_category_list_item, parent, false);

        ViewHolder holder = new ViewHolder(view);
        // Listeners are attached once per holder rather than on each bind; because they read the
        // tag at click time, they stay correct when holders are recycled.
        holder.itemView.setOnClickListener(detailsClickListener);
        holder.recordButton.setOnClickListener(recordButtonClickListener);
        return holder;
    }

    public void setOnDetailsClickedListener (ProgramCoverAdapter.OnDetailsClickedListener onDetailsClickedListener)
    {
        this.onDetailsClickedListener = onDetailsClickedListener;
    }

    public void setOnRecordClickedListener(OnRecordClickedListener onRecordClickedListener)
    {
        this.onRecordClickedListener = onRecordClickedListener;
    }

    /**
     * A null argument leaves the list empty; either way every row is refreshed.
     */
    public void setPrograms(List programs)
    {
        this.programs.clear();
        if (programs != null) {
            this.programs.addAll(programs);
        }

        notifyDataSetChanged();
    }

    public interface OnDetailsClickedListener
    {
        void detailsClicked(RestProgram program);
    }

    public interface OnRecordClickedListener
    {
        void recordClicked(RestProgram program);
    }
}
