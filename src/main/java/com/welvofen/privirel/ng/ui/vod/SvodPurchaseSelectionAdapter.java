/*
 * Shows service products as cards in a RecyclerView, each with a name, description, price and
 * price description rendered from HTML, and a purchase button. The adapter copies the given list
 * once at construction. For each row it passes the product and the one shared click listener to
 * ViewHolder.update, which stores the product as the purchase button's tag so the listener can
 * read it back from the clicked view. Tapping the "more" text or the arrow toggles the description
 * between LINES_SHOWN lines and its full length, swapping a foreground overlay and rotating the
 * arrow.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.ServiceProduct;

public class SvodPurchaseSelectionAdapter extends RecyclerView.Adapter<SvodPurchaseSelectionAdapter.ViewHolder>
{
    /**
     * Holds its own copy of the caller's list, so later changes to the caller's list are not seen;
     * a null list at construction leaves it empty and getItemCount returns 0.
     */
    private final List<ServiceProduct> products = new ArrayList<>();

    /**
     * One listener shared by every row and attached to each purchase button; it identifies the
     * product through the button's tag.
     */
    private View.OnClickListener clickListener;

    SvodPurchaseSelectionAdapter(List<ServiceProduct> products, View.OnClickListener clickListener)
    {
        if (products != null)
        {
            this.products.addAll(products);
        }
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the item view to itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_purchase_view_svod, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        ServiceProduct package_ = products.get(position);
        // update resets the texts, the listeners and the arrow drawable for whichever product now
        // occupies this recycled holder.
        holder.update(package_, clickListener);
    }

    @Override
    public int getItemCount()
    {
        return products.size();
    }

    /**
     * Line count of the collapsed description; expandDescription compares the description's
     * current line count against it to choose whether to expand or collapse.
     */
    private static int LINES_SHOWN = 2;

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView name;
        private FrameLayout descriptionFrame;
        private TextView description;
        private TextView price;

        private ImageView arrow;
        private TextView moreButton;
        private TextView priceDescription;
        private Button purchaseButton;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            name = itemView.findViewById(R.id.product_name_svod);
            descriptionFrame = itemView.findViewById(R.id.product_description_svod);
            description = itemView.findViewById(R.id.product_description_text_svod);
            price = itemView.findViewById(R.id.product_price_svod);

            arrow = itemView.findViewById(R.id.arrow_icon);
            moreButton = itemView.findViewById(R.id.product_more_description_svod);
            priceDescription = itemView.findViewById(R.id.product_price_description_svod);
            purchaseButton = itemView.findViewById(R.id.purchase_button_svod);
        }

        /**
         * Each field is parsed as HTML before display. The product is stored as the purchase
         * button's tag, and the shared listener reads that tag to learn which product was chosen.
         */
        void update(@NonNull ServiceProduct product, View.OnClickListener clickListener)
        {
            name.setText(Html.fromHtml(product.getName()));
            description.setText(Html.fromHtml(product.getDescription()));
            priceDescription.setText(Html.fromHtml(product.getPriceDescription()));
            price.setText(Html.fromHtml(product.getPrice(itemView.getContext())));

            moreButton.setText(R.string.product_purchase_expand_text);
            moreButton.setOnClickListener(this::expandDescription);
            arrow.setOnClickListener(this::expandDescription);

            purchaseButton.setTag(product);
            purchaseButton.setOnClickListener(clickListener);

            Drawable drawable = AppCompatResources.getDrawable(itemView.getContext(), R.drawable.down_arrow);
            arrow.setImageDrawable(drawable);
        }

        /**
         * Takes Object so it can serve as a View.OnClickListener method reference; the argument is
         * ignored. A 5-line description limited to 2 lines reports 2 lines, so it expands; it then
         * reports 5, so the next tap collapses it. A 1-line description reports 1, so it takes the
         * collapse branch.
         */
        public void expandDescription(Object view)
        {
            if (description.getLineCount() == LINES_SHOWN)
            {
                description.setMaxLines(Integer.MAX_VALUE);
                moreButton.setVisibility(View.GONE);
                arrow.setRotation(180);
                // Clearing the foreground removes the overlay drawn over the collapsed text; the
                // else branch puts it back.
                descriptionFrame.setForeground(null);
            }
            else
            {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setText(R.string.product_purchase_expand_text);
                description.setMaxLines(LINES_SHOWN);
                descriptionFrame.setForeground(ContextCompat.getDrawable(descriptionFrame.getContext(), R.drawable.service_purchase_selection_foreground));
                arrow.setRotation(0);
            }
        }
    }
}
