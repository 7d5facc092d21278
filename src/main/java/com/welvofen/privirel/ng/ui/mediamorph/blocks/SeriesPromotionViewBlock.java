/*
 * Shows a series promotion as one list item with a cover, title, trailer button, purchase buttons,
 * a plain description and a Markdown plot. The view holder builds the button grid once per
 * inflated layout. Binding loads the watchable and its optional metadata asynchronously and fills
 * the views on the main thread. The subscriptions go into the inherited disposables, and stop
 * disposes them, so stop must follow the last bind.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.controls.GridDecoration;
import com.welvofen.privirel.player.PlayerHelper;

import io.noties.markwon.Markwon;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.SeriesPromotionBlock;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

public class SeriesPromotionViewBlock extends BaseWatchableDetailsBlock {

    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        ImageView cover;
        View coverPlayButton;
        Group trailerGroup;
        TextView title;
        TextView plot;
        WatchableDetailsButtonAdapter buttonAdapter;
        RecyclerView buttons;

        public ViewHolder(View itemView, ThemeEvaluator theme) {
            super(itemView);

            cover = itemView.findViewById(R.id.cover);
            coverPlayButton = itemView.findViewById(R.id.cover_play);
            trailerGroup = itemView.findViewById(R.id.trailer_group);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.promo_description);
            plot = itemView.findViewById(R.id.promo_plot);
            buttons = itemView.findViewById(R.id.button_layout);

            // There is one button column when the portrait_only resource is true and two
            // otherwise; the grid decoration below gets the same count so its spacing matches the
            // columns.
            int columns = itemView.getResources().getBoolean(R.bool.portrait_only) ? 1 : 2;

            buttons.setLayoutManager(new GridLayoutManager(itemView.getContext(), columns));
            buttonAdapter = new WatchableDetailsButtonAdapter(false, theme);
            buttons.setAdapter(buttonAdapter);

            final int buttonMargin = itemView.getResources().getDimensionPixelSize(R.dimen.film_details_button_decoration);
            buttons.addItemDecoration(new GridDecoration(buttonMargin, columns));
        }
    }

    private final SeriesPromotionBlock block;
    private final ThemeEvaluator theme;
    private final Container container;

    public SeriesPromotionViewBlock(SeriesPromotionBlock block, Container container, FragmentActivity activity, ThemeDefinition theme) {
        super(activity);
        this.block = block;
        this.container = container;
        // The constructor's order is (parent, theme), so the page theme passed in becomes the
        // fallback and the block's own theme wins wherever it sets a value.
        this.theme = new ThemeEvaluator(theme, block.getTheme(), activity);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder h = (ViewHolder) holder;

        // A watchable with no metadata source is paired with null at once; otherwise zip waits for
        // the metadata Single. The subscriber touches views, so the result is moved to the main
        // thread. Errors are swallowed and the views are left as they were.
        disposables.add(block.getWatchable()
                .flatMap(watchable -> watchable.getMetadata() == null ?
                        Single.just(Pair.create(watchable, (Metadata) null))
                        : Single.zip(Single.just(watchable), watchable.getMetadata(), Pair::create))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(p -> {
                    final Watchable w = p.first;
                    final Metadata m = p.second;

                    if (m != null) {
                        final Image cover = WatchableDetailsBase.getCoverImage(w, m);
                        if (cover != null) {
                            // The scaler image is sized from the cover view's current width and
                            // height, which are 0 until the view has been laid out.
                            ImageLoader.loadImage(h.cover.getContext(), cover.getScalerImage(h.cover.getWidth(), h.cover.getHeight()), h.cover,
                                    R.drawable.program_details_placeholder, null);
                        }
                    }

                    final WatchableTrailer trailer = w.getPreferredTrailer();
                    h.trailerGroup.setVisibility(block.getHideTrailer() || trailer == null ? View.GONE : View.VISIBLE);
                    // The listener is set whether or not there is a trailer, so a rebind replaces
                    // any earlier one; the null check makes a tap do nothing when there is no
                    // trailer.
                    h.coverPlayButton.setOnClickListener(v -> {
                        if (trailer != null) {
                            PlayerHelper.openPlayablePlayer(trailer, container, v.getContext());
                        }
                    });

                    h.title.setText(w.getName());
                    h.buttonAdapter.setWatchable(w);
                    if (w.getPurchasables() != null) {
                        // The list is cleared first so a rebind does not add the same purchasables
                        // twice; the list is then emitted one purchasable at a time.
                        h.buttonAdapter.clearServicePurchasables();
                        disposables.add(w.getPurchasables()
                                .flatMapObservable(Observable::fromIterable)
                                .subscribe(h.buttonAdapter::addServicePurchasable));
                    }
                }, throwable -> {
                    // Errors are ignored
                }));

        // These two come from the block itself, so they are set synchronously before the watchable
        // loads.
        h.description.setText(block.getDescription());
        Markwon.create(h.itemView.getContext())
                .setMarkdown(h.plot, block.getPlot());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.series_promotion_block, parent, false), theme);
    }

    @Override
    public void stop() {
        super.stop();
        // Once disposed, the composite immediately disposes anything added later, so a bind after
        // stop starts no loading.
        disposables.dispose();
    }
}
