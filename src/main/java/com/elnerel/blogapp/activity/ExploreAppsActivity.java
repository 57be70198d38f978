/*
 * Shows AppListFragment as the window's whole content and records itself in instance when created.
 */
package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elnerel.blogapp.fragment.AppListFragment;

/**
 * Explore: the app categories (AppListFragment).
 */
public class ExploreAppsActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreate, so it names the explore screen created last.
     */
    public static ExploreAppsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, AppListFragment.newInstance()).commit();
    }
}
