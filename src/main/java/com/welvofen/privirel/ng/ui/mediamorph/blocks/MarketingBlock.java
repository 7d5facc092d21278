/*
 * Renders one promotional card inside a sectioned RecyclerView: title, subtitle, up to two
 * paragraphs, a hero image over a blurred copy of itself, and optional link, purchase and trailer
 * actions. Text, images and buttons are all set up once in onCreateViewHolder, because the section
 * always has exactly one item; onBindViewHolder only applies the collapsed or expanded paragraph
 * state. Tapping the card flips the expanded flag and rebinds. saveState and the constructor carry
 * that flag across recreation under the same Bundle key. Subscriptions to the block's content
 * stream, used for the image fallback and trailer playback, are gathered in one
 * CompositeDisposable that stop disposes.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.model.model.CrmProductPurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.picasso.transformations.BlurTransformation;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.player.PlayerHelper;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.List;
import java.util.stream.Collectors;

import kotlin.Pair;

import privirel.model.Utility;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.CFCrmProduct;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.MarketingViewBlock;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

public class MarketingBlock extends SectionAdapter.Section {

    private MarketingViewBlock blockDefinition;
    private ThemeDefinition theme;
    /**
     * Holds every subscription made to the block's content stream, so stop can end all of them
     * together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts collapsed unless a saved Bundle says otherwise; toggled by the card's click listener.
     */
    private boolean expanded = false;

    public MarketingBlock(MarketingViewBlock blockDefinition, Bundle state, ThemeDefinition theme) {
        this.blockDefinition = blockDefinition;
        this.theme = theme;

        // A null state means a fresh section with nothing to restore, so the card keeps the
        // collapsed default.
        if (state != null) {
            expanded = state.getBoolean("expanded_state", false);
        }
    }

    /**
     * Picks the image by priority: the mobile marketing image, then the generic marketing image,
     * then the content's default background. The first two load synchronously by href. The last
     * needs an asynchronous lookup, so it returns early, and any later load happens in the
     * subscriber. When no source exists the image view is hidden.
     */
    private void setImages(final MarketingBlockViewHolder viewHolder) {

        viewHolder.image.setVisibility(View.VISIBLE);

        final Link marketingImage;
        if (blockDefinition.getMarketingImageMobile() != null) {
            marketingImage = blockDefinition.getMarketingImageMobile();
        } else {
            if (blockDefinition.getMarketingImage() != null) {
                marketingImage = blockDefinition.getMarketingImage();
            } else {
                if (blockDefinition.getContent() != null) {
                    disposables.add(
                            blockDefinition.getContent()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(item -> {
                                        Watchable watchable = (Watchable) item;
                                        if (watchable.getDefaultBackgroundImage() != null) {
                                            // The fallback width here is 1024, unlike the 1920
                                            // used in loadImages. It only chooses which scaled
                                            // variant of the background to request; loadImages
                                            // still resizes against its own width.
                                            int activityWidth = UiUtility.getScreenWidth(UiUtility.getActivityFromContext(viewHolder.image.getContext()));
                                            if (activityWidth <= 0) {
                                                activityWidth = 1024;
                                            }
                                            loadImages(viewHolder, watchable.getDefaultBackgroundImage().getScalerImageByWidth(activityWidth));
                                        } else {
                                            viewHolder.image.setVisibility(View.GONE);
                                        }

                                    }, throwable -> {
                                    })
                    );
                } else {
                    viewHolder.image.setVisibility(View.GONE);
                }

                // Prevents the final loadImages call, since marketingImage is unassigned on this
                // branch.
                return;
            }
        }

        loadImages(viewHolder, marketingImage.getHref());
    }

    /**
     * Loads the same URL twice, once sharp into the foreground image and once blurred and tinted
     * with the overlay color into the background. resize with a height of 0 keeps the aspect
     * ratio. onlyScaleDown leaves smaller images alone: at a width of 1080, a 2000 px wide image
     * shrinks to 1080 px, while an 800 px image stays 800 px.
     */
    private void loadImages(final MarketingBlockViewHolder viewHolder, String url) {
        final Context context = viewHolder.itemView.getContext();
        int activityWidth = UiUtility.getScreenWidth(UiUtility.getActivityFromContext(context));
        if (activityWidth <= 0) {
            activityWidth = 1920;
        }
        Picasso.get().load(url)
                .resize(activityWidth, 0)
                .onlyScaleDown()
                .into(viewHolder.image);

        Picasso.get().load(url)
                .resize(activityWidth, 0)
                .onlyScaleDown()
                .transform(new BlurTransformation(context, 25, 8, ContextCompat.getColor(context, R.color.marketing_block_overlay)))
                .into(viewHolder.backgroundImage);
    }

    /**
     * notifyDataSetChanged triggers onBindViewHolder, which reapplies the line limit and the
     * second paragraph's visibility for the new state.
     */
    private View.OnClickListener expandClickListener = v -> {
        expanded = !expanded;
        notifyDataSetChanged();
    };

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only expansion state is applied here. Every other view property was set once when the
        // holder was created.
        final MarketingBlockViewHolder viewHolder = (MarketingBlockViewHolder) holder;
        if (expanded) {
            // Expanded shows paragraph one up to 50 lines, and paragraph two only if it has text.
            // Collapsed cuts paragraph one to 2 lines and always hides paragraph two.
            viewHolder.paragraph1.setMaxLines(50);
            viewHolder.paragraph2.setVisibility(TextUtils.isEmpty(blockDefinition.getParagraph2()) ? View.GONE : View.VISIBLE);
        } else {
            viewHolder.paragraph1.setMaxLines(2);
            viewHolder.paragraph2.setVisibility(View.GONE);
        }


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater lf = LayoutInflater.from(parent.getContext());
        View view = lf.inflate(R.layout.marketing_block, parent, false);
        // The whole card is the tap target for expanding and collapsing; the buttons below set
        // their own listeners.
        view.setOnClickListener(expandClickListener);


        MarketingBlockViewHolder result = new MarketingBlockViewHolder(view);

        result.title.setText(blockDefinition.getTitle());
        result.subTitle.setText(blockDefinition.getSubTitle());
        result.paragraph1.setText(blockDefinition.getParagraph1());
        result.paragraph1.setVisibility(TextUtils.isEmpty(blockDefinition.getParagraph1()) ? View.GONE : View.VISIBLE);
        result.paragraph2.setText(blockDefinition.getParagraph2());


        // Runs only on creation, so images are requested once per holder rather than on every
        // expand toggle.
        setImages(result);

        final GroupLink mainLink = blockDefinition.getMainLink();
        // Link types the app cannot open get no button at all, rather than a button that does
        // nothing.
        if ((mainLink != null) && mainLink.isSupportedLinkType()) {
            result.linkButton.setVisibility(View.VISIBLE);
            result.linkButton.setText(mainLink.getTitle());
            result.linkButton.setOnClickListener(v -> WatchableUtil.openGroupLink(mainLink, view.getContext(), theme));
        } else {
            result.linkButton.setVisibility(View.GONE);
        }


        // The button label comes from the first product only. The purchase screen still receives
        // every product as a (product id, campaign id) pair; for example, two products give a list
        // of two pairs in list order.
        if (!Utility.isEmpty(blockDefinition.getCrmProducts())) {
            final CFCrmProduct product = blockDefinition.getCrmProducts().get(0);
            result.purchaseButton.setVisibility(View.VISIBLE);
            result.purchaseButton.setText(product.getActionTitle());
            result.purchaseButton.setOnClickListener(v -> {
                Intent purchaseIntent = new Intent(v.getContext(), PurchaseActivity.class);
                List<Pair<Integer, Integer>> products = blockDefinition
                        .getCrmProducts()
                        .stream()
                        .map(p -> new Pair<>(p.getCrmProductId(), p.getCrmCampaignId()))
                        .collect(Collectors.toList());
                purchaseIntent.putExtra(
                        "params",
                        new CrmProductPurchaseModelInitParams(products, false, null)
                );
                v.getContext().startActivity(purchaseIntent);
            });
        } else {
            result.purchaseButton.setVisibility(View.GONE);
        }

        // If the block is set to show a trailer and has content, show the watch trailer buttons
        if (blockDefinition.getShowTrailer() && blockDefinition.getContent() != null) {
            result.watchTrailer1.setVisibility(View.VISIBLE);
            result.watchTrailer2.setVisibility(View.VISIBLE);
            result.watchTrailerPlay.setVisibility(View.VISIBLE);
            result.watchTrailerPlay.setOnClickListener(v -> {
                disposables.add(
                        blockDefinition.getContent()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(item -> {
                                    Watchable watchable = (Watchable) item;
                                    WatchableTrailer trailer = watchable.getPreferredTrailer();
                                    if (trailer != null) {
                                        PlayerHelper.openPlayablePlayer(
                                                trailer,
                                                new Container(
                                                        blockDefinition
                                                ),
                                                v.getContext()
                                        );
                                    }

                                }, throwable -> {
                                })
                );

            });
        } else {
            result.watchTrailer1.setVisibility(View.GONE);
            result.watchTrailer2.setVisibility(View.GONE);
            result.watchTrailerPlay.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Caches the card's child views, looked up once by id, so the create and bind steps do not
     * search the layout again.
     */
    private static class MarketingBlockViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView subTitle;
        TextView paragraph1;
        TextView paragraph2;
        IconButton linkButton;
        IconButton purchaseButton;
        TextView watchTrailer1;
        TextView watchTrailer2;
        ImageView watchTrailerPlay;
        ImageView backgroundImage;

        MarketingBlockViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.marketing_image);
            title = view.findViewById(R.id.marketing_title);
            subTitle = view.findViewById(R.id.marketing_sub_title);
            paragraph1 = view.findViewById(R.id.marketing_paragraph_1);
            paragraph2 = view.findViewById(R.id.marketing_paragraph_2);
            linkButton = view.findViewById(R.id.link_button);
            purchaseButton = view.findViewById(R.id.purchase_button);
            watchTrailer1 = view.findViewById(R.id.watch_trailer_1);
            watchTrailer2 = view.findViewById(R.id.watch_trailer_2);
            watchTrailerPlay = view.findViewById(R.id.cover_play);
            backgroundImage = view.findViewById(R.id.background_image);
        }
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        // Uses the same key the constructor reads, so a recreated section restores its expanded
        // state.
        state.putBoolean("expanded_state", expanded);
    }

    @Override
    public void stop() {
        super.stop();
        // Cancels pending content lookups, so they cannot touch the views after the section stops.
        disposables.dispose();
    }
}
