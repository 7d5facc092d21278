/*
 * Shows a curated page as a vertical list of rows built from the Curated entries handed to
 * setContent. Unsupported entries are dropped first. Each remaining entry becomes either a titled
 * horizontal stripe of content cards or a vertical list of category text links. When exactly one
 * "default" entry remains, its items are shown one per row as large banners instead. Until content
 * is set, a single loading row is shown; link taps go to the listener as Target objects, while
 * banner taps open content details directly.
 */
package com.welvofen.privirel.ng.ui.vod.katsomo;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.vod.ContentAdapter;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ng.ui.vod.VodHelper;
import com.welvofen.privirel.ng.ui.vod.VodUtil;

import java.util.Iterator;
import java.util.List;

import privirel.ng.data.Content;
import privirel.ng.katsomo.data.Curated;
import privirel.ng.katsomo.data.Item;
import privirel.ng.katsomo.data.Target;

public class KatsomoCuratedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until setContent is called, and null is what selects the loading row.
     */
    private List<Curated> content;
    private Context context;
    private LayoutInflater inflater;
    /**
     * May be null; then the default theme is used and content details get category id -1.
     */
    private MetaFactory.MetaProgramLibrary library;
    private KatsomoCuratedAdapterListener listener;
    /**
     * Pixel width passed to each stripe's ContentAdapter and used to size banner images; it stays
     * 0 until setItemWidth is called, so it should be set before rows are bound.
     */
    private int itemWidth;
    private View.OnClickListener linkClickAction = new View.OnClickListener() {
        @Override public void onClick(View view) {
            // The Target was attached as the view's tag at bind time, by both stripe title areas
            // and category links.
            Target target = (Target) view.getTag();
            listener.onTargetClicked(target);
        }
    };

    private View.OnClickListener contentClickAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Content content = (Content) view.getTag();
            // Banner title and image are tagged with their Item, read here as Content; without a
            // library the category id falls back to -1.
            VodHelper.openContentDetails(content, (library != null ? library.svodCategoryId : -1L), context);
        }
    };

    public KatsomoCuratedAdapter(Context context, MetaFactory.MetaProgramLibrary library, KatsomoCuratedAdapterListener listener) {
        this.context = context;
        this.library = library;
        this.listener = listener;
        // With a library, the inflater is wrapped in the library's theme so every row this adapter
        // inflates picks up that theme.
        if (library != null) {
            this.inflater = (LayoutInflater)(new ContextThemeWrapper(context, library.theme)).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        } else {
            this.inflater = LayoutInflater.from(context);
        }
    }

    public void setItemWidth(int width) {
        this.itemWidth = width;
    }

    public void setContent(List<Curated> content) {
        // The stored list is the same object that is filtered next, so entries are removed from it
        // in place.
        this.content = content;
        removeUnsupportedItems(content);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (this.content != null) {
            // In single-list mode the rows are the items of the only entry, e.g. one "default"
            // entry with 12 items gives 12 rows; otherwise there is one row per entry.
            List<?> list = (isSingleListType() ? this.content.get(0).getItems() : content);
            return list.size();
        } else {
            // One row for the loading spinner while no content has been set.
            return 1;
        }
    }

    /**
     * View type codes: 0 loading, 1 content stripe, 2 category links, 3 banner item.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.content == null) {
            return 0;
        }
        if (isSingleListType()) {
            return 3;
        } else {
            if ("category-links".equals(this.content.get(position).getComponent())) {
                return 2;
            }
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.loading_progress_bar, parent, false);
            return new GenericViewHolder(view);
        } else if (viewType == 2) {
            // Category link rows are built in code as an empty vertical LinearLayout; the links
            // themselves are added on each bind.
            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            return new GenericViewHolder(layout);
        } else if (viewType == 3) {
            View view = inflater.inflate(R.layout.vod_banner_list_item, parent, false);
            return new SingleListCuratedItemViewHolder(view);
        } else {
            // Any other type, in practice 1, gets a stripe block.
            View view = inflater.inflate(R.layout.stripe_block, parent, false);
            return new CuratedItemViewHolder(view, context);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            // The loading row has nothing to bind.
            return;
        }
        viewType = getItemViewType(position);
        if (viewType == 1) {
            Curated item = content.get(position);
            CuratedItemViewHolder curatedHolder = (CuratedItemViewHolder) holder;
            // A fresh ContentAdapter is built on every bind, so a recycled stripe never keeps the
            // previous entry's items.
            ContentAdapter adapter = new ContentAdapter(context, library, CoverOrientation.Landscape, null);
            adapter.setItemWidth(itemWidth);
            adapter.setContent(item.getItems());
            curatedHolder.contentItemList.setAdapter(adapter);
            curatedHolder.title.setText(item.getTitle());
            Target target = item.getTarget();
            if (target != null) {
                // The stripe title is copied into the target so the listener receives a target
                // with its title set.
                target.setTitle(item.getTitle());
                curatedHolder.contentTitleLayout.setTag(target);
                curatedHolder.contentTitleLayout.setOnClickListener(linkClickAction);
                curatedHolder.contentLinkIndicator.setVisibility(View.VISIBLE);
            } else {
                // Tag, click listener and arrow are all reset because a recycled holder may have
                // been bound earlier to an entry that had a target.
                curatedHolder.contentTitleLayout.setTag(null);
                curatedHolder.contentTitleLayout.setOnClickListener(null);
                curatedHolder.contentLinkIndicator.setVisibility(View.GONE);
            }
        } else if (viewType == 2) {
            Curated item = content.get(position);
            GenericViewHolder genericHolder = (GenericViewHolder)holder;
            LinearLayout itemsListLayout = (LinearLayout) genericHolder.view;
            // A recycled layout still holds the previous entry's links, so it is cleared before
            // new ones are added.
            itemsListLayout.removeAllViews();
            for(Target target : item.getTargets()) {
                View targetView = inflater.inflate(R.layout.katsomo_category_text_link, itemsListLayout, false);
                ((TextView)targetView.findViewById(R.id.category_link_text)).setText(target.getTitle());
                itemsListLayout.addView(targetView);
                targetView.setTag(target);
                targetView.setOnClickListener(linkClickAction);
            }
        } else if (viewType == 3) {
            // Position indexes the items of the single remaining entry, which are cast to Item.
            Item item = (Item) content.get(0).getItems().get(position);
            SingleListCuratedItemViewHolder curatedHolder = (SingleListCuratedItemViewHolder) holder;
            curatedHolder.title.setText(item.getTitle());
            curatedHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            // The image box gets itemWidth and a height derived from it in landscape proportions,
            // and the same size is requested in the image URL.
            int height = VodUtil.getHeightFromWidth(CoverOrientation.Landscape, itemWidth);
            curatedHolder.image.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, height));
            String imageUrl = item.getImageUrl(itemWidth, height);
            ImageLoader.loadImage(context, imageUrl, curatedHolder.image);
            curatedHolder.title.setOnClickListener(contentClickAction);
            curatedHolder.image.setOnClickListener(contentClickAction);
            curatedHolder.title.setTag(item);
            curatedHolder.image.setTag(item);
        }
    }

    /**
     * True only when exactly one entry is left and its component is "default"; then the page is a
     * banner list rather than stripes. A null or empty list is never single-list.
     */
    public boolean isSingleListType() {
        return content != null && content.size() == 1
                && content.get(0).getComponent().equals("default");
    }

    /**
     * Keeps only "default" and "category-links" entries. A "category-links" entry is dropped whole
     * if any one of its targets has a path not starting with "/category/", e.g. targets
     * "/category/a" and "/series/b" remove the entry. The iterator's remove lets the list shrink
     * while it is walked.
     */
    private void removeUnsupportedItems(List<Curated> items) {
        if (items == null) {
            return;
        }
        Iterator<Curated> iter = items.iterator();
        while(iter.hasNext()) {
            Curated item = iter.next();
            String component = item.getComponent();
            if (!component.equals("default") && !component.equals("category-links")) {
                iter.remove();
            } else if (component.equals("category-links")) {
                for(Target target : item.getTargets()) {
                    if (!target.getPath().startsWith("/category/")) {
                        iter.remove();
                        // The entry is already removed, and a second remove on the same iterator
                        // step would throw IllegalStateException, so the target loop must stop
                        // here.
                        break;
                    }
                }
            }
        }
    }

    private static class SingleListCuratedItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView image;
        public SingleListCuratedItemViewHolder(View view) {
            super(view);
            title = (TextView) itemView.findViewById(R.id.vod_banner_name);
            image = (ImageView) itemView.findViewById(R.id.vod_banner_image);
        }
    }

    private static class CuratedItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View contentTitleLayout;
        final ImageView contentLinkIndicator;
        final RecyclerView contentItemList;
        public CuratedItemViewHolder(View view, Context context) {
            super(view);
            // The root of the stripe block serves as the title area that gets the target tag and
            // click listener.
            contentTitleLayout = view;
            title = (TextView) view.findViewById(R.id.stripe_title);
            contentLinkIndicator = (ImageView) view.findViewById(R.id.stripe_open);
            contentItemList = (RecyclerView) view.findViewById(R.id.recycler);
            // horizontal
            contentItemList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            title.setVisibility(View.VISIBLE);
            contentLinkIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the Target from a tapped stripe title or category link.
     */
    public static interface KatsomoCuratedAdapterListener {
        public void onTargetClicked(Target target);
    }
}
