/*
 * Lays out adapter items in a grid in which each adapter row sits at a fixed height plus spacing,
 * and each item's left edge and width come from its start and end times. A shared TimeWindowHelper
 * maps milliseconds to pixels through a zero time, a pixel offset and a pinch-zoom scale. The
 * layout code, both smooth scrollers and the item decoration all read it; the decoration draws
 * hour dividers, hour labels and a current-time marker. A cached timetable holds each row's first
 * flat adapter position, its item count and the index of its first item still in view. Adapter
 * changes discard it, and ensureLayoutState rebuilds it lazily. Scrolling shifts the attached
 * children and calls fill only once the thresholds that the last fill recorded are crossed.
 */
package com.welvofen.privirel.ng.ui.epg.horizontal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.ui.epg.common.EpgAdapter;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Vertical scrolling is tracked as a pixel position over rows, and horizontal scrolling as the
 * helper's pixel offset. Adapter positions are flat: a row's first item has the position held in
 * that row's Data offset.
 */
public class EpgLayoutManager extends RecyclerView.LayoutManager
{

    /**
     * The same instance is handed to the decoration and to EpgSmoothScroller, so zoom and offset
     * changes reach drawing and animated scrolls without being copied.
     */
    private final TimeWindowHelper timeWindowHelper;
    private final EpgItemDecoration itemDecoration;

    private EpgAdapter adapter;
    private RecyclerView recyclerView;
    private View paddingBuddy;

    /**
     * Arrays set to null mean the timetable is stale; ensureLayoutState rebuilds them on the next
     * call that needs them.
     */
    private LayoutState layoutState = new LayoutState();
    /**
     * Keyed by flat adapter position, it holds the children detached during one fill so that items
     * still in view are reattached rather than rebound. It is emptied at the end of every fill.
     */
    private SparseArray viewCache = new SparseArray();

    /**
     * Pixels scrolled down from the top of the first row, kept between 0 and the maximum scroll by
     * scrollVerticallyBy.
     */
    private int verticalPosition;
    /**
     * These four thresholds are written at the end of fill; the scroll methods compare against
     * them to decide whether another fill is needed.
     */
    private int nextVerticalFillDown;
    private int nextVerticalFillUp;
    private long nextHorizontalFillLeft;
    private long nextHorizontalFillRight;

    private int rowHeight;
    /**
     * The default of 5 is replaced by the styled attribute in the constructor.
     */
    private int rowSpacing = 5;

    private Handler handler;

    private ScaleGestureDetector scaleDetector;
    /**
     * Restored state is held here until the next non-pre-layout onLayoutChildren applies it,
     * because sizes and the adapter may not be known at restore time.
     */
    private SavedState pendingSavedState = null;

    // Min and max time limits (ms) for horizontal scrolling.
    // By default any value is allowed; these can be set via setLimits.
    private long startTime = 0;
    private long endTime = Long.MAX_VALUE;

