/*
 * Process-wide day/night theme switch kept in static state and persisted under the preference
 * "isDayMode". setDayMode saves a changed mode and calls every registered listener synchronously
 * on the calling thread. resolveNightResource swaps a resource for one named with a CT_Night_
 * prefix while night mode is on, caching lookups by resource type. isDayMode rereads the
 * preference on every call, so the static field only mirrors storage.
 */
package com.elnerel.blogapp.view;

import android.content.Context;
import android.content.res.Resources;

import com.elnerel.blogapp.util.PrefsUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ThemeManager {
    private static boolean dayMode;
    private static List<ThemeListener> listeners = new LinkedList<>();
    private static HashMap<String, HashMap<String, Integer>> nightResCache = new HashMap<>();

    public static void setDayMode(boolean mode) {
        // Compares against the field's last value, which starts false and is refreshed only by
        // isDayMode.
        if (dayMode != mode) {
            dayMode = mode;
            PrefsUtil.putBoolean("isDayMode", dayMode);
            if (listeners.size() > 0) {
                for (ThemeListener listener :
                        listeners) {
                    listener.onThemeChanged();
                }
            }
        }
    }

    /**
     * In night mode, a color named text_main becomes the id of color CT_Night_text_main. When no
     * such resource exists, getIdentifier returns 0 and that 0 replaces the original. A cached 0
     * counts as a miss, so missing names are looked up again on each call.
     */
    public static int resolveNightResource(Context context, int originalRes) {
        if (!isDayMode()) {
            String entryName = context.getResources().getResourceEntryName(originalRes);
            String typeName = context.getResources().getResourceTypeName(originalRes);
            HashMap<String, Integer> resCache = nightResCache.get(typeName);
            if (resCache == null) {
                resCache = new HashMap<>();
            }
            Integer res = resCache.get("CT_Night_" + entryName);
            if (res == null || res == 0) {
                try {
                    res = context.getResources().getIdentifier("CT_Night_" + entryName, typeName, context.getPackageName());
                    resCache.put("CT_Night_" + entryName, res);
                    // The per-type map is stored only after a lookup, so a newly created map
                    // becomes shared state here.
                    nightResCache.put(typeName, resCache);
                } catch (Resources.NotFoundException e) {
                    res = 0;
                    e.printStackTrace();
                }
            }
            originalRes = res;
        }
        return originalRes;
    }

    /**
     * Duplicates are ignored. Listeners stay strongly referenced in the static list until
     * removeListener.
     */
    public static void addListener(ThemeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ThemeListener listener) {
        listeners.remove(listener);
    }

    public static boolean isDayMode() {
        // Reads storage rather than trusting the field; the default true means day mode until
        // something is saved.
        dayMode = PrefsUtil.getBoolean("isDayMode", true);
        return dayMode;
    }

    public interface ThemeListener {
        void onThemeChanged();
    }
}
