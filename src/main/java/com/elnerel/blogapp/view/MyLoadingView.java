/*
 * Circular progress bar that shows and hides itself by animating its scale. Every constructor
 * calls show, which grows to full size after a 200 ms delay over 200 ms. hide shrinks to zero over
 * 300 ms with no delay. Neither method changes the view's visibility.
 */
package com.elnerel.blogapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

public class MyLoadingView extends CircleProgressBar {
    public MyLoadingView(Context context) {
        super(context);
        show();
    }

    public MyLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
    }

    public MyLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        show();
    }

    public void show() {
        this.animate().setStartDelay(200).scaleX(1.0f).scaleY(1.0f).setDuration(200);
    }

    public void hide() {
        this.animate().scaleX(0.0f).scaleY(0.0f).setDuration(300);
    }
}
