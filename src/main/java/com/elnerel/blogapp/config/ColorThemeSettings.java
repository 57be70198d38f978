/*
 * Reads the saved color theme name from preferences, or null when none is stored.
 */
package com.elnerel.blogapp.config;

import com.elnerel.blogapp.util.PrefsUtil;

public class ColorThemeSettings {

	public static String getColorTheme() {
		return PrefsUtil.getString("KEY_COLOR_THEME", null);
	}
}
