/*
 * Shows bulletins in a grid, opened by showBulletins as a dialog on larger screens or through
 * GenericDialogFragmentActivity on small screens. The arguments carry an optional target bulletin
 * id and a collection block. onResume loads items for the block, or all bulletins, from
 * BulletinManager, records which request it made, and scrolls to the target. Between onStart and
 * onStop the fragment is registered for bulletinsReceived, which replaces the items only when its
 * request id matches the recorded one. A scroll listener logs a view event the first time each
 * bulletin is completely visible.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContainer;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.ng.ui.controls.GridDecoration;
import com.welvofen.privirel.ui.BaseDialogFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.BulletinCollectionBlock;

public class BulletinsFragment extends BaseDialogFragment implements BulletinManager.BulletinListener {

    public static final String TAG = BulletinsFragment.class.getSimpleName();

    private static final String DIALOG_TARGET_ID = "target_id";

    private RecyclerView recycler;
    private BulletinsAdapter adapter;
    private int spanCount;
    /**
     * Read from the arguments in onCreate; null means all bulletins are shown.
     */
    private BulletinCollectionBlock container;

    /**
     * Consumed by scrollToTarget and then cleared, so the grid scrolls to the target at most once.
     */
    private String targetId = null;
    /**
     * Starts as "". onResume sets it to "all", the block's content or its collection id. A block
     * with neither leaves it unchanged and loads nothing.
     */
    private Object requestId;

    public BulletinsFragment() {
        spanCount = 1;
        requestId = "";
    }

    /**
     * putSerializable requires the block to be Serializable; onCreate reads it back with
     * getSerializable.
     */
    public static BulletinsFragment newInstance(String targetId, BulletinCollectionBlock container) {
        BulletinsFragment fragment = new BulletinsFragment();
        Bundle args = new Bundle();
        args.putSerializable("container", container);
        args.putString(DIALOG_TARGET_ID, targetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(DIALOG_TARGET_ID)) {
            targetId = getArguments().getString(DIALOG_TARGET_ID);
        }
        if (getArguments() != null && getArguments().containsKey("container")) {
            container = (BulletinCollectionBlock) getArguments().getSerializable("container");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style has to be set before super.onCreateDialog builds the dialog for it to take
        // effect. A missing block or an empty block title falls back to fp_news_title.
        setStyle(STYLE_NO_FRAME, R.style.fragmentDialog);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (container == null || Utility.isEmpty(container.getTitle())) {
            dialog.setTitle(R.string.fp_news_title);
        } else {
            dialog.setTitle(container.getTitle());
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bulletin_dialog, container, false);
        View title = view.findViewById(R.id.title);
        // The in-layout title is shown only in dialog mode; when hosted in an activity it is
        // hidden.
        if (getShowsDialog()) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView titleView = title.findViewById(R.id.dialog_title);
        if (this.container == null || Utility.isEmpty(this.container.getTitle())) {
            titleView.setText(R.string.fp_news_title);
        } else {
            titleView.setText(this.container.getTitle());
        }

        recycler = view.findViewById(R.id.recycler);
        // Two columns unless the small_screen resource is true.
        spanCount = !getResources().getBoolean(R.bool.small_screen) ? 2 : 1;
        // Starts empty, with width -1, so onCreateViewHolder applies no size override; no theme or
        // card listener is set. Items arrive through setData in onResume or in bulletinsReceived.
        adapter = new BulletinsAdapter(null, -1, R.layout.bulletin_item_large, null, null);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        recycler.addItemDecoration(new GridDecoration(getResources().getDimensionPixelSize(R.dimen.bulletin_grid_spacing), spanCount));
        recycler.setHasFixedSize(true);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Lives as long as this listener, so a fresh view from onCreateView logs each bulletin
            // again.
            private Set<String> bulletinsSeen = new HashSet<>();

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // Only completely visible items count. Both ends are NO_POSITION when none is, and
                // then nothing is logged. Example: positions 0 to 3 fully visible log those four
                // ids, and later scrolls skip them.
                int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();

                if (firstPosition != RecyclerView.NO_POSITION &&
                        lastPosition != RecyclerView.NO_POSITION) {

                    for (int x = firstPosition; x <= lastPosition; ++x) {
                        BulletinManager.BulletinItem item = adapter.getItemAt(x);
                        String id = item.id;
                        if (!bulletinsSeen.contains(id)) {
                            String containerTitle = null;
                            String containerId = null;
                            String experimentId = null;
                            if (BulletinsFragment.this.container != null) {
                                containerTitle = BulletinsFragment.this.container.getTitle();
                                containerId = BulletinsFragment.this.container.getId();
                                experimentId = BulletinsFragment.this.container.getExperimentId();
                            }
                            // This local shadows the field, which is why the field is reached
                            // through BulletinsFragment.this.
                            PrivirelContainer container = new PrivirelContainer("grid", containerTitle, containerId);
                            PrivirelContent content = new PrivirelContent("news", item.title, item.id, null, null, null, experimentId);
                            PrivirelAnalytics.INSTANCE.getNews().logCommunicationNewsItemView("news-view", container, content, null);
                            bulletinsSeen.add(id);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The request id is recorded before loading, so an asynchronous bulletinsReceived for this
        // same request is accepted.
        if (container == null) {
            requestId = "all";
            adapter.setData(PrivirelApplication.getInstance().getBulletinManager().getAllBulletins(true));
        } else if (container.getContent() != null) {
            requestId = container.getContent();
            adapter.setData(PrivirelApplication.getInstance().getBulletinManager().getBulletinsByCollection(container.getContent(), true));
        } else if (!Utility.isEmpty(container.getCollectionId())) {
            requestId = container.getCollectionId();
            adapter.setData(PrivirelApplication.getInstance().getBulletinManager().getBulletinsByCollectionId(container.getCollectionId(), true));
        }
        scrollToTarget();

        PrivirelAnalytics.INSTANCE.logScreenView("news-view");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so results only arrive while the fragment is
        // started.
        PrivirelApplication.getInstance().getBulletinManager().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PrivirelApplication.getInstance().getBulletinManager().removeListener(this);
    }

    /**
     * Scrolls to the first item whose id equals targetId. The target is cleared once a non-empty
     * list has been checked, even with no match. With an empty list it is kept for a later
     * bulletinsReceived.
     */
    private void scrollToTarget() {
        List<BulletinManager.BulletinItem> items = adapter.getBulletinItems();
        if (targetId != null && items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); ++i) {
                if (targetId.equals(items.get(i).id)) {
                    recycler.smoothScrollToPosition(i);
                    break;
                }
            }
            targetId = null;
        }
    }

    @Override
    public void bulletinsReceived(Object requestId, List<BulletinManager.BulletinItem> items) {
        // Objects.equals copes with null ids. Results for any other request are dropped.
        if (Objects.equals(requestId, this.requestId)) {
            adapter.setData(items);
            scrollToTarget();
        }
    }

    /**
     * Opens the bulletin view, then logs a "stripe" click. The items are looked up only to find
     * the target bulletin's title. A null targetId discards them, leaving the title "" and the id
     * null. Example: targetId "b2" present in the items logs b2's title.
     */
    public static void showBulletins(String targetId, Context context, FragmentManager fragmentManager, BulletinCollectionBlock container) {
        if (!context.getResources().getBoolean(R.bool.small_screen)) {
            BulletinsFragment f = BulletinsFragment.newInstance(targetId, container);
            f.show(fragmentManager, TAG);
        } else {
            context.startActivity(GenericDialogFragmentActivity.getBulletins(targetId, container, context));
        }

        List<BulletinManager.BulletinItem> items;
        if (container == null) {
            items = PrivirelApplication.getInstance().getBulletinManager().getAllBulletins(true);
        } else if (container.getContent() != null) {
            items = PrivirelApplication.getInstance().getBulletinManager().getBulletinsByCollection(container.getContent(), true);
        } else if (!Utility.isEmpty(container.getCollectionId())) {
            items = PrivirelApplication.getInstance().getBulletinManager().getBulletinsByCollectionId(container.getCollectionId(), true);
        } else {
            items = new ArrayList<>();
        }

        String bulletinTitle = "";
        String bulletinBlockId = targetId;

        if (targetId == null) {
            items = null;
        }

        if (!Utility.isEmpty(items)) {
            for (BulletinManager.BulletinItem item : items) {
                if (item.id.equals(bulletinBlockId)) {
                    bulletinBlockId = item.id;
                    bulletinTitle = item.title;
                    break;
                }
            }
        }

        if (container == null) {
            // A placeholder block, used only to read the container fields for analytics when none
            // was given.
            container = new BulletinCollectionBlock();
        }

        String containerTitle = container.getTitle();
        String containerId = container.getId();
        String experimentId = container.getExperimentId();

        PrivirelContainer privirelContainer = new PrivirelContainer("stripe", containerTitle, containerId);
        PrivirelContent content = new PrivirelContent("news", bulletinTitle, bulletinBlockId, null, null, null, experimentId);
        PrivirelAnalytics.INSTANCE.getNews().logCommunicationNewsItemClick("news-view", privirelContainer, content, null);
    }

}
