/*
 * Shows the full list of bulletins, either as a dialog or, on small screens, inside a full-screen
 * activity that showNews starts. The view is a one- or two-column grid fed by a NewsAdapter.
 * onResume fills it from the bulletin manager, and the manager's callbacks, registered between
 * onStart and onStop, refresh it when the all-bulletins list arrives. An optional target id from
 * the arguments is scrolled to once, and each bulletin that becomes fully visible is logged as a
 * view event once.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.BulletinManager.BulletinItem;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.ng.ui.controls.GridDecoration;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.model.Utility;

public class NewsFragment extends BaseDialogFragment implements BulletinManager.BulletinListener {
    public static final String TAG = NewsFragment.class.getSimpleName();

    private RecyclerView recycler;
    private NewsAdapter adapter;
    private String targetId = null;
    private int spanCount = 1;

    /**
     * A null id leaves the fragment without arguments, so targetId stays null and nothing is
     * scrolled to.
     */
    public static NewsFragment newInstance(String newsId) {
        NewsFragment fragment = new NewsFragment();

        if (newsId != null) {
            Bundle args = new Bundle();
            args.putString("target_id", newsId);
            fragment.setArguments(args);
        }

        return fragment;
    }

    public static void showNews(String id, Context context, FragmentManager fm) {
        // small_screen chooses between a dialog on the given fragment manager and a full-screen
        // activity; either way, the analytics event below is sent.
        boolean showAsFullScreen = context.getResources().getBoolean(R.bool.small_screen);

        if (!showAsFullScreen) {
            newInstance(id).show(fm, TAG);
        } else {
            context.startActivity(GenericDialogFragmentActivity.getBulletins(id, null, context));
        }

        List<BulletinItem> news = null;

         // Without an id the label stays null and no lookup is done.
         if (id != null) {
             news = PrivirelApplication.getInstance().getBulletinManager().getAllBulletins();
         }

        // The label becomes the id followed by the matching title, so id 42 with title Offer gives
        // "42: Offer"; an id not in the cached list is sent alone.
        if (!Utility.isEmpty(news)) {
            for (BulletinItem item: news) {
                 if (item.id.equals(id)) {
                     id = id + ": " + item.title;
                     break;
                 }
            }
        }

        Analytics.event("Home", "news").label(id).send();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("target_id")) {
            targetId = getArguments().getString("target_id");
        }

        Analytics.event("Home", "news").label("open").send();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        dlg.setTitle(R.string.fp_news_title);

        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with removeListener in onStop, so bulletinsReceived reaches this fragment only
        // while it is started.
        PrivirelApplication.getInstance().getBulletinManager().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PrivirelApplication.getInstance().getBulletinManager().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_dialog, container, false);
        View title = view.findViewById(R.id.title);

        // The layout's own title row is shown only when this fragment runs as a dialog.
        if (getShowsDialog()) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        ((TextView)title.findViewById(R.id.dialog_title)).setText(R.string.fp_news_title);

        recycler = view.findViewById(R.id.recycler);

        // One column on small screens and two otherwise; the grid decoration uses the same span
        // count.
        spanCount = getResources().getBoolean(R.bool.small_screen) ? 1 : 2;

        // No initial items, a height of -1 so rows keep their layout size, no theme and no row
        // click listener; data arrives through setData in onResume and bulletinsReceived.
        adapter = new NewsAdapter(null, -1, R.layout.news_item_large, null, null);

        recycler.setAdapter(adapter);

        GridLayoutManager layout = new GridLayoutManager(getContext(), spanCount);
        recycler.setLayoutManager(layout);
        GridDecoration decor = new GridDecoration(getResources().getDimensionPixelSize(R.dimen.news_grid_spacing), spanCount);
        recycler.addItemDecoration(decor);
        recycler.setHasFixedSize(true);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Ids already logged. The set lives as long as this listener, so each new view of the
            // fragment logs its items afresh.
            private Set<String> newsSeen = new HashSet<>();

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                GridLayoutManager layout = (GridLayoutManager)recyclerView.getLayoutManager();

                // Only fully visible rows count; partly visible rows are logged on a later scroll
                // once they are wholly on screen.
                int first = layout.findFirstCompletelyVisibleItemPosition();
                int last = layout.findLastCompletelyVisibleItemPosition();

                // NO_POSITION at either end means nothing is fully visible, so the loop is
                // skipped.
                if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                    while(first <= last) {
                        BulletinItem item = adapter.getItemAt(first);
                        String id = item.id;

                        if (!newsSeen.contains(id)) {
                            Analytics.event("communication", "view")
                                    .dimension(CustomDimension.CONTAINER_NAME, item.title)
                                    .dimension(CustomDimension.CONTAINER_ID, item.id)
                                    .dimension(CustomDimension.CONTAINER_TYPE,"news")
                                    .send();

                            newsSeen.add(id);
                        }

                        first++;
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests news with the true flag on each resume; bulletinsReceived later refreshes the list
        // when new data arrives.
        List<BulletinItem> news = PrivirelApplication.getInstance().getBulletinManager().getAllBulletins(true);

        // A null result leaves the adapter's rows unchanged.
        adapter.setData(news);
        scrollToTarget();

        Analytics.screenView("news-view").send();
    }

    @Override
    public void bulletinsReceived(Object key, List<BulletinItem> news) {
        // Only the list of all bulletins is shown here.
        if ("all".equals(key)) {
            adapter.setData(news);
            // Tried again here because the target may exist only in the newly received data.
            scrollToTarget();
        }
    }

    /**
     * Searches the manager's cached list rather than the adapter's and scrolls to the first item
     * with targetId. It then clears targetId so later refreshes don't scroll again, even when no
     * item matched. While the cached list is null, the target is kept for the next call.
     */
    private void scrollToTarget() {
        List<BulletinItem> news = PrivirelApplication.getInstance().getBulletinManager().getAllBulletins();
        if (targetId != null && news != null) {
            for (int i = 0; i < news.size(); i++) {
                BulletinItem item = news.get(i);
                if (targetId.equals(item.id)) {
                    recycler.smoothScrollToPosition(i);
                    break;
                }
            }
            targetId = null;
        }
    }

}
