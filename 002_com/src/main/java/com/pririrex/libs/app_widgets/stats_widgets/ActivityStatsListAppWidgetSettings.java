/*
 * Configuration activity for the stats list widget, with one ViewPager tab for miscellaneous
 * settings and one for app shortcuts. OK asks every attached BaseFragmentAppWidgetSettings
 * fragment to save, then refreshes this widget. If the global date or time format changed since
 * onCreate, it refreshes every widget of the provider classes instead. Cancel on a new widget
 * removes its settings, shortcuts and groups through deleteAppWidgetsSetting.
 * ActivityFo4StatsAppWidgetSettings extends this screen.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import android.appwidget.AppWidgetManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import android.support.design.widget.TabLayout;
import com.pririrex.libs.app_widgets.stats_widgets.fragments.BaseFragmentAppWidgetSettings;
import com.pririrex.libs.app_widgets.stats_widgets.fragments.FragmentStatsListAppWidgetAppShortcuts;
import com.pririrex.libs.app_widgets.stats_widgets.fragments.FragmentStatsListAppWidgetMisc;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

import java.util.List;

/**
 * @see LibSettings.StatsListAppWidgets
 */
public class ActivityStatsListAppWidgetSettings extends BaseActivityAppWidgetSettings {
	/**
	 * Declaration order sets the tab order: getItem and getPageTitle index values() by page
	 * position. A new constant also needs a case in getItem, or that page gets null.
	 */
	private enum SubFragment {
		MISCELLANEOUS(R.string.nw__stats_widgets__text__misc),
		APP_SHORTCUTS(R.string.nw__stats_widgets__shortcuts);

		public final int resTitle;

		SubFragment(final int resTitle) {
			this.resTitle = resTitle;
		}
	}

	/**
	 * Removes this widget's settings, its shortcuts and its shortcut groups: the settings in one
	 * batch, the shortcuts and groups in one batch of their provider.
	 */
	public static void deleteAppWidgetsSetting(@NonNull final Context context, final int appWidgetId) {
		// Two executors are used because each builder targets one authority: the settings provider
		// has one, and the shortcuts provider has another.
		new CPOExecutor.Builder(context)
				.authority(SimpleProvider.getAuthorities(context, LibSettings.class))
				.addOperation(LibSettings.StatsListAppWidgets.i.getCpoToDeleteSettings(context, appWidgetId))
				.schedule();

		final Uri shortcutsUri = SimpleContract.getContentUri(context, AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class);
		// The selection is built from the int id itself, so no selection arguments are passed.
		final String shortcutsSelection = "app_widget_id=" + appWidgetId;
		final CPOExecutor.Builder shortcutsBatch = new CPOExecutor.Builder(context).authority(shortcutsUri.getAuthority())
				.addOperation(ContentProviderOperation.newDelete(shortcutsUri).withSelection(shortcutsSelection, null)
						.build());

		final Uri groupsUri = SimpleContract.getContentUri(context, AppShortcutsProvider.class, AppShortcutsProvider.AppShortcutGroups.class);
		final String groupsSelection = "app_widget_id=" + appWidgetId;
		// The group delete is added to the shortcut delete's builder, so both run in one scheduled
		// batch on the shortcuts authority.
		shortcutsBatch
				.addOperation(ContentProviderOperation.newDelete(groupsUri).withSelection(groupsSelection, null).build())
				.schedule();
	}

