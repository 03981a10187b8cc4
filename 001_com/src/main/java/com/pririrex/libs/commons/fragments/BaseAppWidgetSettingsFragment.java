package com.pririrex.libs.commons.fragments;

import android.appwidget.AppWidgetManager;
import android.support.annotation.NonNull;

import bratania.android.fad7.Fad7;

/**
 * Base fragment for app widget settings, holding the app widget ID.
 */
public class BaseAppWidgetSettingsFragment extends Fad7 {

    private static final String CLASSNAME = BaseAppWidgetSettingsFragment.class.getName();

    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    public BaseAppWidgetSettingsFragment() {
        super();
    }

    /**
     * @param appWidgetId the app widget id
     * @return this (builder style)
     */
    @NonNull
    public <T extends BaseAppWidgetSettingsFragment> T setAppWidgetId(int appWidgetId) {
        //noinspection ConstantConditions,unchecked
        this.getArguments().putInt(EXTRA_APP_WIDGET_ID, appWidgetId);
        // The unchecked cast lets subclasses chain setters; it fails later if T is not the real
        // runtime type.
        return (T) BaseAppWidgetSettingsFragment.this;
    }

    public int getAppWidgetId() {
        // Without a stored id this returns INVALID_APPWIDGET_ID, so callers must check for it.
        return this.getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
}
