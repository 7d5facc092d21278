/*
 * Shows the items of one PlayPager as a horizontal row of 16:9 cover cards, and a tap on a card
 * opens the details screen for that item. The adapter reports no items until it has both a
 * positive height and a pager. It redraws whenever the pager publishes its list, and it asks the
 * pager for more items as binding nears the end. setPager ends any earlier subscription before it
 * subscribes again, and stop() ends the current one.
 */
package com.welvofen.privirel.ng.ui.play;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.metadata.Photo;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;

class PlayItemAdapter extends RecyclerView.Adapter<PlayItemAdapter.ItemViewHolder> {
    /**
     * Row height in pixels. The cover width is derived as height / 9 * 16, so a height of 180
     * gives a width of 320.
     */
    private int height;
    private PlayPager pager;
    /**
     * Subscription to the current pager's item stream. It is disposed by stop().
     */
    private Disposable disposable;

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemViewHolder holder = new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false));
        // The listener reads the item from the view's tag, which onBindViewHolder sets. Because of
        // that, one listener per holder serves every item later bound to it.
        holder.itemView.setOnClickListener(v -> {
            PlayItem item = (PlayItem) v.getTag();
            Context context = v.getContext();
            Intent intent = new Intent(context, PlayDetailsActivity.class);
            intent.putExtra("item", item);
            context.startActivity(intent);
        });
        ViewGroup.LayoutParams lp = holder.cover.getLayoutParams();
        lp.height = height;
        // Float math keeps the ratio exact before truncation. For example, a height of 90 gives 90
        // / 9.0 * 16.0 = 160.
        lp.width = (int) (height / 9.0F * 16.0F);
        holder.itemView.setClipToOutline(true);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Prefetch trigger. With 50 items, binding any position above 40 calls loadMore. The pager
        // ignores the call while a page is loading or once it holds all data.
        if (position > getItemCount() - 10)
            pager.loadMore();

        PlayItem item = pager.getItems().get(position);
        holder.itemView.setTag(item);

        holder.title.setText(item.getTitle());

        // Only series programs get the episode line. It shows the PlayUtils title when that title
        // is non-empty and differs from the item title. Otherwise it shows the description, and
        // the line is hidden when neither one applies.
        if (item instanceof PlayProgram &&
                item.getType() == RestProgram.Type.series) {
            holder.episode.setVisibility(View.VISIBLE);
            String title = PlayUtils.getTitle(item, holder.episode.getResources());
            String description = item.getDescription();

            boolean isTitle = TextUtils.isEmpty(title) || title.equals(item.getTitle());
            if (!isTitle || !TextUtils.isEmpty(description))
                holder.episode.setText(isTitle ? description : title);
            else
                holder.episode.setVisibility(View.GONE);
        } else {
            holder.episode.setVisibility(View.GONE);
        }

        // Holders are recycled, so any pending logo request and the previous logo are cleared
        // first. Without this, a late response for an earlier item could land on this row.
        Picasso.get().cancelRequest(holder.channelLogo);
        holder.channelLogo.setImageDrawable(null);
        if (item instanceof PlayProgram) {
            Program program = (PlayProgram) item;
            if (program.getChannel() != null) {
                Channel channel = PrivirelApplication.getInstance().getChannelManager()
                        .getChannelData(program.getChannelId(), null);
                String uri = AppUtility.getChannelLogoUrl(channel, holder.channelLogo.getResources());
                Picasso.get().load(uri).into(holder.channelLogo);
            }
        }

        // Without a cover image the placeholder is shown. Otherwise only the first photo is
        // loaded, and only when the list has entries, resized to the card's 16:9 size.
        if (item.getCoverImage() == null) {
            holder.cover.setImageResource(R.drawable.play_item_placeholder);
        } else {
            List<Photo> photos = item.getCoverImage().getPhotos();
            if (!Utility.isEmpty(photos)) {
                Picasso
                        .get()
                        .load(photos.get(0).getUrl())
                        .resize((int) (height / 9.0F * 16.0F), height)
                        .placeholder(R.drawable.play_item_placeholder)
                        .into(holder.cover);
            }
        }
    }

    public void setHeight(int height) {
        this.height = height;
        // Height decides both the item count (zero while height is not positive) and the card
        // size, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returning zero until both are set keeps covers from being sized with height 0. It also
        // keeps onBindViewHolder from reading a null pager.
        if (height <= 0 || pager == null)
            return 0;
        return pager.getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so onCreateViewHolder can inflate viewType
        // directly.
        return R.layout.play_series_cover;
    }

    public void setPager(PlayPager pager) {
        // Disposing first stops the previous pager from triggering redraws of this adapter.
        stop();
        this.pager = pager;
        // The pager's subject replays its current list on subscribe, so this fires at once and
        // then again on each page. The emitted list itself is ignored, because binding reads
        // pager.getItems().
        disposable = pager.itemsObservable().subscribe(items -> notifyDataSetChanged());
        notifyDataSetChanged();
    }

    public void stop() {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView cover;
        private final TextView title;
        private final TextView episode;
        private final ImageView channelLogo;

        ItemViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            episode = itemView.findViewById(R.id.episode_description);
            channelLogo = itemView.findViewById(R.id.channel_logo);
        }
    }
}
