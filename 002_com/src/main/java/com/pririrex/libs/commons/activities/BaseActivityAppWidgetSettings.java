package com.pririrex.libs.commons.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.pririrex.libs.commons.utils.LanguageUtils;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;

public abstract class BaseActivityAppWidgetSettings extends ActivityWithFragments {
  private final static String CLASSNAME = BaseActivityAppWidgetSettings.class.getName();

  public final static String EXTRA_APP_WIDGET_ID =
      android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;

  public final static String EXTRA_UPDATE_EXISTING_APP_WIDGET = CLASSNAME
      + ".UPDATE_EXISTING_APP_WIDGET";

  public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {
    public static final String APPLICATION_ID = "com.pririrex.libs.commons";

    /**
     * The path and query make each widget's configure intent distinct under Intent.filterEquals,
     * so PendingIntents for different widget IDs are not merged; the URI is never resolved.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(APPLICATION_ID)
                                                          .appendPath(CLASSNAME)
                                                          .build();

    /**
     * Constructs a <code>IntentBuilder</code>. You can use some methods to set flags and extras for
     * this intent.
     * 
     * @param context The context that will launch this builder.
     * @param cls The activity to be launched.
     */
    public IntentBuilder(Context context,
                         Class<? extends BaseActivityAppWidgetSettings> cls) {
      super(context, cls);
    }

    /**
     * Creates new builder for the <code>AppWidget</code> settings intent.
     * 
     * @param context The context that will launch the new intent.
     * @param activityClass The activity that will handle the intent.
     * @param appWidgetId The app widget ID.
     * @return The {@code IntentBuilder} instance.
     */
    public static IntentBuilder newAppWidgetSettings(Context context,
                                                     Class<? extends BaseActivityAppWidgetSettings> activityClass,
                                                     int appWidgetId) {
      IntentBuilder result = new IntentBuilder(context, activityClass).setAppWidgetId(appWidgetId);
      // The ID goes in both the extra and the data URI; with ID 7 the data ends in
      // ACTION_APPWIDGET_CONFIGURE?appWidgetId=7.
      result.getIntent().setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setData(DUMMY_URI.buildUpon()
                              .appendPath(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                              .appendQueryParameter(EXTRA_APP_WIDGET_ID, Integer.toString(appWidgetId))
                              .build());
      return result;
    }

    /**
     * Sets relevant extra value that indicates application widget ID of the intent.
     * 
     * @param appWidgetId The app widget ID.
     * @return The {@code IntentBuilder} instance.
     */
    public <T extends IntentBuilder> T setAppWidgetId(int appWidgetId) {
      getIntent().putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
      // Unchecked cast: the caller's chosen subtype must really be this builder's class, or the
      // assignment fails with ClassCastException.
      return (T) this;
    }

    /**
     * Sets flag that indicates the app widget provided by the intent is being updated.
     * 
     * @param value The value for the flag.
     * @return The {@code IntentBuilder} instance.
     */
    public <T extends IntentBuilder> T setUpdateExistingAppWidget(boolean value) {
      getIntent().putExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, value);
      return (T) this;
    }
  }

  private int mScreenOrientation;

  /**
   * Checks if the intent is for updating existing app widget.
   * 
   * @return The flag provided by the intent, {@code false} by default.
   */
  public boolean isUpdatingExistingAppWidget() {
    return getIntent().getBooleanExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, false);
  }

  /**
   * 
   * @return The app widget's ID provided by the intent.
   */
  public int getAppWidgetId() {
    // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no ID, which onCreate
    // treats as a reason to finish.
    return getIntent().getIntExtra(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Set locale for this Activity only. No need for application context.
    newBase = LanguageUtils.updateLocale(newBase);
    super.attachBaseContext(newBase);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Use toolbar by default (setting theme, styles, ...).
    assignIntentBuilder().setUseToolbarAsActionBar();

    super.onCreate(savedInstanceState);

    // Cancelled is set first so that backing out or any early finish reports failure; the host
    // then drops the half-added widget.
    setResult(RESULT_CANCELED);

    Intent intent = getIntent();
    // Only a configure action with a real widget ID is accepted; anything else finishes at once
    // and leaves the cancelled result.
    if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction())
            || getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }

    // The current orientation is recorded so onConfigurationChanged resizes only when it actually
    // flips.
    if (shouldUseFixedSizeWindow()) {
      mScreenOrientation = getResources().getConfiguration().orientation;
      Fad7.adjustDialogSizeForLargeScreens(getWindow());
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Resizing is skipped for configuration changes that keep the orientation, such as keyboard or
    // locale changes.
    if (shouldUseFixedSizeWindow() && mScreenOrientation != newConfig.orientation) {
      mScreenOrientation = newConfig.orientation;
      Fad7.adjustDialogSizeForLargeScreens(getWindow());
    }
  }

  /**
   * Feel free to override the method as your need.
   * <p>
   * The default value is {@code true}.
   * </p>
   * 
   * @return {@code true} to use a fixed-size configure window. Note that this option affects large
   *         screen devices only (tablet). On small screens devices (phone), the configure window
   *         will have fill_screen size.
   */
  protected boolean shouldUseFixedSizeWindow() {
    return true;
  }

  /**
   * This method sends {@code "RESULT_OK"} along with an extra {@value #EXTRA_APP_WIDGET_ID} to the
   * caller.
   */
  protected void finishWithResultOk() {
    // The host expects the same widget ID echoed back with RESULT_OK to accept the new widget.
    Intent intent = new Intent().putExtra(BaseActivityAppWidgetSettings.EXTRA_APP_WIDGET_ID,
                                          getAppWidgetId());
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * This method sends {@code "RESULT_CANCELED"} to the caller.
   */
  protected void finishWithResultCancelled() {
    setResult(RESULT_CANCELED);
    finish();
  }
}
