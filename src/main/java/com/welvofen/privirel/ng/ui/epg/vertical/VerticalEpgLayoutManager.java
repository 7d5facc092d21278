/*
 * Lays out a vertical programme guide in a RecyclerView: time runs downward in three-hour
 * sections, and each adapter row, up to columnCount of them, becomes an equal-width column.
 * SectionLayoutState builds the section list around a chosen time, assigns each program to the
 * section holding its start, and tracks which section sits at the top. Layout and scrolling fill
 * from the section just above the current one down to the viewport bottom, while offset,
 * contentStart and contentEnd track the scroll position between fills. VerticalEpgItemDecoration
 * shares that state to draw column lines and hour dividers and to report the visible time window.
 */
package com.welvofen.privirel.ng.ui.epg.vertical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.epg.common.EpgAdapter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import privirel.model.Utility;

public class VerticalEpgLayoutManager extends RecyclerView.LayoutManager {
    private EpgAdapter adapter;
    private long currentTime;
    private int minRowHeight;
    private int columnCount;
    private int offset;
    private int contentStart;
    private int contentEnd;

    /**
     * One time slot whose height is the tallest column's item total but at least minHeight, cached
     * until resetHeight; doFill writes top and layout, and the decoration reads them.
     */
    private static class LayoutSection {
        private int top;
        private int height = -1;
        private final int minHeight;
        private final ZonedDateTime time;
        private final LayoutColumn[] columns;
        private long layout;

        LayoutSection(ZonedDateTime time, int count, int minHeight) {
            this.time = time;
            columns = new LayoutColumn[count];
            this.minHeight = minHeight;
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new LayoutColumn();
            }
        }

        /**
         * The cached value reflects only the views present when it was computed; doFill clears
         * item views after placing them, so the height must be taken right after prepareSection.
         */
        public int getHeight() {
            if (height < 0) {
                height = minHeight;
                for (LayoutColumn col : columns) {
                    height = Math.max(height, col.getHeight());
                }
            }
            return height;
        }

