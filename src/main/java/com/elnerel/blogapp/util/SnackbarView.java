/*
 * Controls a Snackbar-like bar that already sits in an existing layout, rather than creating a new
 * view each time. The constructor binds the bar, its text and its action icon by id, and show and
 * hide animate it in and out.
 */
package com.elnerel.blogapp.util;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerel.blogapp.R;

public class SnackbarView {

    private Context context;
    private View rootView;
    private TextView textView;
    private ImageView actionView;
    private RelativeLayout layout;

    /**
     * rootView must contain snackbar_layout, rip_snackbar_text and rip_snackbar_action, or the
     * setters fail later.
     */
    public SnackbarView(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        bindViews();
    }

    private void bindViews() {
        layout = (RelativeLayout) rootView.findViewById(R.id.snackbar_layout);
        textView = (TextView) rootView.findViewById(R.id.rip_snackbar_text);
        actionView = (ImageView) rootView.findViewById(R.id.rip_snackbar_action);
    }

    public void setMessage(@StringRes int resourceId) {
        textView.setText(resourceId);
    }

    public void setMessage(String message) {
        textView.setText(message);
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through the context.
     */
    public void setBackgroundColor(@ColorRes int color) {
        layout.setBackgroundColor(ContextCompat.getColor(context, color));
    }

    public void setActionListener(final View.OnClickListener listener) {
        // The bar is hidden before the caller's listener runs, so a tap always dismisses it.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                listener.onClick(v);
            }
        });
    }

    public void show() {
        // The animation starts before the visibility changes; on hide, GONE is set at once, so the
        // exit animation runs on a view that is already hidden.
        layout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.design_snackbar_in));
        layout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        layout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.design_snackbar_out));
        layout.setVisibility(View.GONE);
    }

}
