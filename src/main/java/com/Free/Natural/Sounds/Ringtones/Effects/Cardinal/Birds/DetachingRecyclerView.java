/*
 * Clears its adapter each time it leaves a window, after the normal detach work, so the detached
 * view no longer holds on to the adapter.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// RecyclerView that releases RecyclerView.Adapter when it is detached from Window.
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void  onDetachedFromWindow () {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views, and the adapter stays null
        // until one is set again, so reattaching alone shows nothing.
        swapAdapter(null, true);
    }

}
