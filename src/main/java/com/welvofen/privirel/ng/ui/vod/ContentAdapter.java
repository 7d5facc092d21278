/*
 * A RecyclerView adapter that pages content from a ContentProvider in blocks of 50 and shows one
 * loading cell at the end while a request is pending. loadMoreData asks for the next block,
 * starting at the current list size. contentReceived appends the result, removes the loading cell,
 * and marks the end when a block comes back short or empty. A generation counter, increased by
 * refreshData, makes replies to replaced requests be ignored. Tapping a cover or title opens that
 * item's details.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Content;

public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerScrollListener.DataLoader {
    private List<Content> contentList;
    private Context context;
    private LayoutInflater inflater;
    private int itemWidth;
    private CoverOrientation orientation;
    private MetaFactory.MetaProgramLibrary library;
    private ContentProvider contentProvider;



    /**
     * loading controls whether getItemCount adds the loading cell, so it changes only together
     * with a matching notify call.
     */
    private boolean loading = false;
    private boolean allContentLoaded = false;
    /**
     * Each provider callback keeps the generation it was issued under and is dropped if a refresh
     * has changed it since.
     */
    private int loadGeneration = 0;
    private int itemsToGetAtOnce = 50;

    private View.OnClickListener contentClickAction = new View.OnClickListener() {
        public void onClick(View v) {
            // The item comes from the tag set in onBindViewHolder; when there is no library, -1 is
            // passed as the category id.
            VodHelper.openContentDetails((Content) v.getTag(), library != null ? library.svodCategoryId : -1L, context);
        }
    };

    public ContentAdapter(Context context, MetaFactory.MetaProgramLibrary library, CoverOrientation orientation, ContentProvider contentProvider) {
        this.context = context;
        this.orientation = orientation;
        this.library = library;

        contentList = new ArrayList<Content>(itemsToGetAtOnce);
        if(library != null) {
            // Inflating through a ContextThemeWrapper applies the library's theme to both the item
            // layout and the loading-cell layout.
            inflater = (LayoutInflater)new ContextThemeWrapper(context, library.theme).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } else {
            inflater = LayoutInflater.from(context);
        }

        this.contentProvider = contentProvider;

        loadMoreData();
    }

    public void refreshData() {
        allContentLoaded = false;
        // The generation is increased before clearData resets loading, so an answer from the old
        // request cannot land in the new list.
        loadGeneration++;
        clearData();
        loadMoreData();
    }

    public void setContentProvider(ContentProvider contentProvider) {
        this.contentProvider = contentProvider;
        refreshData();
    }

    public void setContent(List<? extends Content> items) {
            // Only the list is replaced; the paging flags stay as they are, so a later
            // loadMoreData continues from the new list size.
            contentList = new ArrayList<Content>();
            contentList.addAll(items);
            notifyDataSetChanged();
    }

    private void clearData() {
            // The count is taken before clearing, so the removed range includes the loading cell
            // if there is one.
            int total = getItemCount();
            contentList.clear();
            loading = false;
            if (total > 0)
                notifyItemRangeRemoved(0, total);
    }

    public void setItemWidth(int width) {
        itemWidth = width;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int loadingElement = loading ? 1 : 0;
        int toReturn = contentList.size();
        if(toReturn < 0) {
            toReturn = 0;
        }
        return toReturn + loadingElement;
    }

    @Override
    public int getItemViewType(int position) {
        if(position >= contentList.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        if(viewType == 1) {
            itemView = inflater.inflate(R.layout.loading_progress_bar, parent, false);
            return new GenericViewHolder(itemView);
        } else {
            itemView = inflater.inflate(R.layout.vod_recycler_grid_item, parent, false);
            return new ViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != 1) {
            ViewHolder itemHolder = (ViewHolder)holder;
            Content item = contentList.get(position);
            itemHolder.title.setText(item.getTitle());

            int height = VodUtil.getHeightFromWidth(orientation, itemWidth);
            // Example: with a 300 px width and a height under 300, the cover is wider than tall
            // and CENTER_CROP fills it; otherwise FIT_CENTER shows the whole image.
            ScaleType type = itemWidth > height ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER;
            itemHolder.cover.setScaleType(type);
            itemHolder.cover.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, height));

            String url = item.getImageUrl(itemWidth, height);
            ImageLoader.loadImage(context, url, itemHolder.cover);

            // The tags pass the bound item to the shared contentClickAction listener.
            itemHolder.cover.setTag(item);
            itemHolder.title.setTag(item);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;

        public ViewHolder(View view) {
            super(view);

            cover = view.findViewById(R.id.vod_cover);
            title = view.findViewById(R.id.vod_title);

            cover.setOnClickListener(contentClickAction);
            title.setOnClickListener(contentClickAction);
        }
    }

    @Override
    public void loadMoreData() {
        // This check prevents overlapping requests and stops paging once the end has been reached.
        if(!allContentLoaded && !loading && contentProvider != null) {
            loading = true;
            int contentStartAt = contentList.size();
            final int generation = loadGeneration;
            contentProvider.getContent(contentStartAt, itemsToGetAtOnce, new ContentProvider.ContentListener() {
                @Override
                public void contentReceived(List<? extends Content> newContentList) {
                    if (generation == loadGeneration) {
                        ContentAdapter.this.contentReceived(newContentList);
                    }
                }
            });
            // This announces the loading cell that getItemCount now counts at the old list size.
            notifyItemInserted(contentStartAt);
        }
    }

    private void contentReceived(List<? extends Content> newContentList) {
        loading = false;
        int contentStartAt = contentList.size();
        if(!Utility.isEmpty(newContentList)) {
            contentList.addAll(newContentList);
            // A short block ends paging. For example, 20 items returned for 50 requested marks
            // everything as loaded, while exactly 50 allows another request.
            if(newContentList.size() < itemsToGetAtOnce) {
                allContentLoaded = true;
            }
        } else {
            allContentLoaded = true;
        }

        // The loading cell sat at the old list size, so it is removed before the new items are
        // inserted at that same position.
        notifyItemRemoved(contentStartAt);
        if(!Utility.isEmpty(newContentList)) {
            notifyItemRangeInserted(contentStartAt, newContentList.size());
        } else if(contentStartAt == 0) {
            notifyDataSetChanged();
        }
    }



    @Override
    public long getItemId(int position) {
        // These ids are just positions, so they change whenever items are inserted or the list is
        // refreshed.
        return position;
    }
}
