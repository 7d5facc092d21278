/*
 * Section adapter that shows a list of watchables as one titled row of cover images, sized so the
 * covers fill the row's width at a common height. setData stores the items and measures each cover
 * from its image's original size. It then computes a scale factor for each cover and a total
 * scaled width, which binding turns into pixel widths for the parent's width before loading each
 * scaled cover with Picasso. The section has one item while data is present, and setData sends
 * insert, change or remove notices for it. Tapping a cover opens that watchable's details.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Watchable;

public class FrontpageRecommendationAdapter extends TitleArrowSectionAdapter {
    public enum VodListType {
        AITIO_POPULAR,
        AITIO_NEWEST,
        AITIO_RECOMMENDED,
        VUOKRAAMO_RECOMMENDED,
        HBO_POPULAR,
        HBO_NEWEST,
        HBO_RECOMMENDED,
        SFKIDS_FAVORITES,
        SFKIDS_RECOMMENDED,
        SFKIDS_CHARACTERS
    }


    /**
     * String resource id for the section title; zero or negative means no title.
     */
    private final int title;
    private List<Watchable> watchables = new ArrayList<>();

    private final VodListType type;

    /**
     * Each cover view carries its watchable as its view tag, which bindViewHolder sets.
     */
    private View.OnClickListener vodClickListener = (v) -> {
        final Watchable watchable = (Watchable) v.getTag();
        WatchableUtil.openWatchableDetails(watchable, null, v.getContext(), null);
    };
    
    /**
     * Sum of every cover's width after scaling to the tallest height, in original pixels; it is
     * the divisor that shares parentWidth out among the covers.
     */
    private int contentTotalWidth = 0;
    /**
     * Scaled height shared by all covers, cached until setData resets it to zero.
     */
    private int contentMaxImageHeight = 0;

    private static class CoverSizeInfo {
        final int width;
        final int height;
        /**
         * Factor that brings this cover up to the tallest cover's height; set in setData.
         */
        float scale;

        private CoverSizeInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public CoverSizeInfo(Image image) {
            this.width = image.getOrigWidthPx();
            this.height = image.getOrigHeightPx();
        }

        public static CoverSizeInfo create(int width, int height) {
            return new CoverSizeInfo(width, height);
        }

        public static CoverSizeInfo create(Image image) {
            return new CoverSizeInfo(image);
        }
    }

    /**
     * Keyed by watchable; entries without an image can share one CoverSizeInfo object with another
     * entry.
     */
    private final Map<Watchable, CoverSizeInfo> coverSizes = new HashMap<>();

    public FrontpageRecommendationAdapter(VodListType type, int itemMargin, int leftMargin, int rightMargin, int title) {
        super(itemMargin, leftMargin, rightMargin);
        this.type = type;
        this.title = title;
    }

    @Override
    protected int getCount() {
        return watchables.isEmpty() ? 0 : 1;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.vod_recommendation, parent, false);
        view.setContentDescription(getContentDescription(parent.getResources()));
        ViewHolder holder = new ViewHolder(view);
        createVodViews(holder);
        // The parent width is read when the holder is created and reused for every later bind of
        // this holder.
        holder.parentWidth = parent.getWidth();
        return holder;
    }
    
    /**
     * Rebuilds the row with one item view per watchable, clearing the holder's item list along
     * with the child views so the two stay aligned.
     */
    private void createVodViews(ViewHolder holder) {
        final Context context = holder.itemView.getContext();

        final ViewGroup parent = (ViewGroup) holder.itemView;
        final LayoutInflater inflater = LayoutInflater.from(context);
        parent.removeAllViews();
        holder.items.clear();
        for (int i = 0; i < watchables.size(); ++i) {
            final View view = inflater.inflate(R.layout.vod_recommendation_item, parent, false);
            view.setOnClickListener(vodClickListener);
            view.setContentDescription(getContentDescription(parent.getResources()));
            holder.add(view);
            parent.addView(view);
        }
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder wholder, int position) {
        final ViewHolder holder = (ViewHolder) wholder;
        // The holder may have been built for an earlier list of a different length, so the row is
        // rebuilt first.
        if (watchables.size() != holder.items.size()) {
            createVodViews(holder);
        }

        final List<ViewHolder.Item> items = holder.items;
        for (int i = 0; i < items.size(); ++i) {
            final Watchable watchable = watchables.get(i);
            final ViewHolder.Item item = items.get(i);

            Context context = item.image.getContext();

            setImageSize(item.image, i, holder.parentWidth);

            item.root.setTag(watchable);
            final int width = holder.parentWidth / 3;

            if (watchable.getDefaultCoverImage() != null) {
                final ViewGroup.LayoutParams lp = item.image.getLayoutParams();
                // Requests the cover scaled to the width and height just set on the view's layout
                // params.
                Picasso.get().load(watchable.getDefaultCoverImage().getScalerImage(lp.width, lp.height))
                        .into(item.image);
            } else {
                item.image.setImageDrawable(null);
            }
            item.title.setText(watchable.getName());
        }
    }

    /**
     * The width comes from this cover's share of the total; the height is the common content
     * height, computed once per data set.
     */
    private void setImageSize(ImageView image, int position, int parentWidth) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
        Watchable watchable = watchables.get(position);
        CoverSizeInfo coverInfo = coverSizes.get(watchable);

        Pair<Integer, Integer> scaledSize = getScaledImageSize(coverInfo, parentWidth);
        layoutParams.width = scaledSize.first;
        if (contentMaxImageHeight == 0) {
            contentMaxImageHeight = getContentMaxHeight(parentWidth);
        }
        layoutParams.height = contentMaxImageHeight;
        int verticalMargin = contentMaxImageHeight - layoutParams.height;
        if (verticalMargin > 0) {
            layoutParams.setMargins(0, verticalMargin / 2, 0, verticalMargin / 2);
        }
        image.setLayoutParams(layoutParams);
    }
    
    /**
     * Worked numbers: with parentWidth 900 and covers of 750x1000 and 500x500, maxHeight is 1000,
     * the scales are 1 and 2, and contentTotalWidth is 750 + 1000 = 1750. The first cover gets
     * ceil(900*750/1750) = 386 px wide and 386*1000/750 = 514 high. The second gets
     * ceil(900*1000/1750) = 515 wide and 515 high.
     */
    private Pair<Integer, Integer> getScaledImageSize(CoverSizeInfo info, int parentWidth) {
        int scaledWidth = calculateWidth(info, parentWidth);
        int scaledHeight = (int) ((float) scaledWidth * info.height / info.width);
        return Pair.create(scaledWidth, scaledHeight);
    }
    
    private int calculateWidth(CoverSizeInfo info, int parentWidth) {
        return (int) Math.ceil(parentWidth * (info.width * info.scale) / contentTotalWidth);
    }

    /**
     * Picks the cover with the largest original height and returns its scaled height; with no
     * covers the result is 0.
     */
    private int getContentMaxHeight(int parentWidth) {
        CoverSizeInfo maxInfo = null;
        for (CoverSizeInfo info: coverSizes.values()) {
            if (maxInfo == null || info.height > maxInfo.height) {
                maxInfo = info;
            }
        }
        return maxInfo != null ? getScaledImageSize(maxInfo, parentWidth).second : 0;
    }

    @Override
    protected String getSectionTitle(Resources res) {
        return title <= 0 ? "" : res.getString(title);
    }

    public VodListType getType() { return type; }

    /**
     * Replaces the list and recomputes all sizing state; contentMaxImageHeight is reset so the
     * next bind recalculates it.
     */
    public void setData(List<Watchable> newData) {
        boolean oldDataWasEmpty = watchables.isEmpty();
        watchables.clear();
        watchables.addAll(newData);

        contentMaxImageHeight = 0;
        coverSizes.clear();
        // The tallest original height becomes the common height every cover is scaled to.
        int maxHeight = 0;
        for (final Watchable watchable: newData) {
            CoverSizeInfo coverInfo;
            // A cover without an image borrows a size already in the map, or 750x1000 while the
            // map is still empty.
            if (watchable.getDefaultCoverImage() != null) {
                coverInfo = CoverSizeInfo.create(watchable.getDefaultCoverImage());
            } else if (coverSizes.isEmpty()) {
                coverInfo = CoverSizeInfo.create(750, 1000);
            } else {
                coverInfo = coverSizes.values().iterator().next();
            }
            coverSizes.put(watchable, coverInfo);
            maxHeight = Math.max(maxHeight, coverInfo.height);
        }

        contentTotalWidth = 0;
        // Values are visited once per map entry, so a shared size object adds its width once for
        // each watchable using it; a watchable listed twice keeps a single entry.
        for (CoverSizeInfo info: coverSizes.values()) {
            info.scale = (float) maxHeight / (float) info.height;
            contentTotalWidth += info.width * info.scale;
        }

        // The section has a single item: first data inserts it, new data over old changes it, and
        // empty data over old removes it; empty over empty sends nothing.
        if (!newData.isEmpty() && oldDataWasEmpty) {
            notifyItemRangeInserted(0, 1);
        } else if (!oldDataWasEmpty && !newData.isEmpty()) {
            notifyItemRangeChanged(0, 1);
        } else if (!oldDataWasEmpty) {
            notifyItemRangeRemoved(0, 1);
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private int parentWidth;

        private List<Item> items = new ArrayList<>();


        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void add(View root) {
            final ImageView image = root.findViewById(R.id.vod_cover);
            final TextView title = root.findViewById(R.id.vod_title);
            items.add(new Item(root, image, title));
        }

        private static class Item {
            private final View root;
            private final ImageView image;
            private final TextView title;

            private Item(View root, ImageView cover, TextView title) {
                this.root = root;
                this.image = cover;
                this.title = title;
            }
        }
    }

    /**
     * Gives the accessibility description, falling back to the list type's enum name when the
     * title is empty.
     */
    private String getContentDescription(Resources res){
        String sectionTitle = getSectionTitle(res);
        if (Utility.isEmpty(sectionTitle)) {
            if (type != null)
                sectionTitle = type.toString();
            else
                sectionTitle = "";
        }
        return sectionTitle;
    }

}
