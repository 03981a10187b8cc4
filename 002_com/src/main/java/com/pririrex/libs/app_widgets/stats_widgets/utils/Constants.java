package com.pririrex.libs.app_widgets.stats_widgets.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider_3x3;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider_4x4;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_2X2;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_3X3;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider_4X4;
import com.pririrex.libs.commons.utils.CommonRes;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    /** Application ID. */
    public static final String APPLICATION_ID = "com.pririrex.libs.app_widgets.stats_widgets";

    /** Notification ID for App Shortcuts. */
    public static final int NOTIFICATION_APP_SHORTCUTS_ID = 242;

    /** Notification ID for Widgets' action. */
    public static final int NOTIFICATION_WIDGETS_ACTION_ID = 142;

    /** List of all App Widget types. */
    public static final Class[] APP_WIDGET_PROVIDER_CLASSES
            = Build.VERSION.SDK_INT <= 11
            ? new Class[] {
            StatsBoxAppWidgetProvider.class,
            StatsListAppWidgetProvider_2X2.class,
            StatsListAppWidgetProvider_3X3.class,
            StatsListAppWidgetProvider_4X4.class,
            Fo4StatsAppWidgetProvider_3x3.class,
            Fo4StatsAppWidgetProvider_4x4.class,
    }
            : new Class[] {
            StatsBoxAppWidgetProvider.class,
            StatsListAppWidgetProvider.class,
            Fo4StatsAppWidgetProvider.class,
    };

    /** Asset-path root of resources. */
    public static final String ASSET_PATH_ROOT = CommonRes.applicationIdToAssetPathRoot(APPLICATION_ID);

    /** Asset-path to Fonts. */
    public static final String ASSET_PATH_FONTS = CommonRes.joinPaths(ASSET_PATH_ROOT, "fonts");

    /** Asset-path to Roboto Black Font. */
    public static final String ASSET_PATH_FONT_ROBOTO_BLACK = CommonRes.joinPaths(ASSET_PATH_FONTS, "roboto-black.ttf");

    /** Asset-path to Roboto Condensed Regular Font. */
    public static final String ASSET_PATH_FONT_ROBOTO_CONDENSED_REGULAR = CommonRes.joinPaths(ASSET_PATH_FONTS, "roboto-condensed-regular.ttf");

    /** Asset-path to Roboto Medium Font. */
    public static final String ASSET_PATH_FONT_ROBOTO_MEDIUM = CommonRes.joinPaths(ASSET_PATH_FONTS, "roboto-medium.ttf");

    /**
     * Created lazily and guarded by the synchronized getter, which is its only access point.
     */
    private static Map<String, Typeface> MAP_TYPEFACES;

    private Constants() {}

    /**
     * Create (or get existing from cache) a {@link Typeface} from an asset-path.
     *
     * @param context {@link Context}
     * @param assetPath Asset-path.
     * @return The {@link Typeface}.
     */
    public static synchronized Typeface getTypeface(final Context context, final String assetPath) {
        if (MAP_TYPEFACES == null)
            MAP_TYPEFACES = new HashMap<>();

        // A cached entry is returned as is, so each asset path is loaded at most once per process.
        if (MAP_TYPEFACES.containsKey(assetPath))
            return MAP_TYPEFACES.get(assetPath);

        // A missing or unreadable asset throws at this point and leaves nothing cached, so the
        // next call tries again.
        Typeface result = Typeface.createFromAsset(context.getAssets(), assetPath);
        MAP_TYPEFACES.put(assetPath, result);
        return result;
    }
}
