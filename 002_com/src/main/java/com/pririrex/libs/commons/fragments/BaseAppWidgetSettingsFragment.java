package com.pririrex.libs.commons.fragments;

import android.appwidget.AppWidgetManager;

import bratania.android.fad7.Fad7;

/**
 * A fragment that represents settings for an instance of app widget.
 */
public class BaseAppWidgetSettingsFragment extends Fad7 {
    private static final String CLASSNAME = BaseAppWidgetSettingsFragment.class.getName();

    /**
     * This extra token is to hold the app widget id.
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Gets the app widget id currently being processed.
     */
    public int getAppWidgetId() {
        // Returns AppWidgetManager.INVALID_APPWIDGET_ID when no id was set, so callers must check
        // for it before using the id.
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Sets the app widget id this fragment works on.
     *
     * @param appWidgetId Android app widget id.
     */
    public <T extends BaseAppWidgetSettingsFragment> T setAppWidgetId(int appWidgetId) {
        // Stored in the arguments bundle, so the id survives fragment recreation. The unchecked
        // cast lets subclasses chain setters without casting.
        getArguments().putInt(EXTRA_APP_WIDGET_ID, appWidgetId);
        return (T) this;
    }

}
