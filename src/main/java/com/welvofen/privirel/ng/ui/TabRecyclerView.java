/*
 * Horizontal tab strip that draws a thin base line under all tabs, a thicker line under the
 * selected child, and a chevron at each side while more tabs can be scrolled in that direction.
 * The chevrons sit in the left and right padding. setPaddings recomputes that padding after each
 * layout and scroll step from the scroll offset, capped at the tab line padding dimension, so an
 * arrow slides into view only as content becomes hidden on its side. After scrollToPosition, the
 * pre-draw listener cancels frames until layout completes and a posted callback re-enables
 * drawing.
 */
package com.welvofen.privirel.ng.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;

import privirel.ng.mediamorph.data.ThemeDefinition;

public class TabRecyclerView extends RecyclerView implements ViewTreeObserver.OnPreDrawListener {

    private final Drawable leftArrow;
    private final Drawable rightArrow;
    private final Paint linePaint;
    private final Paint selectedPaint;

    /**
     * Returned from onPreDraw, where false skips drawing a frame. It is cleared in
     * scrollToPosition and set again after the next completed layout.
     */
    private boolean canDraw = true;


    public TabRecyclerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Horizontal and not reversed; its overrides keep the paddings and canDraw up to date.
        setLayoutManager(new LayoutManager(context));

        leftArrow = ContextCompat.getDrawable(context, R.drawable.ic_chevron_left);
        rightArrow = ContextCompat.getDrawable(context, R.drawable.ic_chevron_right);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(getResources().getColor(R.color.neutral_400));
        // 1 dp converted to pixels; the selected line uses 2 dp so it covers the base line.
        linePaint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));

        selectedPaint = new Paint();
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(getResources().getColor(R.color.neutral_700));
        selectedPaint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()));

        addItemDecoration(new Decorator());
    }

    /**
     * Each side's padding equals the content hidden on that side, clamped to the range 0 to the
     * line padding. With a 16 px cap, scrollX 40 and 30 px still scrollable to the right give padL
     * 16 and padR 16. At scrollX 5 the left padding is 5, and at the start it is 0, which places
     * the left chevron fully outside the view.
     */
    private void setPaddings() {
        final int scrollX = computeHorizontalScrollOffset() - getPaddingStart();
        final int scrollableX = computeHorizontalScrollRange() - getWidth();
        final int padL = Math.max(Math.min(scrollX, getResources().getDimensionPixelSize(R.dimen.watchable_details_tab_line_padding)), 0);
        final int padR = Math.max(Math.min(scrollableX - scrollX, getResources().getDimensionPixelSize(R.dimen.watchable_details_tab_line_padding)), 0);
        setPadding(padL, getPaddingTop(), padR, getPaddingBottom());
    }

    /**
     * Only the colors the evaluator provides are replaced; the others keep the resource colors set
     * in the constructor. Both chevrons follow the selected line's color.
     */
    public void applyTheme(ThemeEvaluator themeEvaluator) {
        if (themeEvaluator.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
            selectedPaint.setColor(themeEvaluator.getColor(ThemeDefinition.Color.NEUTRAL_700));
            themeEvaluator.applyColor(ThemeDefinition.Color.NEUTRAL_700, leftArrow);
            themeEvaluator.applyColor(ThemeDefinition.Color.NEUTRAL_700, rightArrow);
        }
        if (themeEvaluator.hasColor(ThemeDefinition.Color.NEUTRAL_400)) {
            linePaint.setColor(themeEvaluator.getColor(ThemeDefinition.Color.NEUTRAL_400));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Registered only while attached; detaching removes it again.
        getViewTreeObserver().addOnPreDrawListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // Both chevrons are centered vertically using the left chevron's intrinsic height.
        final int t = (getHeight() - leftArrow.getIntrinsicHeight()) / 2;
        final int b = (getHeight() + leftArrow.getIntrinsicHeight()) / 2;

        // The right edge sits at the left padding, so the chevron is drawn inside the padding and
        // lies fully off the canvas when the padding is 0.
        leftArrow.setBounds(getPaddingLeft() - leftArrow.getIntrinsicWidth(), t, getPaddingLeft(), b);
        leftArrow.draw(c);

        // Mirrors the left chevron: its left edge sits at the start of the right padding, so it is
        // hidden when that padding is 0.
        rightArrow.setBounds(getWidth() - getPaddingRight(), t, getWidth() - getPaddingRight() + rightArrow.getIntrinsicWidth(), b);
        rightArrow.draw(c);
    }

    private class Decorator extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Every item except the first gets a left margin and every item except the last gets a
            // right margin, so only the gaps between tabs are widened. With 3 items, position 0
            // gets only a right margin, position 1 gets both, and position 2 gets only a left one.
            int count = state.getItemCount();
            // padding for the item
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.left = parent.getResources().getDimensionPixelSize(R.dimen.watchable_details_tab_item_margin);
            }
            // The pre-decrement turns count into the last adapter position.
            if (parent.getChildAdapterPosition(view) < --count) {
                outRect.right = parent.getResources().getDimensionPixelSize(R.dimen.watchable_details_tab_item_margin);
            }
        }

        @Override
        public void onDraw(Canvas c, final RecyclerView parent, State state) {
            super.onDraw(c, parent, state);
            View selected = null;
            // find the first selected child
            for (int i = 0; i < parent.getChildCount(); i++) {
                final View view = parent.getChildAt(i);
                if (view.isSelected()) {
                    selected = view;
                    break;
                }
            }

            // The base line starts one line padding left of the canvas and ends the same distance
            // past its right edge, so it reaches past both canvas edges.
            final float startX = -parent.getResources().getDimension(R.dimen.watchable_details_tab_line_padding);
            final float endX = c.getWidth() - startX;
            // draw the full-width base line
            final float y = c.getHeight() - linePaint.getStrokeWidth() / 2;
            c.drawLine(startX, y, endX, y, linePaint);
            // draw the "selected" line above the base line
            if (selected != null) {
                // The child's x position already reflects scrolling, so the thick line follows the
                // tab as it moves.
                final float selX = selected.getX();
                final float selEndX = selected.getX() + selected.getWidth();
                final float seY = c.getHeight() - selectedPaint.getStrokeWidth() / 2;
                // draw the line for the selected item separately
                c.drawLine(selX, seY, selEndX, seY, selectedPaint);
            }
        }
    }


    private class LayoutManager extends LinearLayoutManager {

        public LayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void onLayoutCompleted(State state) {
            super.onLayoutCompleted(state);
            // Posted so that setPaddings and the re-enabling of drawing run after this layout pass
            // returns; this ends the frame suppression started by scrollToPosition.
            post(() -> {
                setPaddings();
                TabRecyclerView.this.canDraw = true;
            });
        }

        @Override
        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            // reset padding before scrolling
            TabRecyclerView.this.setPadding(0, getPaddingTop(), 0, getPaddingBottom());
            int result = super.scrollHorizontallyBy(dx, recycler, state);
            // The paddings are recomputed from the new scroll offset, so the chevrons track every
            // scroll step.
            setPaddings();
            return result;
        }

        @Override
        public void scrollToPosition(int position) {
            // disable drawing while scrolling to a pre-set position
            TabRecyclerView.this.canDraw = false;
            super.scrollToPosition(position);
        }


    }

    @Override
    public boolean onPreDraw() {
        return canDraw;
    }
}
