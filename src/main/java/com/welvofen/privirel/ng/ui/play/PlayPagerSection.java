/*
 * A section of a larger list that shows a genre's title row followed by one horizontal row of that
 * genre's items. A tap on the title opens the grid screen for the pager's id. The row height is
 * derived from the parent width and passed to the inner PlayItemAdapter, which feeds the row from
 * the pager. stop() releases the adapter's subscription to the pager.
 */
package com.welvofen.privirel.ng.ui.play;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.SectionAdapter;

import privirel.ng.data.play.PlayGenre;

public class PlayPagerSection extends SectionAdapter.Section {
    private final PlayPager pager;
    private final PlayGenre genre;
    /**
     * One adapter per section. It is attached to every row holder this section creates.
     */
    private PlayItemAdapter adapter;

    PlayPagerSection(PlayPager pager) {
        adapter = new PlayItemAdapter();
        adapter.setPager(pager);
        this.genre = pager.getGenre();
        this.pager = pager;
    }

    @Override
    public int getItemCount() {
        // Both rows stay hidden while the pager is empty. Otherwise position 0 is the title and
        // position 1 is the row.
        return pager.getItems().isEmpty() ? 0 : 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        int titleResId = PlayUtils.selectTitle(genre);
        String title = context.getString(titleResId, genre.getName());
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.play_category_title, parent, false);
            TextView categoryTitle = view.findViewById(R.id.category_title);
            categoryTitle.setText(title);
            categoryTitle.setOnClickListener(v -> {
                Context c = v.getContext();
                Intent intent = new Intent(c, PlayGridActivity.class);
                intent.putExtra("category", pager.getId());
                // The "all" genre passes the formatted section title, and any other genre passes
                // its plain name.
                intent.putExtra("title", genre.getType().equals("all") ? title : genre.getName());
                c.startActivity(intent);
            });

            return new RecyclerView.ViewHolder(view) {
            };
        }
        View view = inflater.inflate(R.layout.recycler_pager, parent, false);
        view.setContentDescription(title);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Height of a card one quarter of the parent width at 16:9, but never below the layout's
        // own height. For example, a width of 1080 gives 1080 / 4 * 9 / 16 = 151.875, truncated to
        // 151. The division by 4 is integer division and happens first.
        int height = Math.max((int) ((double) (parent.getWidth() / 4 * 9) / 16d), lp.height);
        lp.height = height;
        // The adapter reports no items while its height is 0, so this call is what makes the row
        // fill.
        adapter.setHeight(height);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.recyclerPager.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        viewHolder.recyclerPager.setAdapter(adapter);
        Resources res = context.getResources();
        int margin = res.getDimensionPixelSize(R.dimen.play_margin);
        // Every card gets the margin on its right, and the first card also gets it on its left.
        // Cards are then one margin apart and inset at both ends.
        viewHolder.recyclerPager.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.left = margin;
                outRect.right = margin;
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void stop() {
        adapter.stop();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerPager;

        ViewHolder(View view) {
            super(view);
            recyclerPager = view.findViewById(R.id.recycler);
        }
    }
}
