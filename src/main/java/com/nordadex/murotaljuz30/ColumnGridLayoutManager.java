/*
 * Grid layout manager that, on tablets, replaces the given column count with the count whose tile
 * width best matches the screen width divided by that count. The count is computed when the
 * manager attaches to its RecyclerView. If the view has no width yet, a one-shot layout listener
 * recomputes once layout has run. Non-tablet devices and a detached manager keep the given count.
 */
package com.nordadex.murotaljuz30;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager holds no strong reference to its view. Detaching clears it, and
     * computeSpanCount then falls back to the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The span count given to the constructor: the default of every computation, so a new attach
     * does not drift from the last computed count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
        super(context, defaultSpanCount);
        this.spanCount = defaultSpanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return defaultSpanCount;
        }

        // in the beginning view may have zero width, so register listener if that is the case
        if (view.getWidth() == 0) {
            // The listener recomputes after the first layout gives the view a width.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanAdjustListener(view));
            return defaultSpanCount;
        }

        Context context = view.getContext();
        if (!DisplayUtils.isTablet(context)) {
            return defaultSpanCount;
        }

        // tablet: pick the number of columns whose tile width is closest to
        // screen width / defaultSpanCount
        int recyclerViewWidth = view.getWidth();
        int screenWidth = DisplayUtils.getScreenWidth(context);
        int width = screenWidth / defaultSpanCount;
        int spanCount = defaultSpanCount;

        int fitWidth = Integer.MAX_VALUE;
        int previousFitWidth = Integer.MAX_VALUE;

        // Tries the default count and up to eight more, stopping once the fit worsens; on a tie
        // the smaller count is kept. Example: screen 800 and default 2 give a target of 400. A
        // 1000-wide view gives tile 500 (off by 100), then 3 columns give tile 333 (off by 67),
        // then 4 columns give tile 250 (off by 150), so 3 is returned.
        for (int i=0; i<9; i++) {
            int totalSpans = defaultSpanCount + i;
            int tileWidth = recyclerViewWidth / totalSpans;

            previousFitWidth = fitWidth;
            fitWidth = Math.abs(tileWidth - width);

            if (fitWidth < previousFitWidth) {
                previousFitWidth = fitWidth;
                spanCount = totalSpans;
            } else if (fitWidth > previousFitWidth) {
                return spanCount;
            }
        }

        return spanCount;
    }

    protected final class SpanAdjustListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanAdjustListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name. Removing the listener first makes it run just once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        this.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }
}
