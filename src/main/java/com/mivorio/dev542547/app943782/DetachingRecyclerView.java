/*
 * Drops its adapter whenever it leaves the window, so a detached list no longer holds the adapter
 * or its item views.
 */
package com.mivorio.dev542547.app943782;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with the flag true removes and recycles the current item
        // views instead of keeping them attached.
        swapAdapter(null, true);
    }
}
