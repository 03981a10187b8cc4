package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.support.annotation.NonNull;

import com.pririrex.libs.commons.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Some useful methods about app widget.
 */
public class AppWidgetUtils {

    /**
     * Minimum size of 1 widget cell, in DP.
     */
    public static final float MIN_SIZE_1_CELL_DP = 40.0F;
    /**
     * Minimum size of 2 widget cells, in DP.
     */
    public static final float MIN_SIZE_2_CELLS_DP = 110.0F;
    /**
     * Minimum size of 3 widget cells, in DP.
     */
    public static final float MIN_SIZE_3_CELLS_DP = 180.0F;
    /**
     * Minimum size of 4 widget cells, in DP.
     */
    public static final float MIN_SIZE_4_CELLS_DP = 250.0F;
    /**
     * Method {@code setBackgroundColor} of RemoteViews.
     */
    public static final String METHOD_NAME_setBackgroundColor = "setBackgroundColor";
    /**
     * Method {@code setBackgroundResource} of RemoteViews.
     */
    public static final String METHOD_NAME_setBackgroundResource = "setBackgroundResource";
    /**
     * Method {@code setImageAlpha} of RemoteViews.
     */
    public static final String METHOD_NAME_setImageAlpha = "setImageAlpha";
    /**
     * Method {@code setAlpha} of RemoteViews.
     */
    public static final String METHOD_NAME_setAlpha = "setAlpha";

    private static final String CLASSNAME = AppWidgetUtils.class.getName();

    private AppWidgetUtils() {
    }

    /**
     * @param context               the context
     * @param appWidgetProviderClasses the array of class that extends {@link AppWidgetProvider}.
     * @return the list of all appWidgetIds of the specified {@code appWidgetProviderClasses}.
     */
    @NonNull
    public static final List<Integer> getAppWidgetIds(@NonNull Context context,
                                                      @NonNull Class<? extends AppWidgetProvider>[] appWidgetProviderClasses) {
        // Ids from every enabled provider class are appended in array order; a disabled or
        // widgetless provider adds nothing, so an empty array or no widgets yields an empty list,
        // never null.
        final List<Integer> result = new ArrayList<>();

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName appWidgetComponentName;
        int[] appWidgetIds;
        for (Class<?> appWidgetC : appWidgetProviderClasses) {
            appWidgetComponentName = new ComponentName(context, appWidgetC);
            // Only enabled components are queried; a provider disabled in the package manager is
            // skipped even if the launcher still holds its ids.
            if (ResUtils.isComponentEnabled(context, appWidgetComponentName)) {
                appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetComponentName);
                // The returned array is checked for null before iterating, so a null result from
                // the manager adds nothing.
                if (appWidgetIds != null)
                    for (int appWidgetId : appWidgetIds)
                        result.add(appWidgetId);
            }
        }

        return result;
    }

    /**
     * @param context               the context
     * @param appWidgetProviderClasses the array of class that extends {@link AppWidgetProvider}
     * @return the array of all appWidgetIds of the specified {@code appWidgetProviderClasses}.
     */
    @NonNull
    public static final int[] getAppWidgetIdsAsArray(@NonNull Context context,
                                                     @NonNull Class<? extends AppWidgetProvider>[] appWidgetProviderClasses) {
        final List<Integer> appWidgetIdList = getAppWidgetIds(context, appWidgetProviderClasses);
        // Unboxes into a primitive array of the same size and order, for callers that need int[],
        // such as AppWidgetManager update calls.
        final int[] result = new int[appWidgetIdList.size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = appWidgetIdList.get(i);

        return result;
    }
}
