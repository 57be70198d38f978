package com.elnerel.blogapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elnerel.blogapp.R;

/**
 * Inflates its own layout and starts in the loading state; setRefrechListener must be called
 * before the view can be clicked.
 */
public class LoadingView extends LinearLayout implements View.OnClickListener {
    private View rootView;
    private MyLoadingView loadingBar;
    private RetryListener refreshListener;

    public void setRefrechListener(RetryListener listener) {
        refreshListener = listener;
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
        setStatue(0);
    }

    /**
     * Status 0 shows the spinner. Status 2 and 3 leave the view visible and the spinner as it is.
     * Status 1 and every other value shrink the spinner and collapse the view.
     */
    public void setStatue(int statue) {
        setVisibility(VISIBLE);
        try {
            if (statue == 0) {
                loadingBar.show();
            } else if (statue == 1) {
                loadingBar.hide();
                setVisibility(GONE);
            } else if (statue != 2 && statue != 3) {
                loadingBar.hide();
                setVisibility(GONE);
            }
        } catch (OutOfMemoryError error) {
            // ignore it
        }
    }

    /**
     * Throws if no RetryListener was set. After the retry starts, the view goes back to the
     * loading state.
     */
    @Override
    public void onClick(View view) {
        refreshListener.onRetry();
        setStatue(0);
    }

    public interface RetryListener {
        void onRetry();
    }
}
