/*
 * Shows the play-type search results for the activity's current query as a paged grid of 16:9
 * cover cards. onViewCreated picks one to three columns from the screen width, adds margin and
 * cast-offset decorations, and sets the cover height once the grid's width is known on the first
 * pre-draw. The adapter requests pages of 50 as the search result ids. It resolves them to
 * programs with bookmarks and appends them. The adapter is also the RecyclerScrollListener's data
 * loader. onResume reapplies the query, onStop cancels any pending request, and the cast
 * decoration is registered on the EventBus only between start and stop.
 */
package com.welvofen.privirel.ng.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.CastOffsetItemDecoration;
import com.welvofen.privirel.ng.ui.play.PlayDetailsActivity;
import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.ng.ui.play.PlayUtils;
import com.welvofen.privirel.ng.ui.vod.RecyclerScrollListener;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility;
import privirel.ng.data.RestProgram;
import privirel.ng.data.SearchResult;
import privirel.ng.data.metadata.Photo;
import privirel.ng.data.play.PlayProgram;

public class PlaySearchFragment extends Fragment implements SearchFragment.SearchQueryListener {
    private PlaySearchAdapter adapter;

    private RecyclerView grid;
    /**
     * Registered in onStart and unregistered in onStop, so it gets events only while the fragment
     * is started.
     */
    private CastOffsetItemDecoration castOffsetItemDecoration = new CastOffsetItemDecoration();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.play_search, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // setQuery ignores an unchanged query unless the list is empty, so resuming keeps results
        // already loaded.
        searchQueryChanged(((SearchActivity) requireActivity()).getSearchQuery());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(castOffsetItemDecoration);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending page request. The adapter exists here because onViewCreated runs
        // before the fragment is started.
        adapter.stop();
        EventBus.getDefault().unregister(castOffsetItemDecoration);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        grid = view.findViewById(R.id.list);

