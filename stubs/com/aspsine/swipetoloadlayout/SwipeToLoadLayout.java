/*
 * Replacement for the SwipeToLoadLayout widget (written from this app's callers): a FrameLayout
 * around a scrolling target (the child with id swipe_target, else the first child). Pulling down
 * while the target is at its top starts refreshing, pulling up while it is at its end starts
 * loading more; setRefreshing(true) / setLoadingMore(true) start them too. Each works only once
 * its listener is set, and starting calls it; setRefreshing(false) / setLoadingMore(false) end
 * the state. A small progress bar shows at the top while refreshing and at the bottom while
 * loading more.
 */
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeToLoadLayout extends FrameLayout {

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loadingMore;

    private View target;
    private ProgressBar indicator;
    private final int touchSlop;
    /** How far the target must be pulled (it moves half the finger's distance) to start. */
    private final float triggerDistance;
    private float downY;
    /** 0 = not dragging, 1 = pulling down (refresh), -1 = pulling up (load more). */
    private int dragDirection;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 48 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setRefreshing(boolean refresh) {
        if (refresh) {
            if (refreshListener == null || refreshing) {
                return;
            }
            refreshing = true;
            showIndicator(Gravity.TOP);
            refreshListener.onRefresh();
        } else {
            refreshing = false;
            hideIndicator();
        }
    }

    public void setLoadingMore(boolean loadMore) {
        if (loadMore) {
            if (loadMoreListener == null || loadingMore) {
                return;
            }
            loadingMore = true;
            showIndicator(Gravity.BOTTOM);
            loadMoreListener.onLoadMore();
        } else {
            loadingMore = false;
            hideIndicator();
        }
    }

    private View getTarget() {
        if (target == null || target.getParent() != this) {
            target = null;
            int id = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
            View byId = id != 0 ? findViewById(id) : null;
            if (byId != null && byId.getParent() == this) {
                target = byId;
            } else {
                for (int i = 0; i < getChildCount() && target == null; i++) {
                    if (getChildAt(i) != indicator) {
                        target = getChildAt(i);
                    }
                }
            }
        }
        return target;
    }

    private void showIndicator(int gravity) {
        if (indicator == null) {
            indicator = new ProgressBar(getContext());
            indicator.setIndeterminate(true);
        }
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size, gravity | Gravity.CENTER_HORIZONTAL);
        if (indicator.getParent() == null) {
            addView(indicator, params);
        } else {
            indicator.setLayoutParams(params);
        }
        indicator.bringToFront();
        indicator.setVisibility(VISIBLE);
    }

    private void hideIndicator() {
        if (indicator != null && !refreshing && !loadingMore) {
            indicator.setVisibility(GONE);
        }
    }

    /** Which pull the move dy may start: 1 refresh, -1 load more, 0 none. */
    private int pullFor(float dy) {
        View view = getTarget();
        if (view == null || refreshing || loadingMore) {
            return 0;
        }
        if (dy > touchSlop && refreshListener != null && !view.canScrollVertically(-1)) {
            return 1;
        }
        if (dy < -touchSlop && loadMoreListener != null && !view.canScrollVertically(1)) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0) {
                    dragDirection = pullFor(ev.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragDirection = 0;
                break;
            default:
                break;
        }
        return dragDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0) {
                    dragDirection = pullFor(dy);
                }
                if (dragDirection != 0 && getTarget() != null) {
                    // The target follows the finger at half speed, only in the pulled direction.
                    float offset = dragDirection > 0 ? Math.max(0, dy) : Math.min(0, dy);
                    target.setTranslationY(offset / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int direction = dragDirection;
                dragDirection = 0;
                if (target != null) {
                    target.animate().translationY(0).setDuration(200).start();
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && direction != 0
                        && Math.abs(dy) / 2 >= triggerDistance && Math.signum(dy) == direction) {
                    if (direction > 0) {
                        setRefreshing(true);
                    } else {
                        setLoadingMore(true);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
