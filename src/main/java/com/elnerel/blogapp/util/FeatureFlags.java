package com.elnerel.blogapp.util;

import android.content.Context;

public class FeatureFlags {

    /**
     * Whether the article page shows its strip of more articles. On unless the preference
     * "more_articles" in "feature_flags" turns it off.
     */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("feature_flags", Context.MODE_PRIVATE)
                .getBoolean("more_articles", true);
    }
}
