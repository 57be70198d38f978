/*
 * Shows OfflineListFragment as the window's whole content.
 */
package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elnerel.blogapp.fragment.OfflineListFragment;

/**
 * The articles kept for offline reading (OfflineListFragment).
 */
public class OfflineActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the fragment's view straight into the window's
        // content area, so the activity inflates no layout of its own.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, OfflineListFragment.newInstance()).commit();
    }
}
