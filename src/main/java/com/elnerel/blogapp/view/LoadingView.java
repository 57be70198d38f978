/*
 * Wraps an inflated loading layout holding a MyLoadingView spinner and maps integer status codes
 * to spinner animation and view visibility. Every constructor runs initView, which inflates into
 * this view and calls setStatus(0), so the spinner starts shown. onClick calls the RetryListener
 * first and then returns to status 0.
 */
package com.elnerel.blogapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elnerel.blogapp.R;

/**
 * Inflates its own layout and starts in the loading state; setRetryListener must be called
 * before the view can be clicked.
 */
public class LoadingView extends LinearLayout implements View.OnClickListener {
    /**
     * Because inflate is given this view as its parent, it returns this LoadingView itself, so the
     * lookups below search the inflated children.
     */
    private View rootView;
    /**
     * Assigned in initView before setStatus runs; setStatus dereferences it on every call except 2
     * and 3.
     */
    private MyLoadingView loadingBar;
    private RetryListener retryListener;

    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
    }

    public LoadingView(Context context) {
        super(context);
        initView(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.rip_loading, this);
        loadingBar = (MyLoadingView) rootView.findViewById(R.id.loadingBar);
        setStatus(0);
    }

    /**
     * Status 0 shows the view and scales the spinner up; 1 scales it down and sets GONE; 2 or 3
     * only force VISIBLE and leave the spinner as it was; any other value, such as -1 or 4,
     * behaves like 1.
     */
    public void setStatus(int status) {
        // Visibility is set first so the branches that do not hide the view leave it shown.
        setVisibility(VISIBLE);
        try {
            if (status == 0) {
                loadingBar.show();
            } else if (status == 1) {
                loadingBar.hide();
                setVisibility(GONE);
            } else if (status != 2 && status != 3) {
                loadingBar.hide();
                setVisibility(GONE);
            }
        } catch (OutOfMemoryError error) {
            // ignore it
        }
    }

    @Override
    public void onClick(View view) {
        // The retry callback runs before the reset, so the listener sees the old state and the
        // spinner restarts afterwards.
        retryListener.onRetry();
        setStatus(0);
    }

    public interface RetryListener {
        void onRetry();
    }
}
