/*
 * Shows a horizontally paged carousel of hero banners as a section that always holds exactly one
 * row. On the first bind with an empty cache, the block list is fetched from the block definition
 * and cached in blocks. The cache, the definition and the pager's saved state all go into a nested
 * Bundle and are read back from it. The inner ViewHolder sizes the pager to a 21:9 band based on
 * screen width, links a page indicator to it, and passes blocks to HeroPagerAdapter.
 * HeroPagerAdapter inflates one page per block, loads its background with Picasso, and on tap
 * opens the block's link and logs an engagement event. pageLocation is static, so it is shared by
 * every instance.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContainer;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.SimpleViewPagerIndicator;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.HeroViewBlock;
import privirel.ng.mediamorph.data.HeroViewBlockCarousel;
import privirel.ng.mediamorph.data.ThemeDefinition;

public class HeroBlockCarousel extends SectionAdapter.Section {

    private HeroViewBlockCarousel blockDefinition;
    private ThemeDefinition theme;
    /**
     * Static: each call to the four-argument constructor overwrites it for all carousels, and the
     * analytics of every page read this shared value.
     */
    private static String pageLocation;

    public HeroBlockCarousel(final HeroViewBlockCarousel blockDefinition,
                             final Bundle savedInstanceState,
                             final ThemeDefinition theme,
                             final String pageLocation) {
        this.blockDefinition = blockDefinition;
        // Runs after the passed definition is stored, so a saved definition in the bundle replaces
        // it, and saved blocks refill the cache.
        this.restoreState(savedInstanceState);
        this.theme = theme;
        HeroBlockCarousel.pageLocation = pageLocation;
    }

    /**
     * Leaves the definition and theme null. onBindViewHolder skips loading until
     * setBlockDefinition supplies a definition.
     */
    public HeroBlockCarousel() {
    }

    public void setBlockDefinition(final HeroViewBlockCarousel blockDefinition) {
        this.blockDefinition = blockDefinition;
        // Emptying the cache makes the next bind fetch the blocks of the new definition.
        blocks.clear();
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Cached HeroViewBlock items. The list is an ArrayList so it can be stored in the Bundle with
     * putSerializable.
     */
    private final ArrayList blocks = new ArrayList();
    /**
     * Pager state waiting to be applied; onBindViewHolder applies it once and then clears it.
     */
    private Parcelable state;
    /**
     * Pager of the most recently created holder, used to restore and save the page position.
     */
    private ViewPager pager;


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Fetches only when nothing is cached. On success the cache is refilled and the holder
        // updated on the main thread; an error leaves the carousel as it was.
        if (blocks.size() == 0 && blockDefinition != null && blockDefinition.getBlocks() != null) {
            blockDefinition.getBlocks().observeOn(AndroidSchedulers.mainThread()).subscribe(
                    value -> {
                        blocks.clear();
                        blocks.addAll(value);
                        ((ViewHolder) holder).update(value);
                    },
                    error -> {
                        // Errors are ignored
                    }
            );
        } else {
            // With cached blocks the pager is filled straight away; otherwise it gets an empty
            // list.
            final int blockCount = blocks.size();
            ((ViewHolder) holder).update(blockCount > 0
                    ? blocks
                    : Collections.emptyList());
        }

        // Restored state is applied once and cleared, so later binds do not jump back to the saved
        // page.
        if (state != null) {
            pager.onRestoreInstanceState(state);
            state = null;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fpb_area, parent, false);
        final ViewHolder holder = new ViewHolder(view, theme);
        // Kept so saveState and the restore in onBindViewHolder can reach the pager.
        pager = holder.pager;
        return holder;
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // Unregisters the indicator observer so it is not registered twice when the holder is
        // bound again.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).recycle();
        }
    }

    public void restoreState(final Bundle stateBundle) {
        if (stateBundle != null) {
            // These keys must match the ones written in saveState.
            final Bundle bundle = stateBundle.getBundle("state_hero_carousel_bundle");
            if (bundle != null) {
                this.state = bundle.getParcelable("state_pager_layout");
                this.blockDefinition = (HeroViewBlockCarousel) bundle.getSerializable("state_block_definition");
                final ArrayList restoredBlocks = (ArrayList) bundle.getSerializable("stete_carousel_blocks");
                blocks.clear();
                blocks.addAll(restoredBlocks);
            }
        }
    }

    @Override
    public void saveState(final Bundle stateBundle) {
        final Bundle bundle = new Bundle();
        // If no holder was ever created, the pager state is left out and only the definition and
        // blocks are saved.
        if (pager != null) {
            bundle.putParcelable("state_pager_layout", pager.onSaveInstanceState());
        }
        bundle.putSerializable("state_block_definition", blockDefinition);
        bundle.putSerializable("stete_carousel_blocks", blocks);
        // Everything is nested under one key so the carousel's entries stay apart from the
        // caller's own keys.
        stateBundle.putBundle("state_hero_carousel_bundle", bundle);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        private final HeroPagerAdapter adapter;
        private final SimpleViewPagerIndicator indicator;
        private final ViewPager pager;
        /**
         * Refreshes the page indicator whenever the pager adapter's data changes.
         */
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                indicator.notifyDataSetChanged();
            }
        };
        /**
         * Stops the observer from being registered twice, and from being unregistered when it is
         * not registered.
         */
        private boolean registered = false;

        public ViewHolder(
                final View view,
                final ThemeDefinition theme
        ) {
            super(view);

            pager = view.findViewById(R.id.fpb_pager);

            final ViewGroup.LayoutParams params = pager.getLayoutParams();
            final WindowManager manager = (WindowManager) pager.getContext().getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(displayMetrics);

            final TypedValue heroWidth = new TypedValue();
            // The dimension is read as a raw float, the fraction of screen width the hero takes
            // up.
            view.getResources().getValue(R.dimen.hero_view_width_percentage, heroWidth, true);
            final float width = heroWidth.getFloat();

            // Example: a 1080 px screen with fraction 0.8 gives 864 px of width and a height of
            // 864 * 9 / 21 = 370 px after truncation.
            params.height = (int) ((displayMetrics.widthPixels * width) * 9 / 21);
            pager.setLayoutParams(params);

            indicator = view.findViewById(R.id.fpb_page_indicator);

            indicator.setViewPager(pager);

            // The computed width and height are the target size for Picasso's resize.
            adapter = new HeroPagerAdapter(
                    theme,
                    (int) (displayMetrics.widthPixels * width),
                    params.height,
                    view.getContext());
            pager.setAdapter(adapter);
        }

        public void recycle() {
            if (registered) {
                adapter.unregisterDataSetObserver(observer);
                registered = false;
            }
        }

        public void update(final List blocks) {

            if (!registered) {
                adapter.registerDataSetObserver(observer);
                registered = true;
            }

            // setBlocks calls notifyDataSetChanged, which reaches the observer registered just
            // above and refreshes the indicator.
            adapter.setBlocks(blocks);

        }
    }

    /**
     * Pager adapter for the hero blocks. Background images are loaded with Picasso.
     */
    private static class HeroPagerAdapter extends PagerAdapter {
        private final List blocks = new ArrayList();
        private final int height, width;
        private final ThemeEvaluator themeEvaluator;

        private final ThemeDefinition theme;


        public HeroPagerAdapter(final ThemeDefinition theme,
                                final int width,
                                final int height, Context context) {
            this.theme = theme;
            // No block-level theme is passed, so only the carousel theme drives the colors.
            themeEvaluator = new ThemeEvaluator(theme, null, context);
            this.width = width;
            this.height = height;
        }

        @Override
        public void destroyItem(final ViewGroup container,
                                final int position,
                                final Object object) {
            // Removes the page view that instantiateItem added and returned as the page key.
            if (container != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return blocks.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Context context = container.getContext();
            final View view = LayoutInflater.from(context)
                    .inflate(R.layout.hero_block, container, false);
            final ImageView heroImage = view.findViewById(R.id.heroImage);
            // The cache must contain HeroViewBlock items, or this cast fails.
            final HeroViewBlock block = (HeroViewBlock) blocks.get(position);

            Link backgroundImage;

            // The mobile background image is preferred, and the general one is used when it is
            // absent.
            if (block.getBackgroundImageMobile() != null) {
                backgroundImage = block.getBackgroundImageMobile();
            } else {
                backgroundImage = block.getBackgroundImage();
            }

            // The image is resized to the pager size and center-cropped; onlyScaleDown keeps
            // smaller images from being enlarged. The placeholder shows while the image loads.
            if (backgroundImage != null && backgroundImage.getHref() != null) {
                Picasso
                        .get()
                        .load(backgroundImage.getHref())
                        .placeholder(R.drawable.program_details_placeholder)
                        .resize(width, height)
                        .centerCrop()
                        .onlyScaleDown()
                        .into(heroImage);
            } else {
                // With no image link, the page shows the placeholder only.
                heroImage.setImageResource(R.drawable.program_details_placeholder);
            }

            final TextView title = view.findViewById(R.id.title);
            final TextView subTitle = view.findViewById(R.id.subtitle);
            title.setText(block.getTitle());
            subTitle.setText(block.getSubTitle());

            final Configuration config = context.getResources().getConfiguration();
            // The NEUTRAL_700 theme color is applied to the titles only in landscape; in portrait
            // the layout's own colors stay.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                themeEvaluator.apply(ThemeDefinition.Color.NEUTRAL_700, title, subTitle);
            }

            // The block is stored on the view so the click handler reads it from the tapped view.
            view.setTag(block);

            view.setOnClickListener(v -> {
                final HeroViewBlock hBlock = (HeroViewBlock) v.getTag();
                // The link opens only when it has an href, but the engagement event below is
                // logged on every tap.
                if (hBlock.getMainLink() != null && hBlock.getMainLink().getHref() != null) {
                    WatchableUtil.openGroupLink(hBlock.getMainLink(), context, theme);

                }
                PrivirelAnalytics.INSTANCE.getEngagement()
                        .logContentEngagementClick(pageLocation,
                                new PrivirelContainer("hero", hBlock.getTitle(), hBlock.getId()),
                                new PrivirelContent(hBlock.getType(), hBlock.getTitle(), hBlock.getId(),
                                        null, null, null, hBlock.getExperimentId()),
                                pageLocation);

            });

            // The page view is both added to the container and returned as the page key, which
            // isViewFromObject matches by identity.
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
            return view == object;
        }

        /**
         * Copies the given list into the adapter's own list, then notifies the pager and its
         * observers.
         */
        public void setBlocks(final List blocks) {
            this.blocks.clear();
            this.blocks.addAll(blocks);
            notifyDataSetChanged();
        }
    }
}
