package com.pririrex.libs.app_widgets.digital_clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pririrex.libs.app_widgets.digital_clock.fragments.FragmentActivityAppWidgetSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {
    /**
     * Creates an intent to open this settings activity for the given app widget.
     * The intent's data is set to its own URI so intents for different app widgets stay distinct.
     *
     * @param appContext    the context.
     * @param appWidgetId   the ID of the app widget.
     */
    public static final Intent newIntentToUpdateAppWidget(@NonNull final Context appContext,
                                                          final int appWidgetId) {
        final Intent intent = new Intent(
                AppWidgetManager.ACTION_APPWIDGET_CONFIGURE,
                null,
                appContext,
                ActivityAppWidgetSettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent filtering ignores extras, so the widget ID alone would make intents for different
        // widgets equal; putting the intent's own URI into its data keeps them distinct, e.g. for
        // separate PendingIntents.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The arguments and fragment must be set before super.onCreate, which builds the screen
        // from them.
        Bundle args = new Bundle();
        args.putInt(
            FragmentActivityAppWidgetSettings.EXTRA_APP_WIDGET_ID, getAppWidgetId());
        assignIntentBuilder().setFragment(
            FragmentActivityAppWidgetSettings.class,
            args);
        super.onCreate(savedInstanceState);
    }
}
