/*
 * Shows the offline-download state as an icon plus a status line, inflated from its own layout.
 * setStatus picks the in-progress icon and text, the ready icon and text, or neither, and leaves
 * the view's own visibility untouched.
 */
package com.elnerel.blogapp.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elnerel.blogapp.R;

public class OfflineStatusView extends FrameLayout {


    /**
     * Status codes accepted by setStatus; STATUS_NONE has no case of its own and goes through the
     * default branch.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_READY = 2;
    private ImageView inProgressIcon;
    private ImageView readyIcon;
    private CustomFontTextView statusText;

    public OfflineStatusView(Context context) {
        super(context);
        initView(context);
    }

    public OfflineStatusView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // attachToRoot is true, so the layout's views become children of this FrameLayout and
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.rip_layout_offline_status_view, this, true);
        inProgressIcon = (ImageView) findViewById(R.id.offline_in_progress);
        readyIcon = (ImageView) findViewById(R.id.offline_ready);
        statusText = (CustomFontTextView) findViewById(R.id.offline_status_text);
    }


    /**
     * Exactly one icon is visible for the two known states. Every other value, including
     * STATUS_NONE and unknown ones such as 5, hides both icons and clears the text.
     */
    public void setStatus(int status) {
        switch (status) {
            case STATUS_IN_PROGRESS:
                inProgressIcon.setVisibility(VISIBLE);
                readyIcon.setVisibility(GONE);
                statusText.setText(R.string.offlining);
                break;
            case STATUS_READY:
                inProgressIcon.setVisibility(GONE);
                readyIcon.setVisibility(VISIBLE);
                statusText.setText(R.string.offlined);
                break;
            default:
                inProgressIcon.setVisibility(GONE);
                readyIcon.setVisibility(GONE);
                statusText.setText("");
                break;

        }
    }
}
