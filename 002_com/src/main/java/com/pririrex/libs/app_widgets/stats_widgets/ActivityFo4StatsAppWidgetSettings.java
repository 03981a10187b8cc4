/*
 * Configuration screen for a stats list widget variant that starts with preset content. For a new
 * widget it stores a preset title and active group 1 before the base class sets up, then inserts
 * an initial set of app shortcut groups as one scheduled batch.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import android.appwidget.AppWidgetManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleContract;

import java.util.ArrayList;

public class ActivityFo4StatsAppWidgetSettings extends ActivityStatsListAppWidgetSettings {
	public static Intent newIntentToUpdateAppWidget(@NonNull final Context context, final int appWidgetId) {
		final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
				ActivityFo4StatsAppWidgetSettings.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
				.putExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, true);
		// Using the intent's own URI as its data makes intents for different widget ids differ
		// under Intent.filterEquals, so PendingIntents built from them stay separate.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// These are written before super.onCreate, so they are already stored when the base class
		// runs. An existing widget keeps its own title and group.
		if (!isUpdatingExistingAppWidget()) {
			LibSettings.StatsListAppWidgets.i.setTitle(this, getAppWidgetId(),
					getString(R.string.nw__stats_widgets__text__stat__AA));
			LibSettings.StatsListAppWidgets.i.setActiveGroupId(this, getAppWidgetId(), 1);
		}

		super.onCreate(savedInstanceState);

		// Stops here if super.onCreate already finished the activity.
		if (isFinishing()) return;

		// Seeding happens only on a fresh start, so recreating the activity from saved state does
		// not insert the groups a second time.
		if (savedInstanceState == null && !isUpdatingExistingAppWidget()) {
			final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			final Uri groupsUri = SimpleContract.getContentUri(this, AppShortcutsProvider.class,
					AppShortcutsProvider.AppShortcutGroups.class);

			for (final String group : getResources().getStringArray(R.array
					.nw__stats_widgets__fo4_stats_widget__initial_app_shortcut_groups)) {
				// group_id takes the list size before this add, so the groups get ids 0, 1, 2 in
				// the order of the string array.
				operations.add(ContentProviderOperation.newInsert(groupsUri)
						.withValue("app_widget_id", getAppWidgetId())
						.withValue("group_id", operations.size())
						.withValue("group_title", group)
						.build());
			}

			new CPOExecutor.Builder(this).authority(groupsUri.getAuthority()).addOperations(operations).schedule();
		}
	}
}
