/*
 * Replacement for the SwipeBackLayout widget (written from this app's callers:
 * ArticleDetailActivity.swipeBackLayout.setEnableGesture(boolean) in ShareHolder). A FrameLayout
 * whose content follows a horizontal swipe that starts at its left edge; a swipe past a third of
 * its width finishes the Activity it belongs to. Only while the gesture is enabled (the default).
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    private boolean enableGesture = true;
    private final int touchSlop;
    private final float edgeSize;
    private float downX;
    private float downY;
    private boolean fromEdge;
    private boolean dragging;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeSize = 20 * getResources().getDisplayMetrics().density;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                fromEdge = downX <= edgeSize;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (fromEdge && !dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                fromEdge = enableGesture && downX <= edgeSize;
                dragging = false;
                return fromEdge;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                if (enableGesture && fromEdge && !dragging && dx > touchSlop
                        && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                if (dragging) {
                    moveContent(Math.max(0, dx));
                }
                return dragging || fromEdge;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float dx = ev.getX() - downX;
                boolean wasDragging = dragging;
                dragging = false;
                fromEdge = false;
                if (wasDragging && enableGesture && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && dx > getWidth() / 3f) {
                    Activity activity = findActivity();
                    if (activity != null) {
                        // The Activity finishes at once, with the content left where the finger
                        // released it. SwipeBackLayout first slides the content fully off screen
                        // and finishes only then.
                        activity.finish();
                        return true;
                    }
                }
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).animate().translationX(0).setDuration(200).start();
                }
                return wasDragging;
            }
            default:
                return dragging;
        }
    }

    private void moveContent(float dx) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationX(dx);
        }
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
