/*
 * Renders one hero block as a single row of a SectionAdapter. getItemCount is fixed at one,
 * onCreateViewHolder inflates the hero layout, and onBindViewHolder sizes the image from the
 * screen width, loads the picture with Picasso, fills the two texts and attaches the click
 * handler. All data comes from the HeroViewBlock given at construction.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.squareup.picasso.Picasso;

import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.HeroViewBlock;

/**
 * A single hero banner: background image, title and subtitle, opening the block's main link on
 * click. The banner keeps the 21:9 shape of the hero carousel pages.
 */
public class HeroBlock extends SectionAdapter.Section {

    private final HeroViewBlock block;

    public HeroBlock(final HeroViewBlock block) {
        this.block = block;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hero_block, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final int width = viewHolder.itemView.getResources().getDisplayMetrics().widthPixels;
        // Height follows the full display width, not the parent's: a 1080 px wide display gives
        // 1080 * 9 / 21 = 462 px, integer division dropping the fraction.
        final int height = width * 9 / 21;
        viewHolder.image.getLayoutParams().height = height;

        // The mobile image is preferred, with the generic image as fallback.
        final Link backgroundImage = block.getBackgroundImageMobile() != null
                ? block.getBackgroundImageMobile()
                : block.getBackgroundImage();

        if (backgroundImage != null && backgroundImage.getHref() != null) {
            // resize plus centerCrop fills the exact banner box and crops the overflow,
            // onlyScaleDown keeps images smaller than the box from being enlarged, and the
            // placeholder shows while loading.
            Picasso.get()
                    .load(backgroundImage.getHref())
                    .placeholder(R.drawable.program_details_placeholder)
                    .resize(width, height)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(viewHolder.image);
        } else {
            // Without a usable URL the placeholder is set directly, so the image view still shows
            // something of the banner's size.
            viewHolder.image.setImageResource(R.drawable.program_details_placeholder);
        }

        viewHolder.title.setText(block.getTitle());
        viewHolder.subTitle.setText(block.getSubTitle());

        viewHolder.itemView.setOnClickListener(v -> {
            // Checked at click time, so a block without a main link still gets a click listener
            // but a click does nothing.
            if (block.getMainLink() != null && block.getMainLink().getHref() != null) {
                WatchableUtil.openGroupLink(block.getMainLink(), v.getContext(), null);
            }
        });
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView title;
        private final TextView subTitle;

        ViewHolder(final View view) {
            super(view);
            image = view.findViewById(R.id.heroImage);
            title = view.findViewById(R.id.title);
            subTitle = view.findViewById(R.id.subtitle);
        }
    }
}
