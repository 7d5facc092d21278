/*
 * Horizontal row of square, tappable blocks used as a rating scale. setBlockCount must be called
 * before the first draw. On the first pre-draw after attaching, the bar builds that many blocks
 * sized from its own width and then stops listening for pre-draws. Tapping a block fills it and
 * every block before it, and the listener is told the tapped index only when the selection
 * changes. The first and last blocks keep showing their numbers while unfilled, so the two ends of
 * the scale stay labelled.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvofen.privirel.R;

public class BlockyRatingBar extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Must be positive before the first pre-draw, because createBlockItems divides the width by
     * it.
     */
    private int count;
    /**
     * -1 means no block has been selected yet.
     */
    private int selectedIndex = -1;
    private BlockyRatingBarListener listener;

    public BlockyRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View.OnClickListener blockItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is only set on BlockItem children, so the cast holds.
            BlockItem item = (BlockItem) v;
            int index = item.getIndex();
            // The blocks are redrawn even when the same block is tapped again, but the listener
            // fires only when the index differs from the current selection.
            updateBlockItems(index);

            if (index != selectedIndex) {
                selectedIndex = index;
                if (listener != null) {
                    listener.onSelectionChanged(index);
                }
            }
        }
    };

    /**
     * Children are built only once; later calls return early, so changing the count after the
     * first draw does not rebuild the row.
     */
    private void createBlockItems(int totalWidth) {
        if (getChildCount() > 0)
            return;

        // Each block is square, with a side of width divided by count; for example, 505 px and 10
        // blocks give 50 px blocks, and the remaining 5 px stay empty.
        int height = totalWidth / count;

        for (int i = 0, c = count; i < c; i++) {
            // The first and last blocks are the scale ends; with a count of 1, the single block is
            // both.
            boolean beginOrEnd = (i == 0 || i == c - 1);

            BlockItem item = new BlockItem(getContext(), i, beginOrEnd);

            LayoutParams lp = new LayoutParams(height, height);
            item.setLayoutParams(lp);

            if (beginOrEnd) {
                item.setNumberVisible(true);
                item.setNumberColor(ContextCompat.getColor(getContext(), R.color.link_color));
            } else {
                item.setNumberVisible(false);
            }

            item.setOnClickListener(blockItemClickListener);
            addView(item);
        }
    }

    /**
     * Blocks before the index are filled without a number, and the selected block is filled with a
     * white number. Later blocks are outlined, and an end block among them shows its number in
     * link color. For example, count 5 and index 2: blocks 0 and 1 are filled, block 2 is filled
     * and shows 2, block 3 is an empty outline, and block 4 is an outline showing 4.
     */
    private void updateBlockItems(int index) {
        for (int i = 0; i < count; i++) {
            BlockItem item = (BlockItem) getChildAt(i);

            if (i < index) {
                item.setNumberVisible(false);
                item.setBackgroundFilled(true);
            } else if (i == index) {
                item.setNumberColor(ContextCompat.getColor(getContext(), R.color.white));
                item.setNumberVisible(true);
                item.setBackgroundFilled(true);
            } else {
                item.setBackgroundFilled(false);

                if (i == 0 || i == getChildCount() - 1) {
                    item.setNumberVisible(true);
                    item.setNumberColor(ContextCompat.getColor(getContext(), R.color.link_color));
                } else {
                    item.setNumberVisible(false);
                }
            }
        }
    }

    public void setBlockCount(int count) {
        this.count = count;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setListener(BlockyRatingBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The pre-draw hook defers block creation until the bar has a measured width.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        createBlockItems(getWidth());

        // Removing OnPreDrawListener because onPreDraw can get called
        // multiple times if we calculate sizes and position children in it.
        getViewTreeObserver().removeOnPreDrawListener(this);

        // Returning false cancels this drawing pass, so the next frame draws with the newly added
        // blocks laid out.
        return false;
    }

    public interface BlockyRatingBarListener {
        /**
         * Receives the zero-based index of the tapped block.
         */
        void onSelectionChanged(int selectedCount);
    }

    /**
     * One block: a FrameLayout holding a centered label with its index, whose look depends on
     * whether it is filled and whether it is a scale end.
     */
    private static class BlockItem extends FrameLayout {
        private int index;
        private TextView numberView;
        private boolean beginOrEnd;

        public BlockItem(Context context, int index, boolean beginOrEnd) {
            super(context);

            this.index = index;
            this.beginOrEnd = beginOrEnd;
            setBackgroundFilled(false);

            numberView = new TextView(context);
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.blocky_ratingbar_number_size));
            // Labels start at 0, and the same index serves as the content description.
            numberView.setText(Integer.toString(index));
            setContentDescription(Integer.toString(index));

            setClickable(true);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            numberView.setLayoutParams(lp);
            addView(numberView);
        }

        public int getIndex() {
            return index;
        }

        /**
         * A filled block gets a solid link-color background. An unfilled block gets a border
         * drawable chosen by position: begin for index 0, end for the other end block, and plain
         * otherwise. The drawable is tinted link color with SRC_ATOP.
         */
        public void setBackgroundFilled(boolean filled) {
            int backgroundColor = ContextCompat.getColor(getContext(), R.color.link_color);

            if (!filled) {
                Drawable borderDrawable;

                if (beginOrEnd) {
                    if (index == 0) {
                        borderDrawable = getResources().getDrawable(R.drawable.block_ratingbar_borders_begin, null);
                    } else {
                        borderDrawable = getResources().getDrawable(R.drawable.block_ratingbar_borders_end, null);
                    }
                } else {
                    borderDrawable = getResources().getDrawable(R.drawable.block_ratingbar_borders, null);
                }

                borderDrawable.setTint(backgroundColor);
                borderDrawable.setTintMode(PorterDuff.Mode.SRC_ATOP);

                setBackground(borderDrawable);
            } else {
                setBackgroundColor(backgroundColor);
            }
        }

        public void setNumberColor(int color) {
            numberView.setTextColor(color);
        }

        public void setNumberVisible(boolean visible) {
            // INVISIBLE rather than GONE keeps the label measured, so hiding the number does not
            // change the block's layout.
            numberView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