        public void resetHeight() {
            height = -1;
        }
    }

    private static class LayoutColumn {
        private final List<LayoutItem> items = new ArrayList<>();

        public int getHeight() {
            int height = 0;
            for (LayoutItem item : items) {
                height += item.getHeight();
            }
            return height;
        }
    }

    /**
     * row is the adapter row, which becomes the layout column, and column is the item index within
     * that row; cached tells doFill whether view is a detached child to reattach or a fresh view
     * to add.
     */
    private static class LayoutItem {
        private final int row;
        private final int column;
        public View view;
        public boolean cached;

        LayoutItem(int row, int col) {
            this.row = row;
            this.column = col;
        }

        public int getHeight() {
            return view != null ? view.getMeasuredHeight() : 0;
        }
    }

    /**
     * currentIndex is the section laid out at the top with offset zero, lastVisibleIndex is one
     * past the last section filled, and currentLayout stamps the latest fill; a null map means the
     * state must be rebuilt.
     */
    private static class SectionLayoutState {
        private ArrayList<LayoutSection> map;
        private int currentIndex;
        private int lastVisibleIndex;
        private long currentLayout;

        public boolean isValid() {
            return map != null;
        }

        /**
         * Steps exactly one section in the sign of offset, whatever its size, and clamps to the
         * list; for example, move(-5) from index 3 gives 2.
         */
        public void move(int offset) {
            if (offset == 0) {
                return;
            }

            int dir = offset < 0 ? -1 : 1;

            currentIndex += dir;

            if (currentIndex < 0) {
                currentIndex = 0;
            }

            if (currentIndex >= map.size()) {
                currentIndex = map.size() - 1;
            }
        }

        /**
         * Builds sections from local midnight two weeks ago to midnight eight days ahead. The last
         * section starting at or before startTime becomes current with top 0, the one before it
         * sits just above, and later sections stack below. No items are assigned yet, so every
         * height here is minRowHeight until prepareSection recomputes it.
         */
        public void prepare(EpgAdapter adapter, long startTime, int columnCount, int minRowHeight) {
            // Without an adapter a single empty column is built; with one, rows beyond columnCount
            // get no column and their programs are not laid out.
            int rowCount = adapter != null ? Math.min(adapter.getRowCount(), columnCount) : 1;
            TreeMap<ZonedDateTime, LayoutSection> sectionMap = new TreeMap<>();
            ZonedDateTime start = ZonedDateTime.of(LocalDate.now().atStartOfDay().minusWeeks(2), ZoneId.systemDefault());
            ZonedDateTime end = ZonedDateTime.of(LocalDate.now().atStartOfDay().plusWeeks(1).plusDays(1), ZoneId.systemDefault());
            ArrayList<LayoutSection> keys = new ArrayList<>();
            ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault());
            LayoutSection previous = null;
            int currentIndex = 0;
            int offset = 0;
            while (start.isBefore(end)) {
                LayoutSection section = new LayoutSection(start, rowCount, minRowHeight);
                sectionMap.put(start, section);
                keys.add(section);

                if (start.isBefore(now) || start.isEqual(now)) {
                    this.currentIndex = currentIndex;
                    offset = section.getHeight();

                    if (previous != null) {
                        previous.top = -previous.getHeight();
                    }
                } else {
                    section.top = offset;
                    offset += section.getHeight();
                }

                currentIndex++;

                previous = section;
                // plusHours adds elapsed time, so across a clock change a step can land off the
                // three-hour grid, and such an hour steps by two to return to it. For example, if
                // clocks jump from 02:00 to 03:00, 00:00 plus three hours gives 04:00, and 04:00
                // plus two gives 06:00.
                if (start.getHour() % 3 != 0) {
                    start = start.plusHours(2);
                } else {
                    start = start.plusHours(3).withLaterOffsetAtOverlap();
                }
            }

            map = keys;
            if (adapter != null && adapter.getItemCount() != 0) {
                for (int i = 0; i < rowCount; i++) {
                    for (int j = 0; j < adapter.getItemCount(i); j++) {
                        long progStartTime = adapter.getStartTime(i, j);
                        // Each program goes into the section containing its start: 14:37 truncates
                        // to 14:00, then drops 14 % 3 = 2 hours to reach 12:00. A program running
                        // past its section still appears only there.
                        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(progStartTime), ZoneId.systemDefault())
                                .truncatedTo(ChronoUnit.HOURS);
                        ZonedDateTime floor = time.minusHours(time.getHour() % 3);
                        // minusHours also counts elapsed time, so across a clock change the result
                        // can be off the grid; such an hour is moved up by one.
                        if (floor.getHour() % 3 != 0) {
                            floor = floor.plusHours(1);
                        }

                        // Start times outside the built range, or floors that match no section
                        // start, are logged and skipped.
                        LayoutSection section = sectionMap.get(floor);
                        if (section != null) {
                            section.columns[i].items.add(new LayoutItem(i, j));
                        } else {
                            Utility.Log.w(TAG, "no slot found for " + floor);
                        }
                    }
                }
            }
        }

        public void reset() {
            map = null;
            lastVisibleIndex = 0;
            currentIndex = 0;
            currentLayout = 0L;
        }

        private static final String TAG = SectionLayoutState.class.getSimpleName();
    }

    /**
     * Draws under the items: vertical lines between columns, then, for each section placed by the
     * latest fill, a horizontal divider with its hour label at the top right of every column. It
     * also records the start times of the first and last sections it reaches as currentTimeWindow.
     */
    public static class VerticalEpgItemDecoration extends RecyclerView.ItemDecoration {
        private final SectionLayoutState layoutState;
        private final Paint linePaint;
        private final TextPaint textPaint;
        private boolean textSizeDirty = true;
        private int textHeight;
        private int textPadding = 30;
        private int columnCount;
        private int offset;
        private Pair currentTimeWindow;

        VerticalEpgItemDecoration(SectionLayoutState layoutState) {
            this.layoutState = layoutState;
            linePaint = new Paint();
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(1f);
            textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(90f);
            offset = 0;
        }

        /**
         * Labels are right-aligned inside each column, textPadding from its right edge, with the
         * baseline one text height plus padding below the line.
         */
        private void drawDivider(Canvas c, float columnWidth, int y, String timeLabel) {
            c.drawLine(0, y, c.getWidth(), y, linePaint);
            float labelWidth = textPaint.measureText(timeLabel);
            for (int i = 0; i < columnCount; i++) {
                c.drawText(timeLabel, (i + 1) * columnWidth - labelWidth - textPadding, y + getTextHeight() + textPadding, textPaint);
            }
        }

        private Pair getCurrentTimeWindow() {
            return currentTimeWindow;
        }

        /**
         * Measured once from the bounds of the digit glyphs, since labels hold only hour digits,
         * then cached.
         */
        private int getTextHeight() {
            if (textSizeDirty) {
                Rect bounds = new Rect();
                textPaint.getTextBounds("1234567890", 0, 10, bounds);
                textHeight = bounds.bottom - bounds.top;
                textSizeDirty = false;
            }

            return textHeight;
        }

        private void setColumnCount(int count) {
            columnCount = count;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            float columnWidth = (float) c.getWidth() / (float) columnCount;
            for (float x = 0f; x < c.getWidth(); x += columnWidth) {
                c.drawLine(x, 0, x, c.getHeight(), linePaint);
            }

            if (!layoutState.isValid()) {
                return;
            }

            // Starts at the section above the current one, as doFill does, and skips any section
            // whose stamp is not from the latest fill.
            int index = Math.max(layoutState.currentIndex - 1, 0);
            int startY = Integer.MIN_VALUE;
            long start = -1;
            long end = -1;
            while (startY < c.getHeight() && index < layoutState.map.size()) {
                LayoutSection section = layoutState.map.get(index);
                if (index < 0 || section.layout != layoutState.currentLayout) {
                    ++index;
                    continue;
                }
                // top holds the section's y plus the offset at fill time, so subtracting the
                // offset updated by scrolling gives its on-screen y.
                startY = section.top - offset;
                // The window starts at the first section whose bottom lies below the top of the
                // canvas; end moves on to each later section reached.
                if (start < 0 && startY + section.getHeight() > 0) {
                    start = section.time.toInstant().toEpochMilli();
                }

                end = section.time.toInstant().toEpochMilli();

                // Draws only when the label band under the line overlaps the canvas; the label is
                // the bare hour, for example 15 for a 15:00 section.
                if (startY + getTextHeight() + textPadding >= 0 && startY <= c.getHeight()) {
                    String timeString = String.valueOf(section.time.getHour());
                    drawDivider(c, columnWidth, startY, timeString);
                }

                index++;
            }

            // With a single section reached, both bounds move three hours on; for example, a lone
            // 12:00 section yields a window from 15:00 to 15:00.
            if (end == start) {
                start += 10800000L; // + 3h
                end = start;
            }

            if (currentTimeWindow == null || (long) currentTimeWindow.first != start || (long) currentTimeWindow.second != end) {
                currentTimeWindow = Pair.create(start, end);
            }
        }

        public void setDividerColor(int color) {
            linePaint.setColor(color);
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setTextColor(int color) {
            textPaint.setColor(color);
        }

        public void setTextPadding(int padding) {
            textPadding = padding;
        }

        public void setTextSize(float size) {
            textPaint.setTextSize(size);
        }

        public void setTypeFace(Typeface typeFace) {
            textPaint.setTypeface(typeFace);
        }
    }

    /**
     * Children detached during fill, keyed by adapter position, so that prepareSection can reuse
     * them instead of binding new views.
     */
    private SparseArray viewCache = new SparseArray();
    private SectionLayoutState layoutState = new SectionLayoutState();
    private VerticalEpgItemDecoration itemDecoration = new VerticalEpgItemDecoration(layoutState);

    public VerticalEpgLayoutManager() {
        currentTime = (new Date()).getTime();
        minRowHeight = 150;
        setColumnCount(3);
    }

    /**
     * RecyclerView calls this constructor when the layout manager is named in XML. Styled
     * attributes override the minimum row height (default 85dp), label size (50dp), label padding
     * (26dp), label colour and divider colour, both colours defaulting to black.
     */
    public VerticalEpgLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalEpgLayoutManager, defStyleAttr, defStyleRes);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        minRowHeight = a.getDimensionPixelSize(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, metrics));
        itemDecoration.setTextColor(a.getColor(2, Color.BLACK));
        itemDecoration.setTextSize(a.getDimension(4, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics)));
        itemDecoration.setTextPadding(a.getDimensionPixelSize(3, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, metrics)));
        itemDecoration.setDividerColor(a.getColor(0, Color.BLACK));
        a.recycle();
    }

    /**
     * Prepares sections from the one above the current section until the accumulated height
     * reaches the viewport bottom or the list ends; the section above is not counted because it
     * lies wholly above the top.
     */
    private void doFill(RecyclerView.Recycler recycler) {
        if (!layoutState.isValid() || layoutState.map.isEmpty()) {
            return;
        }

        LayoutSection section;
        int height = -offset;
        int idx = Math.max(layoutState.currentIndex - 1, 0);
        int i;
        for (i = idx; height < getHeight() && i < layoutState.map.size(); ++i) {
            section = prepareSection(recycler, i);
            if (i != layoutState.currentIndex - 1 || layoutState.currentIndex == 0) {
                height += section.getHeight();
            }
        }

        layoutState.lastVisibleIndex = i;

        // For example, with a 300 px section above and offset 40, content begins at -340, which
        // puts the current section's top at -40.
        int contentStart;
        if (layoutState.currentIndex > 0) {
            section = layoutState.map.get(idx);
            contentStart = -section.getHeight() - offset;
        } else {
            contentStart = -this.offset;
        }

        // The wall-clock time serves as a stamp that tells the decoration which sections this pass
        // placed.
        long currentLayout = System.currentTimeMillis();
        layoutState.currentLayout = currentLayout;
        this.contentStart = contentStart;

        // Each column stacks its items from the section's top; the section then advances by its
        // full height, so shorter columns leave empty space below their last item.
        for (i = idx; i < layoutState.lastVisibleIndex; ++i) {
            section = layoutState.map.get(i);
            section.top = contentStart + offset;
            section.layout = currentLayout;
            int x = 0;
            for (LayoutColumn column : section.columns) {
                int y = contentStart;
                for (LayoutItem item : column.items) {
                    View view = item.view;
                    if (item.cached) {
                        attachView(view);
                    } else {
                        addView(view);
                    }

                    layoutDecorated(view, x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
                    y += view.getMeasuredHeight();

                    // Dropping the reference keeps sections from holding views after the pass,
                    // while the height cached earlier stays in effect.
                    item.view = null;
                }

                x += getWidth() / columnCount;
            }

            contentStart += section.getHeight();
        }

        // The bottom of the last placed section, used to clamp scrolling at the end of the list.
        contentEnd = contentStart;
    }

    private void ensureLayoutState() {
        if (!layoutState.isValid()) {
            layoutState.prepare(adapter, currentTime, columnCount, minRowHeight);
        }
    }

    /**
     * Detaches the current children into viewCache so doFill can reuse those still visible; any
     * views it does not claim are recycled afterwards, and the cache is emptied. After
     * onLayoutChildren scraps all views there are no children, so every view comes from the
     * recycler.
     */
    private void fill(RecyclerView.Recycler recycler) {
        if (getChildCount() != 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                viewCache.put(lp.getViewAdapterPosition(), child);
            }

            for (int i = 0; i < viewCache.size(); i++) {
                detachView((View) viewCache.valueAt(i));
            }
        }

        doFill(recycler);

        for (int i = 0; i < viewCache.size(); i++) {
            View removedCachedView = (View) viewCache.valueAt(i);
            recycler.recycleView(removedCachedView);
        }

        viewCache.clear();
    }

    /**
     * Binds or reuses a view for every item of the section. The width used is all but one column,
     * so each item is measured to one column's width; for example, 600 of 900 px used with three
     * columns leaves 300. Resetting the height afterwards makes getHeight measure these views.
     */
    private LayoutSection prepareSection(RecyclerView.Recycler recycler, int position) {
        LayoutSection section = layoutState.map.get(position);

        for (LayoutColumn column : section.columns) {
            for (LayoutItem item : column.items) {
                int pos = adapter.getItemPosition(item.row, item.column);
                View view = (View) viewCache.get(pos);
                if (view == null) {
                    view = recycler.getViewForPosition(pos);
                    recycler.bindViewToPosition(view, pos);
                    measureChildWithMargins(view, getWidth() * (columnCount - 1) / columnCount, 0);
                    item.cached = false;
                } else {
                    viewCache.remove(pos);
                    item.cached = true;
                }

                item.view = view;
            }
        }

        section.resetHeight();

        return section;
    }

    /**
     * Any adapter that is not an EpgAdapter is treated as none, which leaves a single empty
     * column.
     */
    private void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter instanceof EpgAdapter ? (EpgAdapter) adapter : null;
        layoutState.reset();
        ensureLayoutState();
    }

    public boolean canScrollVertically() {
        return true;
    }

    @NonNull
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The start and end section times in epoch milliseconds as boxed Longs, or null until the
     * decoration has drawn once.
     */
    public Pair getCurrentTimeWindow() {
        return itemDecoration.getCurrentTimeWindow();
    }

    public VerticalEpgItemDecoration getTimelineDecoration() {
        return itemDecoration;
    }

    @Override
    public void onAdapterChanged(@Nullable RecyclerView.Adapter oldAdapter, @Nullable RecyclerView.Adapter newAdapter) {
        setAdapter(newAdapter);
        // Views bound by the old adapter are dropped; the section grid has already been rebuilt
        // for the new one.
        removeAllViews();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Index 0 puts the timeline first among the RecyclerView's decorations, and setAdapter
        // picks up any adapter set before attachment.
        view.addItemDecoration(itemDecoration, 0);
        setAdapter(view.getAdapter());
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(itemDecoration);
    }

    /**
     * Any data change invalidates the section grid, and the next layout rebuilds it from
     * currentTime.
     */
    @Override
    public void onItemsAdded(@NonNull RecyclerView recyclerView, int positionStart, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onItemsChanged(@NonNull RecyclerView recyclerView) {
        layoutState.reset();
    }

    @Override
    public void onItemsMoved(@NonNull RecyclerView recyclerView, int from, int to, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onItemsRemoved(@NonNull RecyclerView recyclerView, int positionStart, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onItemsUpdated(@NonNull RecyclerView recyclerView, int positionStart, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The pre-layout pass is skipped while nothing is laid out. Filling waits until the
        // state's item count agrees with the adapter's, since sections index the adapter directly;
        // otherwise this pass leaves no views.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
        } else if (getChildCount() != 0 || !state.isPreLayout()) {
            ensureLayoutState();
            detachAndScrapAttachedViews(recycler);
            if (adapter != null && state.getItemCount() == adapter.getItemCount()) {
                fill(recycler);
            }
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);

        if (adapter == null) {
            return;
        }

        // Every measure rebuilds the grid. Scrolling keeps currentTime at the current section's
        // start, so the rebuild keeps that section on top, and the retained offset keeps the
        // scroll position.
        layoutState.reset();
        ensureLayoutState();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!layoutState.isValid()) {
            return 0;
        }

        // At the first section, dy may not go below contentStart, which equals -offset there, so
        // offset stays non-negative; at the last section, content may not end above the viewport
        // bottom.
        if (layoutState.currentIndex == 0) {
            // top edge
            dy = Math.max(dy, contentStart);
        } else if (layoutState.lastVisibleIndex == layoutState.map.size()) {
            // bottom edge
            dy = Math.min(dy, contentEnd - getHeight());
        }

        offsetChildrenVertical(-dy);

        offset += dy;
        contentStart -= dy;
        contentEnd -= dy;

        // The section above has scrolled fully into view, so it becomes current with offset zero
        // and the grid is refilled from it.
        if (contentStart >= 0 && layoutState.currentIndex > 0) {
            offset = 0;
            layoutState.move(-1);
            currentTime = layoutState.map.get(layoutState.currentIndex).time.toInstant().toEpochMilli();

            fill(recycler);
        } else if (contentEnd <= getHeight() && layoutState.lastVisibleIndex < layoutState.map.size()) {
            int height = layoutState.map.get(layoutState.currentIndex).getHeight();
            if (offset > height) {
                offset -= height;
                layoutState.move(1);
                currentTime = layoutState.map.get(layoutState.currentIndex).time.toInstant().toEpochMilli();
            }

            fill(recycler);
        }

        itemDecoration.setOffset(offset);

        return dy;
    }

    /**
     * Widths and decoration lines use the new count at once; the section grid keeps its columns
     * until it is next rebuilt.
     */
    public void setColumnCount(int count) {
        columnCount = count;
        itemDecoration.setColumnCount(count);
    }

    /**
     * Moves the anchor and returns to the top of the section holding it; force repeats this for an
     * unchanged time. No layout is requested here, so the change shows on the next layout pass.
     */
    public void setCurrentTime(long timeMillis, boolean force) {
        if (timeMillis != currentTime || force) {
            currentTime = timeMillis;
            offset = 0;
            itemDecoration.setOffset(offset);
            layoutState.reset();
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