	public static Intent newIntentToUpdateAppWidget(@NonNull final Context context, final int appWidgetId) {
		final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
				ActivityStatsListAppWidgetSettings.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
				.putExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, true);
		// The intent's own URI is set as its data so that intents for different widget ids stay
		// distinct under Intent.filterEquals.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		return intent;
	}

	/**
	 * Ordinals of the global date and time formats when the screen opened; OK compares them with
	 * the saved values to decide how many widgets to refresh.
	 */
	private int mOrgDateFormatIndex, mOrgTimeFormatIndex;

	/* Views */
	private TabLayout mTabLayout;
	private ViewPager mPager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		assignIntentBuilder().setLayoutId(R.layout.nw__stats_widgets__activity_stats_list_app_widget_settings);

		super.onCreate(savedInstanceState);

		if (isFinishing()) return;

		// These formats are read from StatsAppWidgets without a widget id, so a change affects
		// every stats widget.
		mOrgDateFormatIndex = LibSettings.StatsAppWidgets.i.getDateFormat(this).ordinal();
		mOrgTimeFormatIndex = LibSettings.StatsAppWidgets.i.getTimeFormat(this).ordinal();

		mTabLayout = findViewById(R.id.nw__stats_widgets__tab_layout);

		mPager = findViewById(R.id.nw__stats_widgets__pager);
		mPager.setAdapter(new SubFragmentAdapter(getSupportFragmentManager()));
		// The tab titles come from the adapter's getPageTitle.
		mTabLayout.setupWithViewPager(mPager);

		for (final int id : new int[]{R.id.nw__stats_widgets__button_cancel, R.id.nw__stats_widgets__button_ok})
			findViewById(id).setOnClickListener(mButtonsOnClickListener);
	}

	/**
	 * As a field initializer this runs during construction, so the listener already exists when
	 * onCreate attaches it.
	 */
	private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final int appWidgetId = getAppWidgetId();
			if (v.getId() == R.id.nw__stats_widgets__button_cancel) {
				// Only a widget still being added is cleaned up; cancelling edits of an existing
				// widget keeps its stored settings. RESULT_CANCELED tells the widget host not to
				// add a new widget.
				if (!isUpdatingExistingAppWidget()) deleteAppWidgetsSetting(ActivityStatsListAppWidgetSettings.this,
						getAppWidgetId());

				setResult(RESULT_CANCELED);
				finish();
			} else if (v.getId() == R.id.nw__stats_widgets__button_ok) {
				// Only fragments currently held by the fragment manager are asked to save.
				final List<Fragment> fragments = getSupportFragmentManager().getFragments();
				if (fragments != null)
					for (final Fragment f : fragments)
						if (f instanceof BaseFragmentAppWidgetSettings) ((BaseFragmentAppWidgetSettings) f)
								.saveAppWidgetSettings();

				/* If date format or time format is changed, we will update all. */
				int[] appWidgetIds;
				// Example: the date format ordinal stays 0 and the time format ordinal stays 1, so
				// only this widget id is refreshed. If either changed, all widgets of the provider
				// classes are refreshed.
				if (mOrgDateFormatIndex == LibSettings.StatsAppWidgets.i.getDateFormat(ActivityStatsListAppWidgetSettings.this).ordinal()
						&& mOrgTimeFormatIndex == LibSettings.StatsAppWidgets.i.getTimeFormat(ActivityStatsListAppWidgetSettings.this).ordinal())
					appWidgetIds = new int[]{getAppWidgetId()};
				else
					appWidgetIds = AppWidgetUtils.getAppWidgetIdsAsArray(getContext(), Constants.APP_WIDGET_PROVIDER_CLASSES);

				AppWidgetUtils.updateAppWidgets(ActivityStatsListAppWidgetSettings.this, Constants.APP_WIDGET_PROVIDER_CLASSES, appWidgetIds);

				// The widget host expects RESULT_OK carrying EXTRA_APPWIDGET_ID from a
				// configuration activity.
				setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
				finish();
			}
		}
	};

	private class SubFragmentAdapter extends FragmentPagerAdapter {
		public SubFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return SubFragment.values().length;
		}

		@Override
		public Fragment getItem(int position) {
			// Both pages get this widget's id and the intent's update flag, which defaults to
			// false for a new widget.
			switch (SubFragment.values()[position]) {
				case MISCELLANEOUS:
					return FragmentStatsListAppWidgetMisc.newInstance(getAppWidgetId(),
							getIntent().getBooleanExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, false));
				case APP_SHORTCUTS:
					return FragmentStatsListAppWidgetAppShortcuts.newInstance(getAppWidgetId(),
							getIntent().getBooleanExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, false));
			}
			// Reached only if a constant lacks a case above.
			return null;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return getString(SubFragment.values()[position].resTitle);
		}
	}
}
