package com.elnerel.blogapp.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Tells which way a list is being scrolled: onScrollDown when the content moves on towards its
 * end, onScrollUp when it moves back towards its start (each once per change of direction), and
 * onScrollEnd when a scroll stops at the end of the list.
 */
public abstract class ScrollListener extends RecyclerView.OnScrollListener {
    private int direction;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && direction != 1) {
            direction = 1;
            onScrollDown();
        } else if (dy < 0 && direction != -1) {
            direction = -1;
            onScrollUp();
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
            onScrollEnd();
        }
    }

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    public abstract void onScrollEnd();
}
