package com.pririrex.libs.app_widgets.stats_widgets.fragments;

import android.appwidget.AppWidgetManager;

import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

import bratania.android.fad7.Fad7;

/**
 * Base for widget settings screens; reads the widget id and the update-existing flag from the
 * fragment arguments.
 */
public class BaseFragmentAppWidgetSettings extends Fad7 {

    public BaseFragmentAppWidgetSettings() {
        super();
    }

    protected int getAppWidgetId() {
        // Falls back to INVALID_APPWIDGET_ID when the argument is absent, so callers must check
        // before writing per-widget settings.
        return getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    protected boolean isUpdatingExistingAppWidget() {
        return getArguments().getBoolean(BaseActivityAppWidgetSettings.EXTRA_UPDATE_EXISTING_APP_WIDGET, false);
    }

    /**
     * Does nothing here; subclasses override it to persist their own fields.
     */
    public void saveAppWidgetSettings() {

    }

}
