/*
 * Wraps a click handler so that clicks arriving within one second of the last accepted click are
 * dropped, and forwards the rest to onSingleClick.
 */
package com.elnerel.blogapp.util;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = Calendar.getInstance().getTimeInMillis();
        // The comparison is strict, so a click exactly 1000 ms later is still dropped.
        if (now - lastClickTime > 1000) {
            lastClickTime = now;
            onSingleClick(v);
        }
    }

    protected abstract void onSingleClick(View v);
}
