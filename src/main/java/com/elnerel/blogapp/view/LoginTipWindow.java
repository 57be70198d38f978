/*
 * Bottom popup that asks the user to sign in, with close, register and login buttons. Construction
 * inflates the layout, sets the title, configures size, focus and animation, and puts a touch
 * listener on the top of the view hierarchy that dismisses on touches above the action container.
 * Register and login both start LoginActivity and then dismiss; close only dismisses.
 */
package com.elnerel.blogapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.activity.LoginActivity;

public class LoginTipWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Zero means no override, so the default login_to_favor title stays.
     */
    private int titleResId;
    /**
     * Must be an Activity: goToLogin casts it to start the login screen.
     */
    private Context context;

    public LoginTipWindow(Context context) {
        super();
        this.context = context;
        initView();
    }

    public LoginTipWindow(Context ctx, int titleResId) {
        super();
        this.context = ctx;
        this.titleResId = titleResId;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.rip_window_login_tip, null);
        ImageView closeBtn = (ImageView) view.findViewById(R.id.close);
        CustomFontTextView registerBtn = (CustomFontTextView) view.findViewById(R.id.register);
        CustomFontTextView loginBtn = (CustomFontTextView) view.findViewById(R.id.login);
        CustomFontTextView title = (CustomFontTextView) view.findViewById(R.id.title);
        // The default title is set first; a non-zero titleResId then replaces it.
        title.setText(R.string.login_to_favor);
        if (titleResId != 0) {
            title.setText(titleResId);
        }
        final FrameLayout actionContainer = (FrameLayout) view.findViewById(R.id.action_container);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.rip_login_pop);

        // Attached at construction time to the topmost view above actionContainer, so touches
        // anywhere in the popup's content reach this check.
        actionContainer.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchOutside(v, actionContainer, event)) {
                    dismiss();
                }
                // Returning false leaves the touch unconsumed, so the buttons still receive their
                // clicks.
                return false;
            }
        });

        closeBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
    }

    /**
     * The distance from the root's screen top to the container's screen top is compared with the
     * touch y, which is relative to the root. Example: root at 1000, container at 1150 gives 150;
     * a touch at y 100 returns true, at y 200 false.
     */
    private boolean isTouchOutside(View rootView, View childView, MotionEvent event) {
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];

        int[] location1 = new int[2];
        childView.getLocationOnScreen(location1);
        int x1 = location1[0];
        int y1 = Math.abs(y - location1[1]);

        float ty = event.getY();
        return ty <= y1;
    }

    /**
     * Anchors the popup to the bottom of the parent's window, centered horizontally with no
     * offset.
     */
    public void showAt(View parent) {
        this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    /**
     * Close only dismisses. Login and register open the login screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.login:
            case R.id.register:
                goToLogin();
                break;

        }
    }

    /**
     * Throws ClassCastException if the context is not an Activity; the popup is dismissed only
     * after the activity is started.
     */
    private void goToLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        ((Activity) this.context).startActivity(intent);
        dismiss();
    }
}
