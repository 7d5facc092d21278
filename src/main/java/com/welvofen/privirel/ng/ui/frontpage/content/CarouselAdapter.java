package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.squareup.picasso.Picasso;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.ThemeDefinition;

abstract class CarouselAdapter<T> extends RecyclerView.Adapter<CarouselAdapter.CarouselItemViewHolder>
        implements ChannelManager.ChannelListListener {

    /**
     * Data.
     */
    private final List<T> data;

    /**
     * Fixed size.
     */
    private final int width;

    /**
     * Fixed size.
     */
    private final int height;

    /**
     * Click listeners for the item and for its image area.
     */
    private final View.OnClickListener onItemClickedListener;
    private final View.OnClickListener onPlayClickedListener;

    /**
     * Maximum item count.
     */
    private final int countMax;

    /**
     * The theme.
     */
    private final ThemeEvaluator theme;

    /**
     * Construct a new instance of this class.
     *
     * @param data                   The data.
     * @param width                  The fixed item width.
     * @param countMax               Maximum amount of items to show.
     * @param onItemClickedListener  The click listener to use.
     * @param onPlayClickedListener  The image area click listener to use.
     * @param theme                  the theme to use.
     */
    CarouselAdapter(final List data, final int width, int countMax, final View.OnClickListener onItemClickedListener, final View.OnClickListener onPlayClickedListener,
                    final ThemeEvaluator theme) {
        this.width = width;
        // Height follows a 16:9 ratio of the width, truncated to int; for example a width of 320
        // gives 180.
        this.height = (int) (width * 9f / 16f);
        this.data = data;
        this.onItemClickedListener = onItemClickedListener;
        this.onPlayClickedListener = onPlayClickedListener;
        this.countMax = countMax;
        this.theme = theme;
    }

    @Override
    public CarouselItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The click listeners are attached once here rather than per bind; the bound item is
        // identified by the tag that is set on both views in onBindViewHolder.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stripe_item, parent, false);
        final CarouselItemViewHolder holder = new CarouselItemViewHolder(view);
        view.setOnClickListener(onItemClickedListener);
        holder.imageArea.setOnClickListener(onPlayClickedListener);
        // The image size is fixed at creation, so every item in the carousel has the same width
        // and height no matter what thumbnail it loads.
        final ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        return holder;
    }

    @Override
    public void onBindViewHolder(final CarouselItemViewHolder holder, final int position) {
        final T item = data.get(position);
        // The same tag is set on the card and on the image area so that both listeners can find
        // the item whichever view was clicked.
        final Object tag = getTag(item);
        holder.itemView.setTag(tag);
        holder.imageArea.setTag(tag);

        holder.title.setText(getName(item));
        holder.image.setContentDescription(getChannelName(item) + ". " + getName(item));
        // Details are always hidden here; a recycled holder never keeps them visible.
        holder.details.setVisibility(View.GONE);

        final Context context = holder.title.getContext();
        theme.apply(ThemeDefinition.Color.NEUTRAL_700, holder.title, holder.details);
        if (theme.hasColor(ThemeDefinition.Color.NEUTRAL_200)) {
            holder.itemView.setCardBackgroundColor(theme.getColor(ThemeDefinition.Color.NEUTRAL_200));
        } else {
            // Without a theme color the card background is set to 0, which is fully transparent,
            // so a recycled card does not keep a previous color.
            holder.itemView.setCardBackgroundColor(0);
        }

        // This adapter is passed as the listener, so if the channel list is not ready yet,
        // onChannelListAvailable later rebinds every row to pick up the logo.
        String channelLogoUrl = AppUtility.getChannelLogoUrl(getChannelId(item), context.getResources(), this);
        Drawable svodLogo = getSvodLogoRes(item, context);
        // The channel logo takes precedence over the SVOD logo; the icon is hidden only when
        // neither is available.
        if (showChannelLogo(item) && channelLogoUrl != null) {
            holder.channelIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(context, channelLogoUrl, holder.channelIcon);
        } else if (svodLogo != null) {
            holder.channelIcon.setVisibility(View.VISIBLE);
            holder.channelIcon.setImageDrawable(svodLogo);
        } else {
            holder.channelIcon.setVisibility(View.GONE);
        }

        holder.image.setBackgroundResource(getPlaceholderBackgroundResource());
        // The placeholder request is started first, so the image shows something while the
        // thumbnail loads; with a null placeholder URL only the placeholder drawable is shown.
        Picasso.get()
                .load(getPlaceholderUrl(item))
                .placeholder(R.drawable.ev_content_placeholder)
                .into(holder.image);

        Utility.Log.d("CarouselAdapter", "getThumbnailUrl " + item + " " + width + "x" + height);
        final String url = getThumbnailUrl(item, width, height);
        if (url != null) {
            holder.image.setVisibility(View.VISIBLE);
            setScaleType(holder);
            // This second load into the same ImageView replaces the placeholder request started
            // above.
            Picasso.get().load(url).into(holder.image);
        } else {
            // Without a thumbnail the placeholder stays centered and unscaled, and setScaleType is
            // skipped.
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
        }

        final int progressMax = getProgressMax(item);
        // A maximum of zero or less hides the bar, so subclasses can return 0 for items that have
        // no progress.
        if (progressMax > 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setMax(progressMax);
            holder.progressBar.setProgress(getProgress(item));
            holder.progressBar.setIndicatorColor(ContextCompat.getColor(context, getProgressBarColor(item)));
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        final int playIndicator = getPlayIndicatorImage(item);
        if (playIndicator != 0) {
            holder.playIcon.setImageResource(playIndicator);
        }
    }

    @Override
    public int getItemCount() {
        // The list may hold more items than are shown; only the first countMax are displayed.
        return Math.min(data.size(), countMax);
    }

    @Override
    public void onChannelListAvailable() {
        // This covers the whole data list, even when getItemCount is capped lower by countMax.
        this.notifyItemRangeChanged(0, this.data.size());
    }

    @Override
    public void onChannelListError() {
        // nop.
    }

    /**
     * @param item the item to inspect
     * @return The placeholder image URL or null
     */
    @Nullable
    protected String getPlaceholderUrl(Object item) {
        return null;
    }

    /**
     * @return The default placeholder background resource ID
     */
    protected int getPlaceholderBackgroundResource() {
        return 0;
    }

    /**
     * @param item the item to inspect
     * @return true to show the channel logo on the item
     */
    protected boolean showChannelLogo(Object item) {
        return true;
    }

    /**
     * @param item the item to inspect
     * @return The channel ID
     */
    protected abstract int getChannelId(T item);

    /**
     * @param item the item to inspect
     * @return The channel name
     */
    protected abstract String getChannelName(T item);

    /**
     * @param item the item to inspect
     * @param width fixed width of the image
     * @param height fixed height of the image
     * @return The thumbnail URL
     */
    protected abstract String getThumbnailUrl(T item, int width, int height);

    /**
     * @param item the item to inspect
     * @return The item name
     */
    protected abstract CharSequence getName(T item);

    /**
     * @param item the item to inspect
     * @return A tag to use
     */
    protected abstract Object getTag(T item);

    /**
     * @param item the item to inspect
     * @return Maximum progress (zero to hide)
     */
    protected abstract int getProgressMax(T item);

    /**
     * @param item the item to inspect
     * @return current progress
     */
    protected abstract int getProgress(T item);

    /**
     * @param item the item to inspect
     * @return the progress bar color
     */
    protected abstract int getProgressBarColor(T item);

    /**
     * @param item the item to inspect
     * @return the play indicator drawable, or 0 to keep the layout's own
     */
    protected int getPlayIndicatorImage(T item) {
        return 0;
    }

    /**
     * Set the scale type to use when loading the thumbnail image.
     */
    protected void setScaleType(CarouselAdapter.CarouselItemViewHolder holder) {
        // Subclasses may override this to change how thumbnails are fitted; it only runs when a
        // thumbnail URL exists.
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * @param item    the item to inspect
     * @param context the context
     * @return The SVOD logo drawable or null
     */
    @Nullable
    protected abstract Drawable getSvodLogoRes(T item, Context context);

    /**
     * Carousel item VH.
     */
    static class CarouselItemViewHolder extends RecyclerView.ViewHolder {
        protected final ImageView image;
        private final ImageView channelIcon;
        private final TextView title;
        private final TextView details;
        private final ImageView playIcon;
        private final LinearProgressIndicator progressBar;
        private final View imageArea;
        private final CardView itemView;

        CarouselItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            channelIcon = view.findViewById(R.id.channel_icon);
            title = view.findViewById(R.id.title);
            details = view.findViewById(R.id.additional_details);
            playIcon = view.findViewById(R.id.play_button);
            progressBar = view.findViewById(R.id.progress_bar);
            imageArea = view.findViewById(R.id.image_area);
            // The root view of stripe_item must be a CardView, or this cast fails.
            itemView = (CardView) view;
        }
    }
}
