package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.pririrex.libs.commons.R;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * To simplify with SharedPreferences.
 * 
 * @see SimpleSettingsProvider
 * 
 */
public class CommonSettings extends SimpleSettingsProvider {
	
	/**
	 * The root Class.
	 */
	private static final Class<? extends SimpleSettingsProvider> CLASS = CommonSettings.class;
	
	/**
	 * Keys of the settings. The favorite icons count is an {@link Integer}.
	 */
	private static final String KEY_FAVORITE_ICONS_COUNT = "favorite_icons_counts",
			KEY_FAVORITE_ICON = "favorite_icon_%d", KEY_APP_LANGUAGE = "app_language", KEY_APP_THEME = "app_theme";
	
	/**
	 * The themes. This value is a {@link Integer}.
	 * 
	 */
	public static final int APP_THEME_LIGHT = 0, APP_THEME_DARK = 1;
	
	/** Keep the variants of widgets (created from this application). */
	private static final SparseBooleanArray APP_WIDGETS_VARIANTS = new SparseBooleanArray();
	
	@Override
	protected String getDatabaseFileName() {
		// Comma-joined name parts identify this provider's database file; changing them abandons
		// stored settings.
		return bratania.android.simpleprovider.utils.Strings.joinWith(',', "commons", "dac3b8b7-2e33-4c08-ad74-9630608c2d70",
				"common-settings.sqlite");
	}
	
	public static String getAppLanguage(Context context) {
		return SimpleSettings.getValue(context, CLASS, KEY_APP_LANGUAGE, "");
	}
	
	public static int getAppTheme(Context context) {
		// -1 marks "unset"; any stored value other than the two themes also falls through to the
		// resource default.
		int result = SimpleSettings.getInt(context, CLASS, KEY_APP_THEME, -1);
		if (result == APP_THEME_LIGHT || result == APP_THEME_DARK)
			return result;
		
		// Falls back to light when the resource theme matches neither known value.
		if (context.getResources().getInteger(R.integer.nw_commons__theme) == context.getResources().getInteger(R.integer.nw_commons__theme_light))
			return APP_THEME_LIGHT;
		else if (context.getResources().getInteger(R.integer.nw_commons__theme) == context.getResources().getInteger(R.integer.nw_commons__theme_dark))
			return APP_THEME_DARK;
		else
			return APP_THEME_LIGHT;
	}
	
	/**
	 * Gets list of favorite icons.
	 * 
	 * @param context
	 * @return list of favorite icons.
	 */
	public static List<String> getFavoriteIcons(Context context) {
		List<String> result = new ArrayList<>();
		// Icons are stored as a count plus one key per index; entries beyond the count are
		// ignored.
		int count = SimpleSettings.getInt(context, CLASS, KEY_FAVORITE_ICONS_COUNT, 0);
		for (int i = 0; i < count; i++) {
			// The key is the index formatted with %d, e.g. "favorite_icon_3".
			final String KEY = String.format(Locale.getDefault(), KEY_FAVORITE_ICON, i);
			result.add(SimpleSettings.getValue(context, CLASS, KEY, ""));
		}
		
		return result;
	}
	
	/**
	 * Checks if app widget is marked as an alternate variant.
	 * 
	 * @param appWidgetId
	 *            App widget ID.
	 * @return {@code true} or {@code false}.
	 */
	public static boolean isAppWidgetAlternate(int appWidgetId) {
		// Widget variants are held only in memory, so they reset when the process restarts.
		return APP_WIDGETS_VARIANTS.get(appWidgetId, false);
	}// isAppWidgetAlternate()
	
	public static void setAppLanguage(Context context, String language) {
		SimpleSettings.setValue(context, CLASS, KEY_APP_LANGUAGE, language);
	}
	
	public static void setAppTheme(Context context, int value) {
		// Values other than the two theme constants are silently ignored.
		if (value == APP_THEME_LIGHT || value == APP_THEME_DARK)
			SimpleSettings.setValue(context, CLASS, KEY_APP_THEME, value);
	}
	
	/**
	 * Sets favorite icons to {@code newValue}.
	 * 
	 * @param context
	 * @param newValue
	 *            a list of favorite icons.
	 */
	public static void setFavoriteIcons(Context context, List<String> newValue) {
		// Shrinking the list leaves stale higher-index keys, but the lowered count hides them.
		SimpleSettings.setValue(context, CLASS, KEY_FAVORITE_ICONS_COUNT, newValue.size());
		for (int i = 0; i < newValue.size(); i++) {
			final String KEY = String.format(Locale.getDefault(), KEY_FAVORITE_ICON, i);
			SimpleSettings.setValue(context, CLASS, KEY, newValue.get(i));
		}
	}
	
	/**
	 * Marks an app widget as an alternate variant or not.
	 * 
	 * @param appWidgetId
	 *            App widget ID.
	 * @param alternate
	 *            value.
	 */
	public static void setAppWidgetAlternate(int appWidgetId, boolean alternate) {
		// append is fast when IDs rise; otherwise it falls back to a normal put and still replaces
		// an existing value.
		APP_WIDGETS_VARIANTS.append(appWidgetId, alternate);
	}// setAppWidgetAlternate()
	
}// class CommonSettings
