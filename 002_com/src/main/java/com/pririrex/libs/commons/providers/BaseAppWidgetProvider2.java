/*
 * Keeps a set of home-screen widgets redrawn and keeps a background refresh job running while any
 * of them exist. Every update path, whether a broadcast, an options change or a direct onUpdate
 * call, ends in updateAndSchedule. updateAndSchedule wraps the context via
 * LanguageUtils.updateLocale, runs the subclass's updater for the given ids and then schedules
 * UpdateAllWidgetsWorker. Removing the last widget, or disabling the provider, stops that worker.
 * Subclasses supply only the drawing Runnable and the per-widget settings cleanup.
 */
package com.pririrex.libs.commons.providers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririrex.libs.commons.utils.LanguageUtils;
import com.pririrex.libs.commons.workers.UpdateAllWidgetsWorker;

public abstract class BaseAppWidgetProvider2 extends AppWidgetProvider {
  /**
   * The returned Runnable is run at once on the calling thread by updateAppWidgets, with the
   * wrapper from LanguageUtils.updateLocale as its context and a non-empty id array.
   */
  protected abstract @NonNull Runnable newAppWidgetsUpdater(
    final @NonNull Context context,
    final @NonNull int[] appWidgetIds);

  /**
   * Called from onDeleted before the remaining widgets are counted, so settings go even when other
   * widgets stay.
   */
  protected abstract void deleteAppWidgetsSettings(
    final @NonNull Context context,
    final @NonNull int[] appWidgetIds);

  /**
   * Uses the runtime class, so each subclass sees only the widgets bound to its own provider; the
   * result may be empty.
   */
  protected int[] getAllAppWidgetIds(
    final @NonNull Context context) {

    AppWidgetManager manager = AppWidgetManager.getInstance(context);

    return manager.getAppWidgetIds(
      new ComponentName(context, getClass()));
  }

  public void onAppWidgetOptionsChanged(
    final @NonNull Context context,
    final @NonNull AppWidgetManager appWidgetManager,
    final int appWidgetId,
    final Bundle newOptions) {

    super.onAppWidgetOptionsChanged(
      context,
      appWidgetManager,
      appWidgetId,
      newOptions);

    // Wrapping the single id redraws just the resized widget, but the shared refresh job is still
    // rescheduled.
    int[] appWidgetIds = new int[] { appWidgetId };
    updateAndSchedule(
      context,
      appWidgetIds);
  }

  public void onDeleted(
    final @NonNull Context context,
    final @NonNull int[] appWidgetIds) {

    super.onDeleted(
      context,
      appWidgetIds);

    deleteAppWidgetsSettings(
      context,
      appWidgetIds);

    // A null result is treated like no widgets left, and the refresh worker is stopped.
    int[] allAppWidgetIds = getAllAppWidgetIds(context);
    if (allAppWidgetIds == null ||
      allAppWidgetIds.length == 0) {

      stopUpdating(context);
    }
  }

  public void onDisabled(
    final @NonNull Context context) {

    super.onDisabled(context);

    stopUpdating(context);
  }

  public void onEnabled(
    final @NonNull Context context) {

    super.onEnabled(context);

    scheduleNextUpdate(context);
  }

  public void onReceive(
    final @NonNull Context context,
    final Intent intent) {

    // Handles update broadcasts itself and does not call super, so the framework's onUpdate
    // dispatch is bypassed for them; other actions go to AppWidgetProvider's dispatch (onDeleted...).
    String action = intent.getAction();

    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) ||
      AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {

      // A broadcast without the ids extra redraws every widget of this provider.
      if (!intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
        updateAndScheduleAll(context);
      } else {
        int[] appWidgetIds = intent.getIntArrayExtra(
          AppWidgetManager.EXTRA_APPWIDGET_IDS);
        updateAndSchedule(
          context,
          appWidgetIds);
      }
    } else
      super.onReceive(context, intent);
  }

  public void onUpdate(
    final @NonNull Context context,
    final @NonNull AppWidgetManager appWidgetManager,
    final @NonNull int[] appWidgetIds) {

    super.onUpdate(
      context,
      appWidgetManager,
      appWidgetIds);

    updateAndSchedule(context, appWidgetIds);
  }

  protected void scheduleNextUpdate(
    final @NonNull Context context) {

    // Passes the runtime class, the same value stopUpdating passes, so both calls address the same
    // subclass's job.
    UpdateAllWidgetsWorker.schedule(context, getClass());
  }

  protected void stopUpdating(
    final @NonNull Context context) {

    UpdateAllWidgetsWorker.stop(context, getClass());
  }

  protected void updateAndSchedule(
    final @NonNull Context context,
    final int[] appWidgetIds) {

    // The same localized wrapper is used for both drawing and scheduling.
    ContextWrapper localizedContext = LanguageUtils.updateLocale(context);

    updateAppWidgets(
      localizedContext,
      appWidgetIds);

    // Scheduling happens after every update, even when the id array was null or empty and nothing
    // was drawn.
    scheduleNextUpdate(localizedContext);
  }

  protected void updateAndScheduleAll(
    final @NonNull Context context) {

    // With no widgets left this is empty, so nothing is drawn but the worker is still scheduled.
    int[] appWidgetIds = getAllAppWidgetIds(context);

    updateAndSchedule(context, appWidgetIds);
  }

  protected void updateAppWidgets(
    final @NonNull Context context,
    final @Nullable int[] appWidgetIds) {

    // Returns before asking the subclass for an updater, so newAppWidgetsUpdater never sees null
    // or an empty array.
    if (appWidgetIds == null ||
      appWidgetIds.length == 0) {

      return;
    }

    newAppWidgetsUpdater(
      context,
      appWidgetIds)
      .run();
  }
}
