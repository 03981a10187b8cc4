package com.pririrex.libs.commons.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import android.support.annotation.NonNull;

/** Base Activity for App Widget Configuration. */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseActivityAppWidgetSettings extends ActivityWithFragments {

    // Prefix for this class's extra names.
    private static final String CLASSNAME = BaseActivityAppWidgetSettings.class.getName();

    // Same key as AppWidgetManager.EXTRA_APPWIDGET_ID, so the host's configure Intent is read
    // directly.
    public static final String EXTRA_APP_WIDGET_ID = "appWidgetId";

    /**
     * {@link Boolean} optional extra.
     */
    public static final String EXTRA_UPDATE_EXISTING_APP_WIDGET = CLASSNAME + ".UPDATE_EXISTING_APP_WIDGET";

    // Orientation at the last size adjustment, so the window is only resized again when
    // orientation really changes.
    private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent builder must be set up before super.onCreate(), which reads these settings.
        assignIntentBuilder(this, getIntent()).setUseToolbarAsActionBar();

        super.onCreate(savedInstanceState);

        // Cancelled is set first so that backing out or finishing early tells the widget host not
        // to add the widget.
        setResult(RESULT_CANCELED);

        // Only a configure action with a valid widget id continues; anything else closes at once
        // with the cancelled result.
        if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction())) {
            finish();
        } else if (getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            if (shouldUseFixedSizeWindow()) {
                mScreenOrientation = getResources().getConfiguration().orientation;
                Fad7.adjustDialogSizeForLargeScreens(getWindow());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (shouldUseFixedSizeWindow() && mScreenOrientation != newConfig.orientation) {
            mScreenOrientation = newConfig.orientation;
            Fad7.adjustDialogSizeForLargeScreens(getWindow());
        }
    }

    public int getAppWidgetId() {
        return getIntent().getIntExtra(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /** Indicates if we're updating an existing App Widget. This relates to
     * {@link #EXTRA_UPDATE_EXISTING_APP_WIDGET}. */
    public boolean isUpdatingExistingAppWidget() {
        return getIntent().getBooleanExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, false);
    }

    protected void finishWithResultOk() {
        // The host expects the widget id echoed back with RESULT_OK to confirm the widget.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_APP_WIDGET_ID, getAppWidgetId()));
        finish();
    }

    protected void finishWithResultCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * By default, it returns {@code true}.
     *
     * @return {@code true} if the window size is re-adjusted for large screens on creation and
     * whenever the screen orientation changes.
     */
    protected boolean shouldUseFixedSizeWindow() {
        return true;
    }

    /**
     * Builder for {@link android.content.Intent} to start this Activity.
     */
    @SuppressWarnings("unchecked")
    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        /**
         * Creates a new instance of {@link IntentBuilder} from the context.
         *
         * @param context context to create this builder.
         * @param cls     the class name of the Activity to start.
         * @return the builder.
         */
        @NonNull
        public static IntentBuilder newAppWidgetSettings(
                @NonNull Context context,
                @NonNull Class<? extends BaseActivityAppWidgetSettings> cls,
                int appWidgetId) {
            IntentBuilder result = new IntentBuilder(context, cls).setAppWidgetId(appWidgetId);
            // Add some information that makes this Intent unique for each AppWidgetId.
            result.getIntent().setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setData(DUMMY_URI.buildUpon()
                            .appendPath(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .appendQueryParameter(EXTRA_APP_WIDGET_ID, Integer.toString(appWidgetId))
                            .build());
            return result;
        }

        /**
         * Base URI used only to make Intent data distinct; it does not point to any content
         * provider.
         */
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority("com.pririrex.libs.commons")
                .appendPath(CLASSNAME)
                .build();

        /**
         * Constructor.
         *
         * @param context context
         * @param cls     the activity class
         * @see ActivityWithFragments.IntentBuilder#IntentBuilder(Context, Class)
         */
        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends BaseActivityAppWidgetSettings> cls) {
            super(context, cls);
        }

        /**
         * @return the {@code instanceof} of sub-class {@link IntentBuilder}
         * @see #EXTRA_APP_WIDGET_ID
         */
        public <T extends IntentBuilder> T setAppWidgetId(int appWidgetId) {
            getIntent().putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
            // Unchecked cast; the caller's type T must match the real builder class or a
            // ClassCastException occurs at the call site.
            return (T) this;
        }

        /**
         * @see #EXTRA_UPDATE_EXISTING_APP_WIDGET
         * @return the {@code instanceof} of sub-class {@link IntentBuilder}
         */
        public <T extends IntentBuilder> T setUpdateExistingAppWidget(boolean value) {
            getIntent().putExtra(BaseActivityAppWidgetSettings.EXTRA_UPDATE_EXISTING_APP_WIDGET, value);
            return (T) this;
        }

    }//class IntentBuilder

}//class BaseActivityAppWidgetSettings
