/*
 * Front-page section that shows bulletins through a NewsAdapter in the landscape layout and keeps
 * them in step with the bulletin manager. Tapping a row opens that bulletin through
 * NewsFragment.showNews with the row's item-id tag, while tapping the section title opens the
 * whole list with no target. start and stop register and remove the manager listener, and only the
 * all-bulletins list updates the section.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.ng.mediamorph.data.ThemeDefinition;

public class NewsSectionAdapter extends FrontpageSection implements BulletinManager.BulletinListener {
    private NewsAdapter adapter;
    private FragmentManager fm;
    private Context context;


    public NewsSectionAdapter(Context context, FragmentManager fm, String title, String id, ThemeDefinition theme, Bundle savedInstanceState) {
        super(title, id, theme, context, savedInstanceState);
        this.fm = fm;
        this.context = context;

        setOnTitleClickedListener((v, s) -> NewsFragment.showNews(null, v, fm));
    }

    /**
     * Delegates with the application context, the news title string, the id "news" and no theme or
     * saved state.
     */
    public NewsSectionAdapter(int iconResId, int titleColorResId, int titleViewId, FragmentManager fm) {
        this(PrivirelApplication.getInstance(), fm, PrivirelApplication.getInstance().getString(R.string.fp_news_title),
                "news", null, null);
    }

    @Override
    protected RecyclerView.Adapter createAdapter(List data) {
        // Kept in a field so setData can forward later lists; the height from
        // vod_cover_height_landscape makes NewsAdapter size the landscape image to it.
        adapter = new NewsAdapter(
                data,
                context.getResources().getDimensionPixelSize(R.dimen.vod_cover_height_landscape),
                R.layout.frontpage_landscape_item,
                theme,
                (View v) -> NewsFragment.showNews((String) v.getTag(), v.getContext(), fm));

        return adapter;
    }

    public void start() {
        PrivirelApplication.getInstance().getBulletinManager().addListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        PrivirelApplication.getInstance().getBulletinManager().removeListener(this);
    }

    public void updateData() {
        setData(PrivirelApplication.getInstance().getBulletinManager().getAllBulletins());
    }

    @Override
    public void setData(List data) {
        // adapter is null until createAdapter runs, and the list is still handed to the parent
        // section.
        if (adapter != null) {
            adapter.setData(data);
        }

        super.setData(data);
    }

    @Override
    public void bulletinsReceived(Object key, List<BulletinManager.BulletinItem> news) {
        if ("all".equals(key)) {
            setData(news);
        }
    }
}
