/*
 * A one-row section holding a horizontal list of movies from a single VOD category. The category's
 * library sets the cover orientation and theme. The single ContentAdapter is created, and starts
 * loading, when the section is constructed, and it is shared by every row holder created. Each
 * holder attaches that adapter to its list, together with a layout listener that sizes the covers
 * and a scroll listener that loads more content.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.ContentProviderFactory;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.SectionAdapter;

import java.util.Objects;

public class MovieSectionAdapter extends SectionAdapter.Section {
    private Context context;
    private ContentAdapter adapter;
    private CoverOrientation orientation;

    public MovieSectionAdapter(Context context, Long sectionId, long svodCategoryId) {
        this.context = context;
        MetaFactory.MetaProgramLibrary library = MetaFactory.categoryIdToProgramLibraryMetaData(svodCategoryId);
        // An unknown category id fails immediately, since both the orientation and the content
        // provider need the library.
        Objects.requireNonNull(library);
        orientation = VodUtil.getCoverOrientation(library);
        adapter = new ContentAdapter(context, library, orientation, ContentProviderFactory.getVodCategoryContentProvider(sectionId, library));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.subs_series_movies_item, parent, false);
        return new MovieViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    private class MovieViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView list;
        private LinearLayoutManager lm;
        public MovieViewHolder(View itemView) {
            super(itemView);
            list = itemView.findViewById(R.id.movies_list);
            lm = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            list.setLayoutManager(lm);
            list.setAdapter(adapter);

            // lm is a LinearLayoutManager, not a GridLayoutManager, so this listener only sets the
            // item width and never a span count.
            list.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(context, list, lm, adapter, orientation));

            list.addOnScrollListener(new RecyclerScrollListener(adapter, lm));
        }
    }
}
