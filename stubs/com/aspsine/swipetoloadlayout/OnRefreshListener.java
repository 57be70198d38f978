/*
 * Replacement for SwipeToLoadLayout's refresh listener (written from this app's callers):
 * called when the layout starts refreshing.
 */
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}
