/*
 * Grid layout manager that may replace the requested column count with the one whose tile width
 * best matches a desired width derived from the device's smallest width. setSpanCount remembers
 * the requested count in columnCount, and the computed count is applied through super.setSpanCount
 * so the request is never overwritten. The count is computed when the manager is attached to a
 * RecyclerView and, if the view has no width yet, again after its next layout pass.
 */
package com.elreza.catwallpaper1;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * Weak so the manager does not keep a detached view alive; cleared on detach, after which
     * computeSpanCount returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Takes the requested column count and the view's width and attempts to calculate an optimal
     * column count, one whose tile width is closest to the desired tile width.
     * @param requestedColumnCount The requested column count
     * @return The optimal number of columns
     */
    protected final int computeSpanCount(int requestedColumnCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return requestedColumnCount;
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known.
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return requestedColumnCount;
        }
        Context context = recyclerView.getContext();
        int actualColumnCount = requestedColumnCount;
        // When DisplayUtils says no adjustment is needed, the requested count is used as is.
        if (DisplayUtils.shouldAdjustColumns(context)) {
            int availableWidth = recyclerView.getWidth();
            int smallestWidth = DisplayUtils.getSmallestWidth(context);
            // The requested count must be positive, since it is a divisor here and below.
            int desiredTileWidth = smallestWidth / requestedColumnCount;
            int n = 0;
            int bestValue = Integer.MAX_VALUE, value = Integer.MAX_VALUE;
            int bestColumnCount = requestedColumnCount;
            actualColumnCount = requestedColumnCount + n;
            // Tries the requested count and up to eight more, stopping early once the difference
            // grows. Example: requested 2, smallest width 360 and view width 1000 give a desired
            // 180; counts 2 to 6 give tiles 500, 333, 250, 200, 166 with differences 320, 153, 70,
            // 20, 14, then 7 gives 142 and a difference of 38, which is larger, so the loop stops
            // with 6.
            while (n < 9) {
                int tileWidth = availableWidth / actualColumnCount;
                if (Math.abs(tileWidth - desiredTileWidth) < bestValue) {
                    bestColumnCount = actualColumnCount;
                    bestValue = Math.abs(tileWidth - desiredTileWidth);
                } else if (Math.abs(tileWidth - desiredTileWidth) > value) {
                    break;
                }
                value = Math.abs(tileWidth - desiredTileWidth);
                n++;
                actualColumnCount = requestedColumnCount + n;
            }
            actualColumnCount = bestColumnCount;
        }
        return actualColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // With a zero width this applies the requested count and schedules a recompute for after
        // layout.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Keeps columnCount equal to the requested count, so every recomputation starts from it;
        // computed spans are applied through super.setSpanCount.
        columnCount = count;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view) {
            recyclerView = view;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // Removes itself first so the recomputation runs only once; the older removal method
            // is used below API 16, where removeOnGlobalLayoutListener does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) viewTreeObserver.removeGlobalOnLayoutListener(this);
            else viewTreeObserver.removeOnGlobalLayoutListener(this);

            // Reads columnCount at layout time, so a setSpanCount call made while waiting is the
            // count used.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
