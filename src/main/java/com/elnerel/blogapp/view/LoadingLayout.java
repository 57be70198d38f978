/*
 * Switches one wrapped child between content, a loading page and an error text by changing their
 * visibility. onFinishInflate takes the first XML child as content and adds the two pages, then
 * setStatus shows only the view that matches the status. A status set before inflation is only
 * stored, and it is applied once inflation ends. The loading page's layout comes from the static
 * Config, which every instance shares.
 */
package com.elnerel.blogapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnerel.blogapp.R;

/**
 * Wraps one content child and shows either it (Success), the loading page (Loading) or an error
 * page (5, nothing could be loaded). It starts in Loading, until the caller's first result.
 */
public class LoadingLayout extends FrameLayout {
    public static final int Success = 0;
    public static final int Loading = 4;
    private static final int ERROR = 5;

    private static final Config config = new Config();

    private View contentView;
    private View loadingView;
    private View errorView;
    private int status = Loading;

    public LoadingLayout(Context context) {
        super(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static Config getConfig() {
        return config;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only child 0 is switched by setStatus; the two pages added below come after it.
        contentView = getChildAt(0);
        FrameLayout loadingPage = new FrameLayout(getContext());
        // The layout is read from config at this moment, so setLoadingViewLayout must already have
        // been called before any LoadingLayout finishes inflating.
        LayoutInflater.from(getContext()).inflate(config.loadingViewLayout, loadingPage, true);
        loadingView = loadingPage;
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView errorText = new TextView(getContext());
        errorText.setGravity(Gravity.CENTER);
        errorText.setText(R.string.load_failed);
        errorView = errorText;
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setStatus(status);
    }

    public void setStatus(int status) {
        this.status = status;
        // Before inflation the three views are null, so only the field changes. A status other
        // than 0, 4 or 5 hides all three views.
        if (contentView != null) {
            contentView.setVisibility(status == Success ? VISIBLE : GONE);
            loadingView.setVisibility(status == Loading ? VISIBLE : GONE);
            errorView.setVisibility(status == ERROR ? VISIBLE : GONE);
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Settings shared by every LoadingLayout; set once at start-up.
     */
    public static class Config {
        private int loadingViewLayout;

        public Config setLoadingViewLayout(int layoutRes) {
            loadingViewLayout = layoutRes;
            return this;
        }
    }
}
