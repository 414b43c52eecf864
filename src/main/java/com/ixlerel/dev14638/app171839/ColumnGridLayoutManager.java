/*
 * Adjusts a GridLayoutManager's span count to the width of the attached RecyclerView. On attach,
 * computeSpanCount either keeps the configured count or, when ThemeUtils turns adaptive columns
 * on, searches upward from it for the count whose column width comes closest to a reference cell
 * width. If the view has no width yet, a one-shot global layout listener repeats the computation
 * after layout. Computed counts go straight to the superclass, so the configured base in spanCount
 * is kept.
 */
package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that picks its span count from the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep a detached view alive; it is emptied on detach, and
     * computeSpanCount returns the base count while it is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The last count passed to setSpanCount, used as the base when recomputing. The computed
     * counts are set past it, so the base stays the configured one.
     */
    protected int spanCount;

    //*****************************************************************************************************************

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    //*****************************************************************************************************************

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        //*****************************************************************************************************************

        public SpanUpdateListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        //*****************************************************************************************************************

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first, so it runs once per registration; the removal
            // method is called by its old deprecated name below Jelly Bean.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass directly to keep spanCount as the base; if the width is still 0
            // here, computeSpanCount registers another listener.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    //*****************************************************************************************************************

    protected final int computeSpanCount(int defaultCount)
    {
        // Returns the base count when there is no view, no width yet, or adaptive columns are off.
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null)
        {
            return defaultCount;
        }
        if(recyclerView.getWidth() == 0)
        {
            // not laid out yet: recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return defaultCount;
        }
        Context context = recyclerView.getContext();
        if(ThemeUtils.useAdaptiveColumns(context))
        {
            int width = recyclerView.getWidth();
            // Target cell width: the reference width divided among the base number of columns.
            int cellWidth = ThemeUtils.getReferenceWidth(context) / defaultCount;
            int span = defaultCount;
            int minDiff = Integer.MAX_VALUE;
            int prevMinDiff = Integer.MAX_VALUE;
            // Tries counts from the base up to base + 8, keeping the one whose column width is
            // nearest the target and stopping once the difference grows. Example: base 2 and
            // reference width 720 give a cell of 360; for width 1080 the differences are 180 at 2,
            // 0 at 3 and 90 at 4, so the loop stops at 4 and returns 3.
            for(int i = 0; i < 9; i++)
            {
                int newSpan = defaultCount + i;
                int diff = Math.abs((width / newSpan) - cellWidth);
                if(diff < minDiff)
                {
                    minDiff = diff;
                    prevMinDiff = diff;
                    span = newSpan;
                }
                else
                {
                    // Break further computation since minimum difference already passed.
                    if(diff > prevMinDiff)
                    {
                        break;
                    }
                    // An equal difference continues the search without moving the best span, so
                    // ties keep the smaller count.
                    prevMinDiff = diff;
                }
            }
            return span;
        }
        else
        {
            return defaultCount;
        }
    }

    //*****************************************************************************************************************

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // Recomputes from the stored base every time the view attaches.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    //*****************************************************************************************************************

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    //*****************************************************************************************************************

    @Override
    public void setSpanCount(int spanCount)
    {
        // Only outside callers reach this override and reset the base; internal recomputations
        // bypass it through super.
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
