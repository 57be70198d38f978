/*
 * Shows EmailFeedbackFragment as the window's whole content and records itself in instance when
 * created.
 */
package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elnerel.blogapp.fragment.EmailFeedbackFragment;

/**
 * Feedback by email (EmailFeedbackFragment).
 */
public class EmailActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreate, so it names the feedback screen created last.
     */
    public static EmailActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, EmailFeedbackFragment.newInstance()).commit();
    }
}
