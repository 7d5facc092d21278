package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.NewsManager;
import com.welvofen.privirel.ng.model.NewsManager.NewsItem;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.ng.mediamorph.data.ThemeDefinition;

public class NewsSectionAdapter extends FrontpageSection<NewsManager.NewsItem> implements NewsManager.NewsListener {
    private NewsAdapter adapter;
    private FragmentManager fm;
    private Context context;


    public NewsSectionAdapter(Context context, FragmentManager fm, String title, String id, ThemeDefinition theme, Bundle savedInstanceState) {
        super(title, id, theme, savedInstanceState);
        this.fm = fm;
        this.context = context;

        // Clicking the section title opens the news view without a target item.
        setOnTitleClickedListener((v, s) -> NewsFragment.showNews(null, v, fm));
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(List<NewsItem> data) {
        // Items use the landscape cover height, giving each image a width twice that height;
        // clicking an item opens the news view on that item's id taken from its tag.
        adapter = new NewsAdapter(
                data,
                context.getResources().getDimensionPixelSize(R.dimen.vod_cover_height_landscape),
                R.layout.frontpage_landscape_item,
                theme,
                (View v) -> NewsFragment.showNews((String) v.getTag(), v.getContext(), fm));

        return adapter;
    }

    /**
     * Must be paired with stop(), which removes this listener from the news manager.
     */
    public void start() {
        PrivirelApplication.getInstance().getNewsManager().addListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        PrivirelApplication.getInstance().getNewsManager().removeListener(this);
    }

    public void updateData() {
        setData(PrivirelApplication.getInstance().getNewsManager().getNews());
    }

    /**
     * The adapter exists only after createAdapter has run, so data arriving earlier goes only to
     * the superclass.
     */
    @Override
    public void setData(List<NewsManager.NewsItem> data) {
        if (adapter != null) {
            adapter.setData(data);
        }

        super.setData(data);
    }

    @Override
    public void newsReceived(List<NewsItem> news) {
        setData(news);
    }
}
