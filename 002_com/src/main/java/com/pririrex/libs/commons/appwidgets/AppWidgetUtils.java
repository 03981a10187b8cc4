package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetUtils {
  private static final String CLASSNAME = AppWidgetUtils.class.getName();

  /**
   * Value is {@value} which represents {@value}dp. Set this minimum height value, your app widget is
   * laid out with one height cell.
   */
  public static final float MIN_SIZE_1_CELL_DP = 40;

  /**
   * Value is {@value} which represents {@value}dp. Set this minimum height value, your app widget is
   * laid out with two height cells.
   */
  public static final float MIN_SIZE_2_CELLS_DP = 110;

  /**
   * Value is {@value} which represents {@value}dp. Set this minimum height value, your app widget is
   * laid out with three height cells.
   */
  public static final float MIN_SIZE_3_CELLS_DP = 180;

  /**
   * Value is {@value} which represents {@value}dp. Set this minimum height value, your app widget is
   * laid out with four height cells.
   */
  public static final float MIN_SIZE_4_CELLS_DP = 250;

  public static final String METHOD_NAME_setColorFilter = "setColorFilter";
  public static final String METHOD_NAME_setImageAlpha = "setImageAlpha";
  public static final String METHOD_NAME_setAlpha = "setAlpha";
  public static final String METHOD_NAME_setBackgroundColor = "setBackgroundColor";
  public static final String METHOD_NAME_setBackgroundResource = "setBackgroundResource";

  private AppWidgetUtils() {}

  /**
   * If the app widget ID exists for the specified provider class, it returns this class. If not,
   * {@code null} is returned.
   * 
   * @param context Context {@link Context context}.
   * @param providerClasses The {@link AppWidgetProvider AppWidgetProvider} classes. You can specify
   *          only one class.
   * @param appWidgetId The app widget ID to search for.
   * @return If not found, {@code null} is returned. If found, the provider class is returned.
   */
  @SuppressWarnings("unchecked")
  public static Class<? extends AppWidgetProvider> getAppWidgetClassById(Context context,
                                                                         Class<?>[] providerClasses,
                                                                         int appWidgetId) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    for (Class<?> c : providerClasses) {
      ComponentName componentName = new ComponentName(context, c);
      // Linear scan across every given provider; the first class that owns the ID wins, so order
      // matters if the classes overlap.
      for (int _appWidgetId : appWidgetManager.getAppWidgetIds(componentName)) {
        if (_appWidgetId == appWidgetId) return (Class<? extends AppWidgetProvider>) c;
      }
    }
    return null;
  }

  /**
   * Gets app widget IDs list for the specified classes.
   * 
   * @param context Context {@link Context context}.
   * @param providerClasses The {@link AppWidgetProvider AppWidgetProvider} classes. You can specify
   *          one or multiple classes here.
   * @return A list of app widget IDs. The list can be empty.
   */
  public static List<Integer> getAppWidgetIds(Context context,
                                              Class<? extends AppWidgetProvider>[] providerClasses) {
    List<Integer> result = new ArrayList<>();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    for (Class<? extends AppWidgetProvider> c : providerClasses) {
      ComponentName componentName = new ComponentName(context, c);
      int[] allAppWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
      // Null from getAppWidgetIds is skipped, so a provider with no widgets adds nothing and the
      // list may be empty.
      if (allAppWidgetIds != null) {
        for (int appWidgetId : allAppWidgetIds)
          result.add(appWidgetId);
      }
    }
    return result;
  }

  public static int[] getAppWidgetIdsAsArray(Context context,
                                             Class<? extends AppWidgetProvider> providerClass) {
    // Wraps the single class in a one-element array; the cast to a generic array type is
    // unchecked.
    return getAppWidgetIdsAsArray(context, new Class[] { providerClass });
  }

  public static int[] getAppWidgetIdsAsArray(Context context,
                                             Class<? extends AppWidgetProvider>[] providerClasses) {
    List<Integer> appWidgetIdsList = AppWidgetUtils.getAppWidgetIds(context, providerClasses);
    int[] result = new int[appWidgetIdsList.size()];
    for (int i = 0, z = result.length; i < z; ++i)
      result[i] = appWidgetIdsList.get(i);
    return result;
  }

  /**
   * Looks for all app widget IDs of the specified class and sends update broadcast. If no app
   * widgets to be found, {@code false} is returned.
   * 
   * @param context A Context.
   * @param providerClass The provider class to look up.
   * @return {@code true} if there is at least one app widget to be updated; {@code false}
   *         otherwise.
   */
  public static boolean updateAllAppWidgets(Context context,
                                             Class<? extends AppWidgetProvider> providerClass) {
    int[] appWidgetIds = AppWidgetUtils.getAppWidgetIdsAsArray(context, providerClass);
    // With no widgets no broadcast is sent, so the provider sees no empty update.
    if (appWidgetIds.length == 0) return false;

    updateAppWidgets(context, providerClass, appWidgetIds);

    return true;
  }

  /**
   * Sends broadcast to update the app widget provided by specified app widget ID.
   * 
   * @param context The context.
   * @param providerClass The provider class of the app widget.
   * @param appWidgetId The app widget ID to update.
   */
  public static void updateAppWidget(Context context,
                                     Class<? extends AppWidgetProvider> providerClass,
                                     int appWidgetId) {
    AppWidgetUtils.updateAppWidgets(context, providerClass, new int[] { appWidgetId });
  }

  public static void updateAppWidget(Context context,
                                     Class<? extends AppWidgetProvider>[] providerClasses,
                                     int appWidgetId) {
    Class<? extends AppWidgetProvider> providerClass = AppWidgetUtils.getAppWidgetClassById(context,
                                                                                            providerClasses,
                                                                                            appWidgetId);
    // IDs not owned by any listed provider are silently ignored.
    if (providerClass != null) updateAppWidget(context, providerClass, appWidgetId);
  }

  private static void updateAppWidgets(Context context,
                                       Class<? extends AppWidgetProvider> providerClass,
                                       int[] appWidgetIds) {
    // An explicit component is used so only this provider receives the update; EXTRA_APPWIDGET_IDS
    // limits onUpdate to the given IDs.
    Intent intent = new Intent(context, providerClass);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
    context.sendBroadcast(intent);
  }

  /**
   * Sends broadcast to update the app widgets provided by specified app widget IDs.
   * 
   * @param context The {@link Context Context}.
   * @param providerClasses The provider class of the app widgets.
   * @param appWidgetIds The app widget IDs to update.
   */
  public static void updateAppWidgets(Context context,
                                      Class<? extends AppWidgetProvider>[] providerClasses,
                                      int[] appWidgetIds) {
    // One broadcast per ID, each found by its own provider lookup; IDs sharing a provider are not
    // batched.
    for (int appWidgetId : appWidgetIds)
      updateAppWidget(context, providerClasses, appWidgetId);
  }
}
