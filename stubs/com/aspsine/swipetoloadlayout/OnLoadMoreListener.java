/*
 * Replacement for SwipeToLoadLayout's load-more listener (written from this app's callers):
 * called when the layout starts loading more.
 */
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
