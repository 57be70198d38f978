package com.elnerel.blogapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnerel.blogapp.RippleApplication;

/**
 * Settings shared by every user of the device. Built before PrefsUtil.init, so the preferences
 * file is opened on first use.
 */
public class CommonPrefs {
    private static final String PREF_NAME = "blogapp_common";
    private static final String KEY_HOME_TYPE = "home_type";
    private SharedPreferences prefs;

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = RippleApplication.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * The last home page shown ("ripple://me/following" or "ripple://box"), null until one is set.
     */
    public String getHomeType() {
        return getPrefs().getString(KEY_HOME_TYPE, null);
    }

    public void setHomeType(String homeType) {
        getPrefs().edit().putString(KEY_HOME_TYPE, homeType).commit();
    }
}
