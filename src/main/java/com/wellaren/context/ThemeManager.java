/*
 * Holds the theme settings that ApplicationContext reads from resources: a dark-theme flag and two
 * color strings, kept as given with no parsing or check.
 */
package com.wellaren.context;

/** The app's theme, from its settings. */
public class ThemeManager {
	public static class ThemeConfig {
		public String ActionBarBgColor;
		public String FloatActionButtonBgColor;
	}

	public final boolean darkTheme;
	public final ThemeConfig themeConfig = new ThemeConfig();

	public ThemeManager(boolean darkTheme, String actionBarBgColor, String floatActionButtonBgColor) {
		this.darkTheme = darkTheme;
		themeConfig.ActionBarBgColor = actionBarBgColor;
		themeConfig.FloatActionButtonBgColor = floatActionButtonBgColor;
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}

	public ThemeConfig getThemeConfig() {
		return themeConfig;
	}
}
