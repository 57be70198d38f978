/*
 * Supplies this install's device id, cached in a static after the first read from the device_info
 * preferences, and the app's version name from the package manager.
 */
package com.elnerel.blogapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public class DeviceInfo {
    private static String deviceId;

    /**
     * A random id made on first use and kept for this install, sent as "deviceid".
     */
    public static synchronized String getDeviceId(Context context) {
        // After the first call the cached value skips the preferences read; synchronized keeps two
        // threads from making different ids on first use.
        if (deviceId == null) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("device_info", Context.MODE_PRIVATE);
            deviceId = prefs.getString("device_id", null);
            if (deviceId == null) {
                // Removing the dashes leaves 32 hex characters.
                deviceId = UUID.randomUUID().toString().replace("-", "");
                // commit writes synchronously, so the id is stored before it is returned.
                prefs.edit().putString("device_id", deviceId).commit();
            }
        }
        return deviceId;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Callers get an empty string rather than an exception.
            return "";
        }
    }
}
