/*
 * Turns a fixed column count into an adaptive one: once attached to a RecyclerView, it replaces
 * the span count with the count whose column width best matches a reference width divided by the
 * configured count. If the view has no width yet, the computation waits for the next global layout
 * through a one-shot listener. The configured count is kept separately in spanCount, so each
 * recompute starts from it rather than from the last adjusted value.
 */
package com.beltenor.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so this manager does not keep a detached view reachable; it is cleared on
     * detach, which makes computeSpanCount return the configured count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    // Picks the column count (up to 8 more than the given one) whose column width
    // comes closest to the reference width divided by the given span count.
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (!DisplayUtils.hasAdaptiveColumns(context)) {
            return spanCount;
        }
        final int width = recyclerView.getWidth();
        // spanCount must be positive, since it divides the reference width and every candidate
        // count.
        final int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
        int bestDifference = Integer.MAX_VALUE;
        int bestCount = spanCount;
        int previousDifference = bestDifference;
        int result = bestCount;
        // Example: width 1080, reference width 720 and spanCount 2 give a target of 360; 2 columns
        // differ by 180, 3 by 0 and 4 by 90, which is worse and rising, so the loop stops with 3.
        for (int i = 0; i < 9; ++i) {
            final int candidate = spanCount + i;
            final int difference = Math.abs(width / candidate - targetColumnWidth);
            if (difference < bestDifference) {
                bestDifference = difference;
                result = candidate;
            }
            else {
                // An equal or worse candidate keeps the best count so far, and a difference above
                // the previous one ends the search early.
                result = bestCount;
                if (difference > previousDifference) {
                    break;
                }
            }
            bestCount = result;
            previousDifference = difference;
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The configured count is passed in, not the current one, so repeated attaches do not
        // drift.
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing so it runs only once; releases before
            // Jelly Bean only have the older method name.
            final ViewTreeObserver viewTreeObserver = this.recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            }
            else {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