        final float minItemWidth = getResources().getDimension(R.dimen.play_grid_item_min_width);
        final int widthPx = getResources().getDisplayMetrics().widthPixels;
        // The count is clamped to the range 1 to 3. For example, 1080 px over a 400 px minimum
        // gives 2.7, which becomes 2 columns. A 300 px screen gives 0, which is raised to 1.
        final int spans = Math.min(Math.max(1, (int) (widthPx / minItemWidth)), 3);

        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), spans);
        grid.setLayoutManager(layoutManager);

        adapter = new PlaySearchAdapter();

        grid.setAdapter(adapter);

        final int margin = getResources().getDimensionPixelSize(R.dimen.play_margin);
        grid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // The value is the adapter position, and the column is that position modulo spans.
                // Outer edges get a full margin and inner edges get half, so two neighbouring
                // cards are a full margin apart. With 3 spans, position 5 is the last column and
                // gets a full right margin and a half left margin. Only the first row gets a top
                // margin.
                int column = parent.getChildAdapterPosition(view);

                outRect.left = outRect.right = margin / 2;
                outRect.bottom = margin;
                if (spans == 1) {
                    outRect.left = outRect.right = margin;
                } else if (column % spans == spans - 1) {
                    outRect.right = margin;
                } else if (column % spans == 0) {
                    outRect.left = margin;
                }

                if (column < spans) {
                    outRect.top = margin;
                }

            }
        });

        grid.addItemDecoration(castOffsetItemDecoration);

        grid.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it runs only once, after layout has given the
                // grid a width. For example, width 1080, margin 16 and 2 spans give (1080 - 48) /
                // 2 = 516, then 516 / 16 * 9 = 290.25, which becomes a height of 290.
                grid.getViewTreeObserver().removeOnPreDrawListener(this);
                // 16:9 cover height derived from the width of one column
                adapter.setHeight((int) ((((grid.getWidth() - margin * (spans + 1)) / spans) / 16f) * 9f));
                return true;
            }
        });

        // The adapter acts as the DataLoader, whose loadMoreData fetches the next page.
        grid.addOnScrollListener(new RecyclerScrollListener(adapter, layoutManager));
    }

    @Override
    public void searchQueryChanged(String newQuery) {
        adapter.setQuery(newQuery);
    }

    private static class PlaySearchAdapter extends RecyclerView.Adapter implements RecyclerScrollListener.DataLoader {

        /**
         * Page size. A page that delivers fewer programs than this ends paging for the query.
         */
        private static final int QUERY_COUNT = 50;

        private final List<PlayProgram> programs = new ArrayList<>();

        /**
         * Set while a request is running, so overlapping page requests are refused.
         */
        private boolean loading = false;
        /**
         * Set by a short page or by any error. Only a new query in setQuery clears it.
         */
        private boolean allDataLoaded = false;

        private String query;

        /**
         * Cover height in pixels. It stays 0 until the grid's first pre-draw.
         */
        private int height;


        @Override
        public int getItemCount() {
            return programs.size();
        }

        @Override
        public void loadMoreData() {
            if (TextUtils.isEmpty(query) || loading || allDataLoaded) {
                return;
            }

            // The offset is the number of programs already held. Search hits are reduced to their
            // ids, looked up as programs, then given bookmarks. loading is set on subscribe and
            // cleared after success or error.
            disposable = PrivirelApplication.getInstance().getRestAPI()
                    .search(query, SearchResult.SearchResultType.play, false, programs.size(), QUERY_COUNT, null)
                    .doOnSubscribe(disposable -> loading = true)
                    .map(searchQueryResults -> searchQueryResults.getSearchResultsOfType(SearchResult.SearchResultType.play))
                    .flattenAsObservable(searchResults -> Arrays.asList(searchResults))
                    .map(SearchResult::getId).toList()
                    .flatMap(PrivirelApplication.getInstance().getEpgImpl()::getPlayPrograms)
                    .compose(PlayPager::getBookmarks)
                    .doAfterTerminate(() -> loading = false)
                    .subscribe(playPrograms -> {
                                // New programs are appended and only the new range is notified.
                                // For example, with 50 held and 20 arriving, positions 50 to 69
                                // are inserted, and since 20 < 50 paging ends. The count checked
                                // is the programs delivered, not the raw hits.
                                int oldSize = programs.size();
                                programs.addAll(playPrograms);
                                notifyItemRangeInserted(oldSize, playPrograms.size());
                                if (playPrograms.size() < QUERY_COUNT) {
                                    allDataLoaded = true;
                                }
                            },
                            throwable -> allDataLoaded = true);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The adapter is raw-typed, so this override casts to the fragment's ViewHolder and
            // delegates to the typed overload.
            onBindViewHolder((ViewHolder) holder, position);
        }

        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final PlayProgram program = programs.get(position);

            // The click listener reads this tag to find the program to open.
            holder.itemView.setTag(program);

            holder.title.setText(program.getTitle());

            // Series show the PlayUtils title as the episode line. If that title is empty or
            // repeats the program title, the description is shown instead.
            if (program.getType() == RestProgram.Type.series) {
                holder.episode.setVisibility(View.VISIBLE);
                final String title = PlayUtils.getTitle(program, holder.episode.getResources());
                holder.episode.setText(TextUtils.isEmpty(title) || title.equals(program.getTitle()) ? program.getDescription() : title);
            } else {
                holder.episode.setVisibility(View.GONE);
            }

            // Without a cover image the placeholder is shown. A cover with no photos loads
            // nothing.
            if (program.getCoverImage() == null) {
                holder.cover.setImageResource(R.drawable.program_details_placeholder);
            } else {
                List<Photo> photos = program.getCoverImage().getPhotos();
                if (!Utility.isEmpty(photos)) {
                    // The first photo is resized to 16:9 of the cover height, so a height of 290
                    // gives 290 / 9 * 16 = 515 px wide.
                    Picasso.get()
                            .load(photos.get(0).getUrl())
                            .resize((int) ((height / 9f) * 16f), height)
                            .placeholder(R.drawable.program_details_placeholder)
                            .into(holder.cover);
                }
            }

        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.play_series_cover, parent, false));

            // The current height is assigned to the cover's layout params, and the width is
            // derived as 16:9 of it.
            final int width = (int) ((holder.cover.getLayoutParams().height = height) / 9f * 16f);
            holder.cover.getLayoutParams().width = width;
            holder.itemView.setClipToOutline(true);
            holder.itemView.setOnClickListener(openDetails);
            return holder;
        }

        /**
         * Rebinds every item so covers load at the new size.
         */
        public void setHeight(int height) {
            this.height = height;
            notifyDataSetChanged();
        }

        /**
         * The current page request. stop() disposes of it.
         */
        private Disposable disposable;

        public void setQuery(String query) {
            // The same query again, e.g. on resume, keeps the loaded list and scroll position.
            // A first page cancelled by stop is requested again.
            if (TextUtils.equals(query, this.query)) {
                if (programs.isEmpty()) {
                    loadMoreData();
                }
                return;
            }
            // A new query clears the list and cancels the old request before loading. This keeps
            // late results out of the new list. It also resets loading, without which loadMoreData
            // would return early.
            this.query = query;
            allDataLoaded = false;
            programs.clear();
            notifyDataSetChanged();
            stop();
            loadMoreData();
        }

        public void stop() {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
                // Disposing does not run doAfterTerminate, so loading is cleared here. Otherwise
                // later loads would stay blocked.
                loading = false;
                disposable = null;
            }
        }

        /**
         * Opens the details screen with the tagged program passed as a Parcelable extra named
         * "item".
         */
        private final View.OnClickListener openDetails = view -> {
            PlayProgram tag = (PlayProgram) view.getTag();
            if (tag != null) {
                Context context = view.getContext();
                Intent myIntent = new Intent(context, PlayDetailsActivity.class);
                myIntent.putExtra("item", (Parcelable) tag);
                context.startActivity(myIntent);
            }
        };
    }

    /**
     * Holds the cover, title and episode-line views of one play_series_cover card.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView cover;
        private final TextView title;
        private final TextView episode;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            episode = itemView.findViewById(R.id.episode_description);
        }
    }

}
