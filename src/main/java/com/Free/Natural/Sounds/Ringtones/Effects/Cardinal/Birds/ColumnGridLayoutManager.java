package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that will determine the best span count based on the width of each
 * column and total RecyclerView width. It is important to note the default Span Count is the MIN
 * span count so if you prefer to always show 2 column, set this to 2 as default, set 3 for 3.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * Tracks the last value given to setSpanCount. After a recompute it can exceed the original
     * minimum, so computations start from minSpanCount.
     */
    protected int spanCount;
    /**
     * The minimum given to the constructor.
     */
    protected final int minSpanCount;

    /**
     * @param context    - Current context, will be used to access resources.
     * @param spanCount  - The minimum number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minSpanCount = spanCount;
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * calculates the best span count to fill the total width, this method should only be needed
     * internally but if you need an accurate span count it is best to call this method from
     * within a LayoutListener otherwise the width may not be set and will give the default
     * spanCount.
     *
     * @param spanCount - default spanCount, this will also be the min span count.
     * @return the calculated span count
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) return spanCount;

        //if the width of the recyclerview widget hasn't been calculated yet,
        //register a listener to set the value when it is ready.
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener
                    (recycler));
            return spanCount;
        }

        Context context = recycler.getContext();
        if (DisplayUtils.isPhone(context)) {
            // Tries nine counts upward from spanCount and keeps the one whose column width is
            // closest to screen width / spanCount. Example: screen 1080, spanCount 2, target 540,
            // recycler 2160 gives 3→720, 4→540 (difference 0), 5→432. The loop breaks at 5 and
            // returns 4.
            int targetColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int newSpanCount = spanCount;
            int minDifference = Integer.MAX_VALUE;
            int maxDifference = Integer.MAX_VALUE;

            int startSpan = spanCount;
            int endSpan = startSpan + 9;

            for (int currentSpanCount = startSpan; currentSpanCount < endSpan; currentSpanCount++) {
                int difference = Math.abs((recycler.getWidth() / currentSpanCount)
                        - targetColumnWidth);
                if (difference < minDifference) {
                    minDifference = difference;
                    newSpanCount = currentSpanCount;

                } else if (difference > maxDifference) {
                    break;
                }
                maxDifference = difference;
            }
            return newSpanCount;

        } else {
            // On non-phones the given count is returned unchanged.
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        recyclerRef = new WeakReference<>(recycler);
        setSpanCount(computeSpanCount(minSpanCount));
   }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recycler) {
            this.recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            //Recompute now that the width is known.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(minSpanCount));
		}
	}
}
