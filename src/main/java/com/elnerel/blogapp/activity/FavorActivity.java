/*
 * Shows FavorFragment as the window's whole content and records itself in instance when created.
 */
package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elnerel.blogapp.fragment.FavorFragment;

/**
 * The user's favourite articles (FavorFragment).
 */
public class FavorActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreate, so it names the favourites screen created last.
     */
    public static FavorActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, FavorFragment.newInstance()).commit();
    }
}
