package com.RalriVia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count on tablets is widened to keep cells near the thumbnail width of the
 * minimum column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the superclass span count so the layout listener can recompute from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once per recompute; the older removal
            // method is required below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutMgr = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutMgr.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * On tablets with a 1200 px view, a 1200 px screen and minSpanCount 3, the target is 400 px; 3
     * columns give exactly 400, so 3 is kept and the search stops once the difference grows.
     */
    protected final int computeSpanCount(final int minSpanCount) {
        RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return minSpanCount;
        }
        // A zero width means there's no layout yet; the fallback is returned now and the real
        // count set once layout is done.
        if (rv.getWidth() == 0) {
            // Not laid out yet; recompute once the layout is known
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
            return minSpanCount;
        }

        final Context context = rv.getContext();
        if (ScreenUtils.isTablet(context)) {
            // Size the columns to fill the width of the view
            final int displayWidth = rv.getWidth();
            // Set a minimum thumbnail size based on the screen width with minSpanCount columns
            final int minThumbnailWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
            int spanCount = minSpanCount;
            int closestWidthDiff = Integer.MAX_VALUE;
            int previousWidthDiff = Integer.MAX_VALUE;
            // Try up to 9 span counts, starting at minSpanCount
            for (int i = 0; i < 9; i++) {
                final int currentSpanCount = minSpanCount + i;
                // Total width divided by available span count
                int imageWidth = displayWidth / currentSpanCount;
                int widthDiff = Math.abs(imageWidth - minThumbnailWidth);
                if (widthDiff < closestWidthDiff) {
                    closestWidthDiff = widthDiff;
                    spanCount = currentSpanCount;
                } else if (widthDiff > previousWidthDiff) {
                    // Adding more columns is only going to make the images smaller
                    break;
                }
                previousWidthDiff = widthDiff;
            }
            return spanCount;
        }

        return minSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Attached, take a weak reference to the RecyclerView for later use
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Detached, so drop the held WeakReference
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keep track of the span count
        this.spanCount = spanCount;
    }
}
