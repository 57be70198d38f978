/*
 * Shows SettingsFragment as the window's whole content; unlike most screens, it keeps no static
 * instance.
 */
package com.elnerel.blogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elnerel.blogapp.fragment.SettingsFragment;

/**
 * Settings (SettingsFragment).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, SettingsFragment.newInstance()).commit();
    }
}