    /**
     * Styled attributes are read by raw index, with defaults scaled by screen density: a row
     * height of 10 dp, a row spacing of 5 dp and a text size of 15 dp. The decoration must exist
     * before the reads, since most of the values are forwarded to it.
     */
    public EpgLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        timeWindowHelper = new TimeWindowHelper(context);
        handler = new Handler();
        itemDecoration = new EpgItemDecoration(context, timeWindowHelper, handler);
        verticalPosition = 0;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EpgLayoutManager, defStyleAttr, defStyleRes);
        float pixelDensity = context.getResources().getDisplayMetrics().density;

        // read attributes (indices into R.styleable.EpgLayoutManager)
        rowHeight = a.getDimensionPixelSize(2, (int) (pixelDensity * 10));
        rowSpacing = a.getDimensionPixelSize(3, (int) (pixelDensity * 5));

        itemDecoration.setTextColor(a.getColor(10, Color.BLACK));
        itemDecoration.setTextSize(a.getDimension(14, pixelDensity * 15));
        itemDecoration.setDividerWidth(a.getDimension(5, 1));
        itemDecoration.setDividerColor(a.getColor(4, Color.BLACK));
        itemDecoration.setTextMarginTop(a.getDimension(13, 0));
        itemDecoration.setTextMarginBottom(a.getDimension(11, 0));
        itemDecoration.setTextMarginLeft(a.getDimension(12, 10));
        itemDecoration.setContentMarginTop(a.getDimension(1, 0));
        itemDecoration.setContentMarginBottom(a.getDimension(0, 0));
        itemDecoration.setCurrentTimeIndicatorColor(a.getColor(6, Color.BLACK));
        itemDecoration.setCurrentTimeIndicatorHorizontalStrokeWidth(a.getDimension(7, 0));
        itemDecoration.setCurrentTimeIndicatorHorizontalWidth(a.getDimension(8, 0));
        itemDecoration.setCurrentTimeIndicatorVerticalStrokeWidth(a.getDimension(9, 0));

        // The TypedArray must not be touched after recycle, so every read comes before this line.
        a.recycle();
    }

    @Override
    public boolean canScrollHorizontally() { return true; }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns the start and end times covered by the content width. On the first call with a
     * positive width while adjustCenter is set, it also moves the offset so that the zero time
     * lands in the middle.
     */
    public Pair<Long, Long> getCurrentTimeWindow() {
        return timeWindowHelper.getTimeWindow(getWidth() - getPaddingLeft() - getPaddingRight());
    }

    public int getRowSpacing() {
        return rowSpacing;
    }

    public EpgItemDecoration getTimelineDecoration() {
        return itemDecoration;
    }

    /**
     * The old children belong to the previous adapter, so all of them are removed; setAdapter has
     * already discarded the timetable.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        setAdapter(newAdapter);
        removeAllViews();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.setClipToPadding(true);
        view.addItemDecoration(itemDecoration, 0);
        setAdapter(view.getAdapter());
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The pinch changes the scale around the gesture's focus x and asks for a full
                // layout, because every item width depends on the scale.
                timeWindowHelper.setScale(detector.getScaleFactor(), detector.getFocusX());
                requestLayout();
                return true;
            }
        });

        view.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
            {
                // Every event is fed to the detector, but the touch stream is claimed only while a
                // pinch is in progress, so one-finger drags still reach the RecyclerView's own
                // scrolling.
                scaleDetector.onTouchEvent(e);
                return scaleDetector.isInProgress();
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e)
            {
                scaleDetector.onTouchEvent(e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
            {}
        });

        // Held so that ensurePadding, the view-holder lookup in fill and the smooth scrollers can
        // reach the view; it is cleared on detach.
        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Passing null drops every pending callback on this handler, including the decoration's
        // scheduled redraw, so nothing invalidates a detached view.
        handler.removeCallbacksAndMessages(null);
        view.removeItemDecoration(itemDecoration);

        recyclerView = null;
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        // Any change to the items can change row lengths and flat positions, so the timetable is
        // discarded and rebuilt when next needed.
        layoutState.reset();
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        layoutState.reset();
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no items, all children are scrapped and no timetable is built.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        // A pre-layout pass with nothing attached has nothing to animate from, so it is skipped.
        if (getChildCount() == 0 && state.isPreLayout())
        {
            return;
        }


        // The order matters: the timetable must exist before a restored position is applied, and
        // the position must be final before fill computes which rows and items are in view.
        ensureLayoutState();
        updatePositionFromPendingData(state);

        // Every child is scrapped first, so fill starts from an empty view and pulls scrapped
        // views back through the recycler.
        detachAndScrapAttachedViews(recycler);
        fill(recycler);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // The timetable is rebuilt after every measure, because a new width changes the time
        // window and with it each row's first visible index.
        super.onMeasure(recycler, state, widthSpec, heightSpec);

        if (adapter == null)
        {
            return;
        }

        layoutState.reset();
        ensureLayoutState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState)
        {
            // The state is only stored here; updatePositionFromPendingData applies it during the
            // requested layout.
            pendingSavedState = (SavedState) state;
            requestLayout();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // A restored state that has not been applied yet is returned as a copy, so that saving
        // twice before a layout keeps it.
        if (pendingSavedState != null)
        {
            return new SavedState(pendingSavedState);
        }

        SavedState state = new SavedState();
        // Without children there is no meaningful position, so the state is marked invalid (-1),
        // and restoring it later leaves the current position alone.
        if (getChildCount() > 0)
        {
            ensureLayoutState();
            state.verticalPosition = verticalPosition;
            state.timeWindowZero = timeWindowHelper.zero;
            state.timeWindowOffset = timeWindowHelper.offset;
            state.timeWindowScale = timeWindowHelper.scale;
        }
        else
        {
            state.invalidatePosition();
        }

        return state;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        ensurePadding();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        Pair<Long, Long> window = timeWindowHelper.getTimeWindow(width);
        int windowStart = timeWindowHelper.getTimePosition(startTime);
        int windowEnd = timeWindowHelper.getTimePosition(endTime);

        // The scroll stops outright when the start limit sits exactly at the left edge and the
        // user scrolls left, or when the end limit sits exactly at the right edge and the user
        // scrolls right.
        if (windowStart == 0 && dx < 0 || windowEnd == width && dx > 0)
        {
            return 0;
        }
        else
        {
            if (dx < 0)
            {
                dx = Math.max(dx, windowStart);
            }
            else if (dx > 0)
            {
                dx = Math.min(dx, windowEnd - width);
            }
        }

        // Content moves opposite to the scroll, so the children and the time offset both move by
        // -dx.
        dx = -dx;
        offsetChildrenHorizontal(dx);
        timeWindowHelper.addOffset(dx);

        // A rebuilt timetable has already run findCurrentIndices. Otherwise the per-row indices
        // must be moved to match the shifted window.
        if (!ensureLayoutState())
        {
            findCurrentIndices();
        }
        // The thresholds come from the start and end times of the items the last fill visited.
        // Reaching them means items may need to be added or dropped.
        if (window.first <= nextHorizontalFillLeft || window.second >= nextHorizontalFillRight)
        {
            fill(recycler);
        }

        return -dx;
    }

    /**
     * Shifts the offset so that the given time lands at half the full view width. If the time sits
     * at x = 1500 in a 1080-wide view, the offset changes by -(1500 - 540) = -960, and the time
     * moves to x = 540.
     */
    public void scrollToTime(long time)
    {
        timeWindowHelper.addOffset(-(timeWindowHelper.getTimePosition(time) - getWidth() / 2));
        requestLayout();
    }

    /**
     * Scrolls vertically by the given amount, clamped to the content bounds, and returns the amount actually
     * scrolled. Calls {@link #fill(androidx.recyclerview.widget.RecyclerView.Recycler)} when the laid out rows
     * no longer cover the visible area.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        ensurePadding();
        int rowCount = adapter.getRowCount();
        // The maximum scroll is the total content height minus the visible height. With 20 rows of
        // 100 px and 10 px spacing, the content is 2000 + 190 = 2190 px, so a visible height of
        // 800 gives 1390. When the content is shorter than the view this is negative, and a
        // downward scroll from 0 returns 0.
        int maxScroll = rowHeight * rowCount + rowSpacing * (rowCount - 1) - (getHeight() - getPaddingTop() - getPaddingBottom());

        if (verticalPosition == 0 && dy < 0 || verticalPosition >= maxScroll && dy > 0)
        {
            return 0;
        }

        // The step is clamped so the position stays within 0..maxScroll. At 1300 with dy 200 and a
        // maximum of 1390, only 90 px are scrolled.
        int nextPos = verticalPosition + dy;
        if (nextPos > maxScroll)
        {
            dy = maxScroll - verticalPosition;
        }
        else if (nextPos < 0)
        {
            dy = -verticalPosition;
        }

        verticalPosition += dy;
        // Children move opposite to the scroll, so the offset applied to them is negated. The
        // positive consumed amount is returned at the end.
        dy = -dy;

        offsetChildrenVertical(dy);
        ensureLayoutState();

        // A new fill runs only when the position reaches the top of the first row laid out, or the
        // point where the last row laid out would no longer reach the bottom edge.
        if (verticalPosition <= nextVerticalFillUp || verticalPosition >= nextVerticalFillDown)
        {
            fill(recycler);
        }

        return -dy;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // An adapter that is not an EpgAdapter is stored as null; createTimetable then builds
        // empty arrays, and fill lays out nothing.
        this.adapter = adapter instanceof EpgAdapter ? (EpgAdapter) adapter : null;

        layoutState.reset();
        ensureLayoutState();
    }

    public void setAdjustCenter(boolean adjustCenter)
    {
        // When set, the next getTimeWindow call with a positive width re-centres the zero time.
        timeWindowHelper.adjustCenter = adjustCenter;
    }

    /**
     * The limits are milliseconds and are read only by scrollHorizontallyBy.
     */
    public void setLimits(long min, long max)
    {
        startTime = min;
        endTime = max;
    }

    /**
     * The buddy view receives the same top and bottom padding as the list, so its content lines up
     * with the rows between the label bands.
     */
    public void setPaddingBuddy(View buddy) {
        paddingBuddy = buddy;
        ensurePadding();
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }

    /**
     * Each row gets its first flat adapter position: rows with 3, 5 and 2 items get offsets 0, 3
     * and 8. Indices start at -1, meaning no visible item has been found yet. A null adapter
     * yields empty arrays of equal length, which still count as valid.
     */
    private static void createTimetable(LayoutState layoutState, EpgAdapter adapter) {

        if (adapter == null) {
            layoutState.timeTable = new Data[]{};
            layoutState.indices = new int[]{};
            return;
        }

        Data[] timetable = new Data[adapter.getRowCount()];
        layoutState.indices = new int[timetable.length];
        Arrays.fill(layoutState.indices, -1);

        int offset = 0;
        for (int i = 0; i < timetable.length; i++) {
            int length = adapter.getItemCount(i);
            timetable[i] = new Data(offset, i, length);
            offset += length;
        }

        layoutState.timeTable = timetable;
    }


    /**
     * Converts the row index into a pixel position and animates there from the current position.
     * It does nothing while the manager is detached.
     */
    public void smoothScrollToChannelIndex(final int channelIndex)
    {
        if (recyclerView == null)
        {
            return;
        }

        EpgChannelSmoothScroller scroller = new EpgChannelSmoothScroller(recyclerView.getContext(), verticalPosition, getVerticalPositionForRow(channelIndex));
        startSmoothScroll(scroller);
    }

    public void smoothScrollToTime(long time)
    {
        // The scroller animates the offset until the given time sits at the middle of the view
        // width.
        EpgSmoothScroller scroller = new EpgSmoothScroller(recyclerView.getContext(), timeWindowHelper, time, getWidth());
        startSmoothScroll(scroller);
    }

    /**
     * The pixel position of a row's top edge: row 3 with 100 px rows and 10 px spacing is at 330.
     */
    private int getVerticalPositionForRow(int row)
    {
        return row * rowHeight + row * rowSpacing;
    }

    /**
     * Returns true only when it rebuilt the timetable, so scrollHorizontallyBy can skip a second
     * index search.
     */
    private boolean ensureLayoutState() {
        if (!layoutState.isValid()) {
            createTimetable(layoutState, adapter);
            findCurrentIndices();

            return true;
        }

        return false;
    }

    /**
     * Top and bottom padding come from the decoration's label height plus its margins. They are
     * applied only when the current values differ, to both the list and the optional buddy view.
     */
    private void ensurePadding() {
        int topPadding = itemDecoration.getRequiredSpaceTop();
        int bottomPadding = itemDecoration.getRequiredSpaceBottom();

        if (recyclerView != null && (getPaddingTop() != topPadding || getPaddingBottom() != bottomPadding)) {
            recyclerView.setPadding(getPaddingLeft(), topPadding, getPaddingRight(), bottomPadding);
        }

        if (paddingBuddy != null && (paddingBuddy.getPaddingTop() != topPadding || paddingBuddy.getPaddingBottom() != bottomPadding)) {
            paddingBuddy.setPadding(paddingBuddy.getPaddingLeft(), topPadding, paddingBuddy.getPaddingRight(), bottomPadding);
        }
    }

    /**
     * Every child is detached into viewCache by adapter position. The rows in view are then walked
     * from each row's first visible item to the right, until an item starts after the window end.
     * A cached view is reattached where it already is; a missing one is fetched, sized from its
     * times and laid out. Whatever is left in the cache afterwards is recycled.
     */
    private void fill(RecyclerView.Recycler recycler) {
        if (getChildCount() != 0) {
            for (int i = 0; i < getChildCount(); ++i) {
                View view = getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                // The adapter position is the key that matches the flat id computed below from a
                // row's offset plus the item index.
                viewCache.put(params.getViewAdapterPosition(), view);
            }

            for (int i = 0; i < viewCache.size(); ++i) {
                View view = (View) viewCache.valueAt(i);
                // Detaching instead of removing keeps each view ready to be reattached cheaply if
                // it is still in view.
                detachView(view);
            }
        }

        ensurePadding();
        int top = getPaddingTop();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // This is the bottom edge of the content area, measured from the top of the view.
        int height = getHeight() - getPaddingBottom();

        Pair<Long, Long> timeWindow = timeWindowHelper.getTimeWindow(width);
        int spacedRowHeight = rowHeight + rowSpacing;
        // The first row and how far it is scrolled past: at a position of 250 with 110 px per row,
        // row 2 starts 30 px above the top padding.
        int startRow = verticalPosition / spacedRowHeight;
        int startRowOffset = verticalPosition % (spacedRowHeight);
        // Despite its name, this holds the visible content height in pixels.
        int rowCount = height - getPaddingTop();
        // The extra row covers the partly visible row at the bottom. An 800 px area with 110 px
        // rows gives 7 + 1, so rows 2 to 10 are visited when the first is row 2.
        int endRow = startRow + rowCount / spacedRowHeight + 1;
        // Both thresholds start at Integer.MAX_VALUE and take the minimum over every item visited,
        // including the first one that lies past the window.
        long nextLeft = Integer.MAX_VALUE;
        long nextRight = Integer.MAX_VALUE;

        // The loop is bounded by the number of rows, so the rows near the end of the list are not
        // read past the array.
        for (int i = startRow; i <= Math.min(endRow, layoutState.indices.length - 1); ++i) {
            int rowTop = top + (i - startRow) * spacedRowHeight - startRowOffset;

            // An index of -1 means the row is empty or none of its items end after the window
            // start.
            if (layoutState.indices[i] < 0) {
                continue;
            }

            // chunkLast and inChunk give the first and last flags passed to onPostBindViewHolder:
            // inChunk counts from the row's first visible item, and chunkLast is the row's final
            // item.
            int chunkLast = layoutState.timeTable[i].length - 1;
            for (int j = layoutState.indices[i], inChunk = 0; j < layoutState.timeTable[i].length; ++j, ++inChunk) {
                boolean last = j == chunkLast;

                Data data = layoutState.timeTable[i];
                long start = data.getStartTime(adapter, j);
                long end = data.getEndTime(adapter, j);

                nextLeft = Math.min(nextLeft, start);
                nextRight = Math.min(nextRight, end);

                // An item starting after the window end stops the row, after its times have
                // already been folded into the thresholds.
                if (start > timeWindow.second) {
                    break;
                }

                // The flat adapter position is the row's offset plus the item index within the
                // row.
                int id = data.offset + j;

                View view = (View) viewCache.get(id);
                if (view == null) {
                    view = recycler.getViewForPosition(id);

                    addView(view);

                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                    int oldWidth = layoutParams.width;
                    int left = timeWindowHelper.getTimePosition(start);
                    int right = timeWindowHelper.getTimePosition(end);
                    // Width is the pixel span of the item's times, so an item from x = 100 to x =
                    // 420 is 320 px wide, while the height is always the row height.
                    layoutParams.width = right - left;
                    layoutParams.height = rowHeight;
                    // When the width differs from the previous layout params and the view carries
                    // no just-bound tag, the view is bound again for the same position.
                    if (oldWidth != layoutParams.width && view.getTag(R.id.epg_adapter_just_bound_tag) == null) {
                        recycler.bindViewToPosition(view, id);
                    }

                    // A view carrying the just-bound tag gets the adapter's post-bind call with
                    // its final size and row-edge flags. The tag is then cleared, so the call runs
                    // once for each time the tag is set.
                    if (view.getTag(R.id.epg_adapter_just_bound_tag) != null)
                    {
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                        adapter.onPostBindViewHolder(holder, id, layoutParams.width, layoutParams.height, inChunk == 0, last);
                        view.setTag(R.id.epg_adapter_just_bound_tag, null);
                    }

                    measureChildWithMargins(view, 0, 0);
                    // The placement comes from the time positions and the row top rather than from
                    // the measured size; layoutDecorated also accounts for decoration insets.
                    layoutDecorated(view, left, rowTop, right, rowTop + rowHeight);
                } else {
                    // A cached view is already where the scroll moved it, so it is only
                    // reattached. Removing it from the cache keeps it from being recycled below.
                    attachView(view);
                    viewCache.remove(id);
                }
            }
        }

        // The scroll position at which the top of row endRow would reach the content's bottom
        // edge.
        nextVerticalFillDown = verticalPosition + top + (endRow - startRow) * (spacedRowHeight) - startRowOffset - height;
        // The scroll position at which the top of the first row laid out reaches the top padding.
        nextVerticalFillUp = verticalPosition - startRowOffset;
        nextHorizontalFillLeft = nextLeft;
        nextHorizontalFillRight = nextRight;

        // Views left in the cache were not reached in this pass, so they go back to the recycler.
        for (int i = 0; i < viewCache.size(); ++i) {
            View view = (View) viewCache.valueAt(i);
            recycler.recycleView(view);
        }

        viewCache.clear();
    }

    /**
     * Points each row's index at its first item whose end time is after the window start. If items
     * end at 10:00, 11:00 and 12:00 and the window starts at 10:30, the index becomes 1. The
     * search goes forward when the index is unset or its item already ended. It goes backward when
     * the indexed item starts after the window start, which is what a leftward scroll produces.
     */
    private void findCurrentIndices() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        Pair<Long, Long> timeWindow = timeWindowHelper.getTimeWindow(width);

        for (int i = 0; i < layoutState.timeTable.length; i++) {
            int index = layoutState.indices[i];
            Data data = layoutState.timeTable[i];

            // In the forward case, when no item ends after the window start, the index keeps its
            // old value, which is -1 for an unset row.
            if (index == -1 || data.getEndTime(adapter, index) < timeWindow.first) {
                if (index < 0)
                {
                    index = 0;
                }
                for (; index < data.length; index++) {
                    if (data.getEndTime(adapter, index) > timeWindow.first) {
                        layoutState.indices[i] = index;
                        break;
                    }
                }
            } else if (data.getStartTime(adapter, index) > timeWindow.first) {
                // Walking back, each earlier item that still ends after the window start becomes
                // the index, so the last one assigned is the earliest such item.
                index--;
                while (index >= 0 && data.getEndTime(adapter, index) > timeWindow.first) {
                    layoutState.indices[i] = index;
                    index--;
                }
            }
        }
    }

    /**
     * Applies a pending restored state to the time window and the (clamped) vertical position.
     */
    private void updatePositionFromPendingData(RecyclerView.State state) {
        // The restore runs only in a real layout pass, and the pending state is cleared
        // afterwards, so it is applied at most once.
        if (!state.isPreLayout() && pendingSavedState != null) {
            ensurePadding();
            if (pendingSavedState.hasValidPosition())
            {
                timeWindowHelper.zero = pendingSavedState.timeWindowZero;
                timeWindowHelper.offset = pendingSavedState.timeWindowOffset;
                timeWindowHelper.scale = pendingSavedState.timeWindowScale;
                // Clearing adjustCenter stops the next getTimeWindow call from overwriting the
                // restored offset with half the width.
                timeWindowHelper.adjustCenter = false;
                int rowCount = adapter.getRowCount();
                // This total counts one spacing for every row.
                int spacedRowCount = (rowHeight) * rowCount + rowSpacing * rowCount;
                int maxScroll  = spacedRowCount - (getHeight() - getPaddingTop() - getPaddingBottom());
                // The outer max keeps the position at 0 when the content is shorter than the view
                // and the maximum scroll is negative.
                verticalPosition = Math.max(0, Math.min(pendingSavedState.verticalPosition, maxScroll));
            }

            pendingSavedState = null;
        }
    }

    /**
     * Scrolls in pixel positions rather than adapter positions. A private anchor view stands in
     * for the target: once it is reported attached, LinearSmoothScroller asks
     * calculateDyToMakeVisible for the remaining distance and finishes the scroll with it.
     */
    private class EpgChannelSmoothScroller extends LinearSmoothScroller
    {
        private boolean firstSeek;
        private final View anchorView;
        private final int startPosition;
        private final int targetPosition;

        public EpgChannelSmoothScroller(Context context, int startPosition, int targetPosition)
        {
            super(context);
            anchorView = new View(context);
            this.startPosition = startPosition;
            this.targetPosition = targetPosition;
            setTargetPosition(targetPosition);
            firstSeek = true;
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference)
        {
            return 0;
        }

        @Override
        public int calculateDyToMakeVisible(View view, int snapPreference)
        {
            // LinearSmoothScroller applies the negation of this value, so the last step scrolls
            // target - verticalPosition, the distance still left.
            return verticalPosition - targetPosition;
        }

        /**
         * Caps the scrolling time at 750 ms.
         */
        @Override
        protected int calculateTimeForScrolling(int dx)
        {
            int result = Math.min(super.calculateTimeForScrolling(dx), 750);
            return result;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition)
        {
            // The sign gives the direction only: up when the target row lies above the starting
            // position, down otherwise.
            return new PointF(0, targetPosition < startPosition ? -1 : 1);
        }

        @Override
        public int getChildPosition(View view)
        {
            // Only the anchor view matches the target, so no real child ever ends the scroll
            // early.
            return view == anchorView ? getTargetPosition() : -1;
        }

        @Override
        protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, RecyclerView.SmoothScroller.Action action)
        {
            // Within one row height of the target, the anchor is reported attached, which triggers
            // the final target-found step.
            if (Math.abs(verticalPosition - targetPosition) < rowHeight)
                onChildAttachedToWindow(anchorView);

            // The first step issues one action covering the whole pixel distance, with the
            // duration capped by calculateTimeForScrolling.
            if (firstSeek)
            {
                PointF point = computeScrollVectorForPosition(this.targetPosition);
                normalize(point);
                int distanceInPixels = Math.abs(this.targetPosition - startPosition);
                int durationMillis = calculateTimeForScrolling(distanceInPixels);
                if (durationMillis > 0)
                {
                    action.update(0, (int)(distanceInPixels * point.y), durationMillis, mLinearInterpolator);
                }
                firstSeek = false;
            }
        }
    }

    /**
     * Animates the horizontal offset. Positions here are pixel distances from the zero time, and
     * targetPosition is the negated offset at which targetTime sits at half the given width.
     */
    private static class EpgSmoothScroller extends LinearSmoothScroller
    {
        private final int width;
        private boolean firstSeek;
        private final int startOffset;
        private final View anchorView;
        private final int targetPosition;
        private final TimeWindowHelper timeWindowHelper;

        public EpgSmoothScroller(Context context, TimeWindowHelper timeWindowHelper, long targetTime, int width)
        {
            super(context);
            this.width = width;
            this.timeWindowHelper = timeWindowHelper;
            int timePos = timeWindowHelper.getTimePosition(targetTime);
            // Subtracting the offset leaves the time's pixel distance from the zero time, which
            // does not change while the offset moves.
            startOffset = -timeWindowHelper.offset + timePos;
            // Once the offset equals -targetPosition, the time's x is exactly width / 2.
            targetPosition = -timeWindowHelper.offset + timePos - width / 2;
            anchorView = new View(context);
            setTargetPosition(targetPosition);
            firstSeek = true;
        }

        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference)
        {
            // The offset must still fall by offset + targetPosition; LinearSmoothScroller negates
            // this value, so the step scrolls exactly that amount.
            return -(targetPosition + timeWindowHelper.offset);
        }

        @Override
        public int calculateDyToMakeVisible(View view, int snapPreference)
        {
            return 0;
        }

        /**
         * Caps the scrolling time at 750 ms.
         */
        @Override
        protected int calculateTimeForScrolling(int dx)
        {
            int result = Math.min(super.calculateTimeForScrolling(dx), 750);
            return result;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition)
        {
            // A target below -offset means the goal offset is greater than the current one, so the
            // content must scroll left.
            return new PointF(this.targetPosition < -timeWindowHelper.offset ? -1 : 1, 0);
        }

        @Override
        public int getChildPosition(View view)
        {
            return view == anchorView ? getTargetPosition() : -1;
        }

        @Override
        protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, RecyclerView.SmoothScroller.Action action)
        {
            // The difference equals minus the target time's current x, so the anchor is reported
            // once that time is within three view widths of the left edge.
            if (Math.abs(-timeWindowHelper.offset - startOffset) < width * 3)
                onChildAttachedToWindow(anchorView);

            if (firstSeek)
            {
                PointF point = computeScrollVectorForPosition(this.targetPosition);
                normalize(point);
                // The remaining distance is measured against the current offset, and the duration
                // is capped at 750 ms.
                int distanceInPixels = Math.abs(this.targetPosition + timeWindowHelper.offset);
                int durationMillis = calculateTimeForScrolling(distanceInPixels);
                if (durationMillis > 0)
                {
                    action.update((int)(distanceInPixels * point.x), 0, durationMillis, mLinearInterpolator);
                }
                firstSeek = false;
            }
        }
    }

    /**
     * Valid only when both arrays exist and have one entry per row; reset discards both together.
     */
    private static class LayoutState {
        private int[] indices;
        private Data[] timeTable;

        public boolean isValid() {
            return this.timeTable != null && this.indices != null && this.timeTable.length == this.indices.length;
        }

        public void reset() {
            this.timeTable = null;
            this.indices = null;
        }
    }

    /**
     * Holds the vertical position and the helper's zero, offset and scale. The default constructor
     * leaves the state valid at position 0 with scale 1.0; invalidatePosition marks it with -1
     * values.
     */
    public static class SavedState implements Parcelable
    {
        private int verticalPosition;
        public long timeWindowZero;
        public int timeWindowOffset;
        public double timeWindowScale = 1.0;

        public SavedState()
        {
        }

        SavedState(Parcel in)
        {
            verticalPosition = in.readInt();
            timeWindowZero = in.readLong();
            timeWindowOffset = in.readInt();
            timeWindowScale = in.readDouble();
        }

        public SavedState(SavedState other)
        {
            verticalPosition = other.verticalPosition;
            timeWindowZero = other.timeWindowZero;
            timeWindowOffset = other.timeWindowOffset;
            timeWindowScale = other.timeWindowScale;
        }

        boolean hasValidPosition()
        {
            // The -1 markers set by invalidatePosition fail this check, so such a state is dropped
            // without moving anything.
            return verticalPosition >= 0 && timeWindowZero >= 0;
        }

        void invalidatePosition()
        {
            verticalPosition = -1;
            timeWindowZero = -1;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The write order must match the read order in the Parcel constructor.
            dest.writeInt(verticalPosition);
            dest.writeLong(timeWindowZero);
            dest.writeInt(timeWindowOffset);
            dest.writeDouble(timeWindowScale);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    /**
     * Draws hour dividers and hour labels beneath the items, and a current-time marker above them.
     * Each onDraw schedules another redraw after updateDelay, so the marker keeps moving while the
     * list is idle.
     */
    public static class EpgItemDecoration extends RecyclerView.ItemDecoration
    {

        private final Handler handler;
        private final TimeWindowHelper timeWindowHelper;
        private final Calendar calendar;
        private final SimpleDateFormat formatter;
        private final Paint linePaint;
        private final Paint currentTimeIndicatorVerticalPaint;
        private final Paint currentTimeIndicatorHorizontalPaint;
        private final TextPaint textPaint;
        private float textMarginTop = 0;
        private float textMarginBottom = 0;
        private float textMarginLeft;
        private boolean textSizeDirty = true;
        private int textHeight;
        private float contentMarginTop = 0;
        private float contentMarginBottom = 0;
        /**
         * The 100 px default is replaced by the styled attribute in the constructor.
         */
        private float horizontalTimeIndicatorWidth = 100;

        /**
         * The delay in milliseconds between redraws that move the current-time marker.
         */
        private int updateDelay = 10000;
        private Runnable updater;
        /**
         * Reused for every label to avoid allocations while drawing; it is emptied after each
         * label so that format appends to an empty buffer.
         */
        private final StringBuffer buffer = new StringBuffer(5);
        private final FieldPosition fieldPosition = new FieldPosition(0);

        public EpgItemDecoration(Context context, TimeWindowHelper timeWindowHelper, Handler handler)
        {
            this.timeWindowHelper = timeWindowHelper;
            this.handler = handler;
            linePaint = new Paint();
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(1);

            currentTimeIndicatorVerticalPaint = new Paint();
            currentTimeIndicatorVerticalPaint.setColor(Color.BLACK);

            currentTimeIndicatorHorizontalPaint = new Paint();
            currentTimeIndicatorHorizontalPaint.setColor(Color.BLACK);

            textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            formatter = new DateFormatter(context).getSimpleHourFormat();

            calendar = Calendar.getInstance();
        }

        private int getRequiredSpaceBottom()
        {
            // Rounded up so that ensurePadding's integer padding always fits the label band.
            return (int)Math.ceil(getTextHeight() + textMarginBottom + contentMarginBottom);
        }

        private int getRequiredSpaceTop()
        {
            return (int)Math.ceil(getTextHeight() + textMarginTop + contentMarginTop);
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
        {
            Pair<Long, Long> timeWindow = timeWindowHelper.getTimeWindow(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
            // Rounds the window start down to the whole hour, so 10:37:12 starts the loop at
            // 10:00. That first hour may lie left of the view.
            calendar.setTimeInMillis(timeWindow.first);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);

            while (calendar.getTimeInMillis() < timeWindow.second)
            {
                int x = timeWindowHelper.getTimePosition(calendar.getTimeInMillis());
                // A divider left of the view is skipped, but its label may still be drawn if it
                // reaches into view.
                if (x >= 0)
                {
                    canvas.drawLine(x, 0, x, parent.getHeight(), linePaint);
                }

                String dateText = formatter.format(calendar.getTime(), buffer, fieldPosition).toString();
                float textWidth = textPaint.measureText(dateText);
                // The label is drawn as long as some of it could show, that is, while its right
                // end is at or beyond x = 0.
                if (x + textWidth + textMarginLeft >= 0)
                {
                    // The top label's baseline sits at text height plus top margin; the bottom
                    // label's baseline sits bottom-margin pixels above the view's bottom edge.
                    canvas.drawText(dateText, x + textMarginLeft, getTextHeight() + textMarginTop, textPaint);
                    canvas.drawText(dateText, x + textMarginLeft, parent.getHeight() - textMarginBottom, textPaint);
                }
                buffer.setLength(0);
                calendar.add(Calendar.HOUR, 1);
            }

            // Every draw replaces the pending redraw, so only one is ever scheduled.
            prepareNextUpdate(parent);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
        {
            int x = timeWindowHelper.getTimePosition(System.currentTimeMillis());
            // The vertical line is drawn only while the current time is on screen, and only
            // between the top and bottom label bands.
            if (x >= 0 && x <= parent.getWidth())
            {
                canvas.drawLine(x, getRequiredSpaceTop(), x, parent.getHeight() - getRequiredSpaceBottom(), currentTimeIndicatorVerticalPaint);
            }

            // The horizontal bars are centred on the current-time x and can be drawn even when
            // that x lies slightly off screen.
            float horizontalStart = x - horizontalTimeIndicatorWidth / 2;
            if (horizontalStart + horizontalTimeIndicatorWidth >= 0 && horizontalStart <= parent.getWidth())
            {
                // Offsetting by half the stroke width puts the top bar's lower edge on the content
                // top and the bottom bar's upper edge on the content bottom.
                float y = getRequiredSpaceTop() - currentTimeIndicatorHorizontalPaint.getStrokeWidth() / 2;
                canvas.drawLine(horizontalStart, y, horizontalStart + horizontalTimeIndicatorWidth, y, currentTimeIndicatorHorizontalPaint);

                y = parent.getHeight() - getRequiredSpaceBottom() + currentTimeIndicatorHorizontalPaint.getStrokeWidth() / 2;
                canvas.drawLine(horizontalStart, y, horizontalStart + horizontalTimeIndicatorWidth, y, currentTimeIndicatorHorizontalPaint);
            }
        }

        public void setContentMarginBottom(float contentMarginBottom)
        {
            this.contentMarginBottom = contentMarginBottom;
        }

        public void setContentMarginTop(float contentMarginTop)
        {
            this.contentMarginTop = contentMarginTop;
        }

        public void setCurrentTimeIndicatorColor(int color)
        {
            currentTimeIndicatorVerticalPaint.setColor(color);
            currentTimeIndicatorHorizontalPaint.setColor(color);
        }

        public void setCurrentTimeIndicatorHorizontalStrokeWidth(float width)
        {
            currentTimeIndicatorHorizontalPaint.setStrokeWidth(width);
        }

        public void setCurrentTimeIndicatorHorizontalWidth(float width)
        {
            horizontalTimeIndicatorWidth = width;
        }

        public void setCurrentTimeIndicatorVerticalStrokeWidth(float width)
        {
            currentTimeIndicatorVerticalPaint.setStrokeWidth(width);
        }

        public void setDividerColor(int color)
        {
            linePaint.setColor(color);
        }

        public void setDividerWidth(float width)
        {
            linePaint.setStrokeWidth(width);
        }

        public void setTextColor(int color)
        {
            textPaint.setColor(color);
        }

        public void setTextMarginBottom(float textMarginBottom)
        {
            this.textMarginBottom = textMarginBottom;
        }

        public void setTextMarginLeft(float textMarginLeft)
        {
            this.textMarginLeft = textMarginLeft;
        }

        public void setTextMarginTop(float textMarginTop)
        {
            this.textMarginTop = textMarginTop;
        }

        public void setTextSize(float size)
        {
            textPaint.setTextSize(size);
            // Marking the text dirty makes getTextHeight measure again, which changes the reserved
            // space and the padding.
            textSizeDirty = true;
        }

        public void setTypeFace(Typeface typeFace)
        {
            textPaint.setTypeface(typeFace);
            textSizeDirty = true;
        }

        /**
         * The height is measured once from the bounds of the string 23:59 and cached until the
         * text size or typeface changes.
         */
        private int getTextHeight()
        {
            if (textSizeDirty)
            {
                Rect bounds = new Rect();
                textPaint.getTextBounds("23:59", 0, 5, bounds);
                textHeight = bounds.bottom - bounds.top;
                textSizeDirty = false;
            }

            return textHeight;
        }

        /**
         * Any earlier runnable is removed before a new one is posted, so redraws never pile up.
         * The runnable clears its own reference after invalidating.
         */
        private void prepareNextUpdate(final RecyclerView parent)
        {
            if (updater != null)
            {
                handler.removeCallbacks(updater);
            }

            updater = new Runnable()
            {
                @Override
                public void run()
                {
                    parent.invalidate();
                    updater = null;
                }
            };

            handler.postDelayed(updater, updateDelay);
        }
    }

    /**
     * A pixel x is (t - zero) / (msPerPixel / scale) + offset. With 320 sp equal to 960 px,
     * msPerPixel is 3750, so at scale 2 one hour spans 1920 px.
     */
    private static class TimeWindowHelper
    {
        private final double msPerPixel;
        private long zero;
        private int offset;
        private double scale = 1.0;
        private boolean adjustCenter;

        public TimeWindowHelper(Context context)
        {
            // The zero time is taken when the helper is created, so the current time is the
            // reference until a saved state replaces it.
            zero = System.currentTimeMillis();
            msPerPixel = DateUtils.HOUR_IN_MILLIS / spToPx(320, context);
            offset = 0;
            adjustCenter = true;
        }

        private int spToPx(float sp, Context context) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        }

        public void addOffset(int value)
        {
            offset += value;
        }

        public int convertMsToPixels(long value)
        {
            return (int)(value / (msPerPixel / scale));
        }

        public long convertPixelsToMs(int value)
        {
            return (long)(value * (msPerPixel / scale));
        }

        public int getTimePosition(long time)
        {
            // The result is clamped to the int range before the cast.
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) convertMsToPixels(time - zero) + offset));
        }

        public Pair<Long, Long> getTimeWindow(int width)
        {
            // The first call with a positive width centres the zero time, and only once until
            // adjustCenter is set again.
            if (adjustCenter && width > 0)
            {
                offset = width / 2;
                adjustCenter = false;
            }

            long span = convertPixelsToMs(width);
            long offsetTime = convertPixelsToMs(offset);

            // The window starts at offset pixels before the zero time: an offset of 540 at 3750 ms
            // per pixel gives zero - 2,025,000 ms.
            long start = zero - offsetTime;

            return Pair.create(start, start + span);
        }

        /**
         * The scale is clamped between 0.75 and 8, and the offset is adjusted so the time under
         * the focus point stays put. With an offset of 540, a focus of 740 and a scale going from
         * 1 to 2, the offset becomes 540 - 200 * 1 = 340, and the focus stays 750,000 ms after
         * zero.
         */
        public void setScale(float factor, float focusPoint)
        {
            double oldScale = scale;
            scale = Math.max(scale * factor, 0.75);
            scale = Math.min(scale, 8);
            offset = (int)(offset - (focusPoint - offset) * (scale - oldScale) / oldScale);
        }
    }

    /**
     * The type returned by generateDefaultLayoutParams, with both sizes set to wrap content until
     * fill sets the width and height.
     */
    private class LayoutParams extends RecyclerView.LayoutParams
    {
        public LayoutParams(int width, int height)
        {
            super(width, height);
        }
    }

    /**
     * One row of the timetable: its first flat adapter position, its row index and its item count.
     * The getters pass the row index and the item index within the row to the adapter.
     */
    private static class Data {

        private final int offset;
        private final int row;
        private final int length;

        public Data(int offset, int row, int length) {
            this.offset = offset;
            this.row = row;
            this.length = length;
        }

        public long getEndTime(EpgAdapter adapter, int channelIndex) {
            return adapter.getEndTime(row, channelIndex);
        }

        public long getStartTime(EpgAdapter adapter, int channelIndex) {
            return adapter.getStartTime(row, channelIndex);
        }
    }

}
