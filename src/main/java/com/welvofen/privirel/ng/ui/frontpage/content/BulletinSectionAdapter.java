package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;
import java.util.Objects;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.BulletinCollectionBlock;
import privirel.ng.mediamorph.data.ThemeDefinition;

/**
 * Front page stripe of bulletins (news). Without a collection block it shows all bulletins;
 * otherwise the block's collection, by its content resource or by its collection id. Clicking a
 * bulletin, or the title, opens the bulletin list.
 */
public class BulletinSectionAdapter extends FrontpageSection implements BulletinManager.BulletinListener {

    private final BulletinCollectionBlock block;
    private final Context context;
    private final FragmentManager fragmentManager;
    private BulletinsAdapter adapter;

    /**
     * The BulletinManager request this stripe shows; results for other requests are ignored.
     */
    private Object requestId;

    public BulletinSectionAdapter(BulletinCollectionBlock block, Context context, FragmentManager fragmentManager,
                                  String title, String id, ThemeDefinition theme, Bundle savedInstanceState) {
        super(title, id, theme, context, savedInstanceState);
        this.block = block;
        this.context = context;
        this.fragmentManager = fragmentManager;

        // The title opens the list with no bulletin id; item clicks pass the id held in the view's
        // tag.
        setOnTitleClickedListener((c, section) -> BulletinsFragment.showBulletins(null, c, fragmentManager, block));
    }

    @Override
    protected RecyclerView.Adapter createAdapter(List data) {
        // Kept so setData can pass new lists on to it.
        adapter = new BulletinsAdapter(
                data,
                UiUtility.getPreferredLandscapeStripeItemWidth(context),
                R.layout.stripe_item,
                theme,
                (View v) -> BulletinsFragment.showBulletins((String) v.getTag(), v.getContext(), fragmentManager, block));
        return adapter;
    }

    /**
     * Must be paired with stop(), which removes this listener from the bulletin manager.
     */
    public void start() {
        // Until stop() the bulletin manager holds this section as a listener.
        PrivirelApplication.getInstance().getBulletinManager().addListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        PrivirelApplication.getInstance().getBulletinManager().removeListener(this);
    }

    /**
     * Shows the cached bulletins at once; a refresh, when due, arrives through bulletinsReceived.
     */
    public void updateData() {
        BulletinManager manager = PrivirelApplication.getInstance().getBulletinManager();
        List<BulletinManager.BulletinItem> items;
        // requestId must equal the key the manager reports in bulletinsReceived: "all", the
        // block's content, or its collection id. Content wins over collection id.
        if (block == null) {
            requestId = "all";
            items = manager.getAllBulletins();
        } else if (block.getContent() != null) {
            requestId = block.getContent();
            items = manager.getBulletinsByCollection(block.getContent(), false);
        } else if (!Utility.isEmpty(block.getCollectionId())) {
            requestId = block.getCollectionId();
            items = manager.getBulletinsByCollectionId(block.getCollectionId(), false);
        } else {
            // A block with neither content nor collection id shows nothing and leaves requestId as
            // it was.
            return;
        }

        // When the manager returns null, the current data stays until a result arrives.
        if (items != null) {
            setData(items);
        }
    }

    /**
     * BulletinsAdapter keeps its own copy of the items, so it is given the new list as well.
     */
    @Override
    public void setData(List data) {
        // The adapter is null until createAdapter runs; before that only the section keeps the
        // list.
        if (adapter != null) {
            adapter.setData(data);
        }
        super.setData(data);
    }

    @Override
    public void bulletinsReceived(Object key, List<BulletinManager.BulletinItem> items) {
        // Several stripes share the manager, so results for other requests are dropped here.
        if (Objects.equals(key, requestId)) {
            setData(items);
        }
    }
}
