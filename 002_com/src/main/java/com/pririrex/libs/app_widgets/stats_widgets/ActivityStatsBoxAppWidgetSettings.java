/*
 * Settings activity for a stats box widget; before the base class sets up, it registers
 * FragmentActivityStatsBoxAppWidgetSettings with the widget id as its argument.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pririrex.libs.app_widgets.stats_widgets.fragments.FragmentActivityStatsBoxAppWidgetSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

/**
 * Activity to manage settings of a stats box app widget.
 *
 * @see FragmentActivityStatsBoxAppWidgetSettings
 */
public class ActivityStatsBoxAppWidgetSettings extends BaseActivityAppWidgetSettings {
	public static final Intent newIntentToUpdateAppWidget(final @NonNull Context context, final int appWidgetId) {
		Intent result = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
				ActivityStatsBoxAppWidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The intent's own URI is set as its data so that intents for different widget ids compare
		// unequal. Unlike the list screen, no update-existing flag is added.
		result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Bundle args = new Bundle();
		args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
		// The fragment and its arguments are assigned before super.onCreate, so they are in place
		// when the base class runs.
		assignIntentBuilder().setFragment(FragmentActivityStatsBoxAppWidgetSettings.class, args);

		super.onCreate(savedInstanceState);
	}
}
