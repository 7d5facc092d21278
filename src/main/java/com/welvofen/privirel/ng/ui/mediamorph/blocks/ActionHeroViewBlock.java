/*
 * Displays a single hero item (a background image, title, subtitle and logo) for an action hero
 * block, sized to a share of the screen width at a 21:9 aspect ratio. The constructor computes the
 * pixel size once. onCreateViewHolder applies that height and wires clicks. onBindViewHolder fills
 * the views from the current block and stores the block's first action button as the item's tag. A
 * click reads that tag and either follows the action's main link or opens the purchase screen for
 * its CRM products, then logs an engagement event. setBlockDefinition swaps the block and rebinds
 * the single item.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContainer;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.model.model.CrmProductPurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.List;
import java.util.stream.Collectors;

import kotlin.Pair;

import privirel.model.Utility;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.Action;
import privirel.ng.mediamorph.data.ActionHeroBlock;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.ViewDefinitionBlock;

public class ActionHeroViewBlock extends SectionAdapter.Section implements ViewDefinitionBlock {
    /**
     * Pixel size for the hero image and item, computed once in the constructor from the display
     * metrics and reused for every bind.
     */
    private final int width;
    private final int height;
    /**
     * Read from a boolean resource; when false, landscape binds recolour the title and subtitle.
     */
    private final boolean smallScreen;

    /**
     * Either barrier may be null if the layout lacks it; the pre-draw check below skips its
     * overflow test in that case.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView title;
        private final TextView subtitle;
        private final ImageView logo;
        private final Barrier bottomBarrier;
        private final Barrier topBarrier;

        ViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.heroImage);
            this.title = itemView.findViewById(R.id.title);
            this.subtitle = itemView.findViewById(R.id.subtitle);
            this.logo = itemView.findViewById(R.id.logo);
            this.bottomBarrier = itemView.findViewById(R.id.bottomBarrier);
            this.topBarrier = itemView.findViewById(R.id.topBarrier);
        }
    }

    @Nullable
    private ActionHeroBlock block;
    private final ThemeDefinition theme;
    private ThemeEvaluator themeEvaluator;
    private CompositeDisposable disposables = new CompositeDisposable();
    private String pageLocation = null;

    public ActionHeroViewBlock(@Nullable ActionHeroBlock block, Context ctx, ThemeDefinition theme, String pageLocation) {
        this.block = block;
        this.theme = theme;
        // With no block the evaluator is built from the page theme alone.
        this.themeEvaluator = new ThemeEvaluator(theme, block != null ? block.getTheme() : null, ctx);
        this.pageLocation = pageLocation;

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        TypedValue outValue = new TypedValue();
        ctx.getResources().getValue(R.dimen.hero_view_width_percentage, outValue,true);

        // The width share is stored as a float dimension resource and read raw, without unit
        // conversion.
        float ratio = outValue.getFloat();

        this.width = (int) ((float)metrics.widthPixels * ratio);
        // For example, with a 1080 px wide display and a ratio of 1.0, width is 1080 and height is
        // 1080 * 9 / 21 = 462.857, truncated to 462.
        this.height = (int) ((float)this.width * 9f / 21f);

        smallScreen = ctx.getResources().getBoolean(R.bool.small_screen);
    }

    private Context context;

    /**
     * The primary constructor does not keep ctx, so this one stores it for setBlockDefinition,
     * which rebuilds the theme evaluator later.
     */
    public ActionHeroViewBlock(Context ctx) {
        this(null, ctx, null, null);
        this.context = ctx;
    }

    /**
     * Replaces the block, rebuilds the evaluator from the stored page theme plus the new block's
     * theme, and rebinds position 0, the section's only item.
     */
    public void setBlockDefinition(ActionHeroBlock block) {
        this.block = block;
        this.themeEvaluator = new ThemeEvaluator(theme, block.getTheme(), context);
        notifyItemChanged(0);
    }

    /**
     * The tag is the first action button set in onClickBind; with no buttons it is null and the
     * click does nothing, not even logging.
     */
    private void onClick(View view) {
        Action actionBlock = (Action) view.getTag();

        if (actionBlock == null) {
            return;
        }

        Context context = view.getContext();

        // A main link with an href takes priority, and CRM products are only used when there is no
        // such link.
        if (actionBlock.getMainLinkEntry() != null && actionBlock.getMainLinkEntry().getHref() != null) {
            WatchableUtil.openGroupLink(actionBlock.getMainLinkEntry(), context, theme);
        } else if (!Utility.isEmpty(actionBlock.getCrmProducts())) {
            final Intent intent = new Intent(context, PurchaseActivity.class);
            // Each CRM product becomes a (product id, campaign id) pair in list order, passed to
            // PurchaseActivity under the "params" extra.
            List<Pair<Integer, Integer>> products = actionBlock.getCrmProducts().stream()
                    .map(p -> {
                        return new Pair<>(p.getCrmProductId(), p.getCrmCampaignId());
                    })
                    .collect(Collectors.toList());
            intent.putExtra("params", new CrmProductPurchaseModelInitParams(
                                        products,false, null));
            context.startActivity(intent);
        }

        // Logged for every non-null action, whether a link was opened, a purchase started, or
        // neither branch applied; pageLocation fills both location arguments.
        PrivirelAnalytics.INSTANCE.getEngagement().logContentEngagementClick(pageLocation,
                new PrivirelContainer("hero",  block.getTitle(), block.getId()),
                new PrivirelContent(block.getType(), block.getTitle(), block.getId(), null, null, null, block.getExperimentId()),
                pageLocation);
    }

    @Override
    @Nullable
    public ActionHeroBlock getBlock() {
        return block;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public String getTitle() {
        return block != null ? block.getTitle() : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Link backgroundImage = block.getBackgroundImage();

        // Picasso loads the image at the computed width and height with a centre crop, and
        // onlyScaleDown keeps images smaller than that from being enlarged.
        if (backgroundImage != null && backgroundImage.getHref() != null) {
            Picasso.get()
                    .load(backgroundImage.getHref())
                    .placeholder(R.drawable.program_details_placeholder)
                    .resize(this.width, this.height)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(viewHolder.image);
        } else {
            viewHolder.image.setImageResource(R.drawable.program_details_placeholder);
        }

        viewHolder.title.setText(block.getTitle());
        viewHolder.subtitle.setText(block.getSubtitle());
        // Set visible on every bind, because the pre-draw check may have hidden it during an
        // earlier bind of this recycled view.
        viewHolder.subtitle.setVisibility(View.VISIBLE);

        viewHolder.itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the check runs once per bind, on the first frame after layout.
                holder.itemView.getViewTreeObserver().removeOnPreDrawListener(this);

                if (viewHolder.bottomBarrier == null || viewHolder.topBarrier == null) {
                    return true;
                }

                // If the text block's barriers extend past the bottom or above the top of the
                // item, the text does not fit, so the subtitle is dropped.
                if (viewHolder.bottomBarrier.getBottom() > holder.itemView.getHeight() ||
                        viewHolder.topBarrier.getTop() < 0) {
                    viewHolder.subtitle.setVisibility(View.GONE);
                    // Returning false cancels this frame so the next frame is drawn with the
                    // subtitle gone.
                    return false;
                } else {
                    return true;
                }
            }
        });

        // The tag carries the click target to onClick, which receives only the view.
        holder.itemView.setTag(Utility.isEmpty(this.block.getActionButtons()) ? null : this.block.getActionButtons().get(0));
        themeEvaluator.applyLogo(viewHolder.logo);

        Resources resources = holder.itemView.getResources();

        // Title and subtitle take the NEUTRAL_700 theme colour only in landscape on screens not
        // flagged small.
        if (!smallScreen && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            themeEvaluator.applyColor(ThemeDefinition.Color.NEUTRAL_700, viewHolder.title);
            themeEvaluator.applyColor(ThemeDefinition.Color.NEUTRAL_700, viewHolder.subtitle);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.hero_block, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // Forces the item to the same 21:9 height used for the image resize.
        viewHolder.itemView.getLayoutParams().height = this.height;

        ViewGroup.MarginLayoutParams subtitleMargins = (ViewGroup.MarginLayoutParams) viewHolder.subtitle.getLayoutParams();
        // 8 dp converted to pixels for the display; for example, 16 px at a density of 2.0.
        subtitleMargins.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, parent.getResources().getDisplayMetrics());

        viewHolder.itemView.setOnClickListener(this::onClick);

        return viewHolder;
    }

    @Override
    public void stop() {
        disposables.clear();
    }
}
