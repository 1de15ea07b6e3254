/*
 * A RecyclerView that drops its adapter whenever it is detached from its window; the three
 * constructors only pass their arguments to RecyclerView.
 */
package com.bradator.bharatanenenunewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) { super(context); }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The normal detach runs first, and the swap then also removes and recycles the views that
        // are still attached.
        super.onDetachedFromWindow();
        // Drop the adapter so that no item state survives a detach.
        swapAdapter(null, true);
    }
}
