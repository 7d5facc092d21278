package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.SectionAdapter;

/**
 * Section that starts with a title row (icon, coloured title and, when a title listener is set, an
 * arrow) followed by the subclass's items. The title row exists only while the subclass has items.
 * Subclasses count, create, bind and notify in their own item positions; this class shifts them
 * past the title row.
 */
public abstract class TitleArrowSectionAdapter extends SectionAdapter.Section {

    /**
     * getItemViewType returns only these two values, so subclasses always receive VIEW_TYPE_ITEM
     * in createViewHolder.
     */
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    public interface OnTitleClickListener {
        void onTitleClicked(Context context, TitleArrowSectionAdapter adapter);
    }

    private final int iconResId;
    private final int titleColorResId;
    private final int titleViewId;
    private OnTitleClickListener onTitleClickListener;

    /**
     * @param iconResId       drawable shown before the title, or 0 / -1 for none
     * @param titleColorResId colour of the title text, or 0 / -1 for the layout's own colour
     * @param titleViewId     id given to the title row view, or 0 for none
     */
    public TitleArrowSectionAdapter(int iconResId, int titleColorResId, int titleViewId) {
        this.iconResId = iconResId;
        this.titleColorResId = titleColorResId;
        this.titleViewId = titleViewId;
    }

    /**
     * Number of items, not counting the title row.
     */
    protected abstract int getCount();

    protected abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType);

    /**
     * @param position item position, not counting the title row
     */
    protected abstract void bindViewHolder(RecyclerView.ViewHolder holder, int position);

    protected abstract String getSectionTitle(Resources res);

    public void setOnTitleClickedListener(OnTitleClickListener listener) {
        this.onTitleClickListener = listener;
        // The title row exists only while there are items. super is called directly because this
        // class's notifyItemChanged shifts by one and would miss the title.
        if (getCount() > 0) {
            super.notifyItemChanged(0);
        }
    }

    @Override
    public int getItemCount() {
        int count = getCount();
        // For example, 3 items give 4 rows and 0 items give 0 rows, so there is never a lone
        // title.
        return count > 0 ? count + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_TITLE : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_TITLE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.title_arrow_section_title, parent, false);
            return new TitleViewHolder(view);
        }
        return createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            bindTitle((TitleViewHolder) holder);
        } else {
            // Adapter position 1 is item 0.
            bindViewHolder(holder, position - 1);
        }
    }

    private void bindTitle(TitleViewHolder holder) {
        Context context = holder.itemView.getContext();
        if (titleViewId != 0) {
            holder.itemView.setId(titleViewId);
        }

        // Any value that is not positive, 0 and -1 included, hides the icon.
        if (iconResId > 0) {
            holder.icon.setImageResource(iconResId);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.title.setText(getSectionTitle(context.getResources()));
        if (titleColorResId > 0) {
            holder.title.setTextColor(ContextCompat.getColor(context, titleColorResId));
        }

        holder.arrow.setVisibility(onTitleClickListener != null ? View.VISIBLE : View.GONE);
        // Set to null when there is no listener, so a rebound title row never keeps an old click
        // handler.
        holder.itemView.setOnClickListener(onTitleClickListener == null ? null
                : v -> onTitleClickListener.onTitleClicked(v.getContext(), this));
    }

    // The notify methods take item positions. The title row comes and goes with the first and
    // last item, so it is inserted or removed together with them.

    @Override
    public void notifyItemChanged(int position) {
        super.notifyItemChanged(position + 1);
    }

    @Override
    public void notifyItemInserted(int position) {
        // Sent as a range so the title row is handled with it.
        notifyItemRangeInserted(position, 1);
    }

    @Override
    public void notifyItemMoved(int fromPosition, int toPosition) {
        // A move does not change the count, so only the offset is applied.
        super.notifyItemMoved(fromPosition + 1, toPosition + 1);
    }

    @Override
    public void notifyItemRangeChanged(int positionStart, int itemCount) {
        super.notifyItemRangeChanged(positionStart + 1, itemCount);
    }

    @Override
    public void notifyItemRangeInserted(int positionStart, int itemCount) {
        // getCount() must already include the new items. Equal counts mean the section was empty,
        // so the title row is inserted too. For example, a first 3 items insert 4 rows at 0.
        if (getCount() == itemCount) {
            super.notifyItemRangeInserted(0, itemCount + 1);
        } else {
            super.notifyItemRangeInserted(positionStart + 1, itemCount);
        }
    }

    @Override
    public void notifyItemRangeRemoved(int positionStart, int itemCount) {
        // getCount() must already exclude the removed items. At zero the title row goes with them.
        // For example, removing the last 2 removes 3 rows from 0.
        if (getCount() == 0) {
            super.notifyItemRangeRemoved(0, itemCount + 1);
        } else {
            super.notifyItemRangeRemoved(positionStart + 1, itemCount);
        }
    }

    @Override
    public void notifyItemRemoved(int position) {
        notifyItemRangeRemoved(position, 1);
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final ImageView arrow;

        TitleViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.section_title_icon);
            title = view.findViewById(R.id.section_title_text);
            arrow = view.findViewById(R.id.section_title_arrow);
        }
    }
}
