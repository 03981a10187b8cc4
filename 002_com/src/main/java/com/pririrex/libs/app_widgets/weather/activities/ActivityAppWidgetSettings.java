/*
 * Configuration screen for one weather app widget, with two tabs in a ViewPager: main settings and
 * effects. Each tab's fragment gets the widget id in its arguments. OK first asks the
 * main-settings fragment whether it can commit, then commits both fragments. It compares
 * measurement system and wind speed before and after the commit to decide which widgets to update,
 * then sets the result, finishes and updates those widgets. Cancel only sets RESULT_CANCELED and
 * finishes.
 */
package com.pririrex.libs.app_widgets.weather.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import android.support.design.widget.TabLayout;
import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetExtraSettingsFragment;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetSettingsFragment;
import com.pririrex.libs.app_widgets.weather.receivers.BaseWeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.fad7.ActivityWithFragments;

import java.util.ArrayList;
import java.util.List;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {

    private ViewPager mPager;

    public static final Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        Intent ret = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
                ActivityAppWidgetSettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI is used as its data, so intents for different widget ids differ in
        // data and are not equal under Intent.filterEquals.
        ret.setData(Uri.parse(ret.toUri(Intent.URI_INTENT_SCHEME)));
        return ret;
    }

    private class FragmentAdapter extends FragmentStatePagerAdapter {

        private final List<ActivityWithFragments.FragmentInfo> mFragmentInfos = new ArrayList<>();
        /**
         * Titles are matched to pages by position, so this order has to match the order of
         * mFragmentInfos.
         */
        private final int[] mTitleIds = new int[] {
                R.string.nw__weather_app_widget__main,
                R.string.nw__weather_app_widget__effects
        };

        public FragmentAdapter(FragmentManager fm, int appWidgetId) {
            super(fm);
            Bundle fragmentArgs;
            // Each fragment gets its own Bundle, so the two argument sets do not share state.
            fragmentArgs = new Bundle();
            fragmentArgs.putInt(AppWidgetSettingsFragment.EXTRA_APP_WIDGET_ID, appWidgetId);
            mFragmentInfos.add(new ActivityWithFragments.FragmentInfo(AppWidgetSettingsFragment.class, 0, fragmentArgs));
            fragmentArgs = new Bundle();
            fragmentArgs.putInt(AppWidgetExtraSettingsFragment.EXTRA_APP_WIDGET_ID, appWidgetId);
            mFragmentInfos.add(new ActivityWithFragments.FragmentInfo(AppWidgetExtraSettingsFragment.class, 0, fragmentArgs));
        }

        @Override
        public int getCount() {
            return mFragmentInfos.size();
        }

        @Override
        public Fragment getItem(int i) {
            ActivityWithFragments.FragmentInfo fragInfo = mFragmentInfos.get(i);
            Fragment ret;
            try {
                ret = fragInfo.newFragment();
            } catch (Throwable e) {
                e.printStackTrace();
                // A failure to create the fragment is rethrown unchecked, because getItem cannot
                // declare checked exceptions.
                throw new RuntimeException(e);
            }

            if (fragInfo.args != null) {
                final Bundle fragArgs = ret.getArguments();
                // Arguments that the fragment already set are kept, and the widget id entries are
                // merged in or overwrite them.
                if (fragArgs == null) ret.setArguments(fragInfo.args);
                else fragArgs.putAll(fragInfo.args);
            }

            // The effects fragment gets the widget's current theme index through a static setter
            // before the fragment is returned.
            if (ret instanceof AppWidgetExtraSettingsFragment) {
                //send theme index to fragment
                AppWidgetExtraSettingsFragment.setThemeIndex(ActivityAppWidgetSettings.this,
                        LibSettings.AppWidgets.getThemeIndex(ActivityAppWidgetSettings.this,
                                getAppWidgetId()));
            }

            return ret;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTitleIds[position]);
        }
    }

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.nw__weather_app_widget__button__ok) {
                //we need to commit settings fragments
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments == null || fragments.isEmpty())
                    return;

                boolean canCommit = false;
                // Only the first AppWidgetSettingsFragment found decides this. If none is found,
                // canCommit stays false and nothing is committed.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof AppWidgetSettingsFragment) {
                        canCommit = ((AppWidgetSettingsFragment) fragment).canCommitSettings(true);
                        break;
                    }
                }
                if (!canCommit)
                    return;

                final int appWidgetId = getAppWidgetId();

                // These values are read before the commit so they can be compared with the values
                // saved afterwards.
                final LibSettings.AppWidgets.MeasurementSystem measurementSystem
                        = LibSettings.AppWidgets.getMeasurementSystem(ActivityAppWidgetSettings.this);
                final LibSettings.AppWidgets.WindSpeed windSpeed
                        = LibSettings.AppWidgets.getWindSpeed(ActivityAppWidgetSettings.this);

                AppWidgetExtraSettingsFragment.commitSettings(ActivityAppWidgetSettings.this,
                        appWidgetId);
                AppWidgetSettingsFragment.commitSettings(ActivityAppWidgetSettings.this,
                        appWidgetId);

                final int[] appWidgetIds;
                // If neither value changed, only this widget is refreshed. Otherwise every
                // WeatherAppWidgetProvider widget is refreshed with this one first: editing 7 with
                // ids [3, 7, 9] gives [7, 3, 9].
                if (LibSettings.AppWidgets.getMeasurementSystem(ActivityAppWidgetSettings.this) == measurementSystem
                        && LibSettings.AppWidgets.getWindSpeed(ActivityAppWidgetSettings.this) == windSpeed)
                    //we have to update only appWidgetId
                    appWidgetIds = new int[]{appWidgetId};
                else {
                    //we have to update all widgets, starting with appWidgetId
                    List<Integer> appWidgetIdsList = AppWidgetUtils.getAppWidgetIds(ActivityAppWidgetSettings.this,
                            new Class[]{WeatherAppWidgetProvider.class});
                    // Integer.valueOf makes this remove the element with that value, not the
                    // element at that index.
                    appWidgetIdsList.remove(Integer.valueOf(appWidgetId));
                    appWidgetIdsList.add(0, appWidgetId);
                    appWidgetIds = new int[appWidgetIdsList.size()];
                    for (int i = 0; i < appWidgetIds.length; i++)
                        appWidgetIds[i] = appWidgetIdsList.get(i);
                }

                // finish() does not end this method, so the widget update below still runs after
                // the result is set.
                setResult(RESULT_OK, new Intent().putExtra("appWidgetId", appWidgetId));
                finish();

                AppWidgetUtils.updateAppWidgets(ActivityAppWidgetSettings.this,
                        BaseWeatherAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES,
                        appWidgetIds);
            } else if (id == R.id.nw__weather_app_widget__button__cancel) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id must be assigned before super.onCreate, which uses the intent builder.
        assignIntentBuilder()
                .setLayoutId(R.layout.nw__weather_app_widget__activity__app_widget_settings);
        super.onCreate(savedInstanceState);

        // The base class can finish the activity during onCreate; the pager and button setup are
        // skipped in that case.
        if (isFinishing())
            return;

        mPager = findViewById(R.id.nw__weather_app_widget__pager);
        TabLayout tabLayout = findViewById(R.id.nw__weather_app_widget__tab);
        mPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), getAppWidgetId()));
        tabLayout.setupWithViewPager(mPager);

        // Both buttons share one listener, which branches on the view id.
        for (final int id : new int[]{R.id.nw__weather_app_widget__button__ok,
                R.id.nw__weather_app_widget__button__cancel})
            findViewById(id).setOnClickListener(mButtonsOnClickListener);
    }

    @Override
    public boolean onSearchRequested() {
        // A search request is passed on to the settings fragment when that fragment is in the
        // fragment container.
        Fragment f = getSupportFragmentManager().findFragmentById(
                R.id.fad7_f5f48ccd__fragment);
        if (f instanceof AppWidgetSettingsFragment)
            ((AppWidgetSettingsFragment) f).onSearchRequested();
        // Always returns false, so the activity itself never reports a search as started.
        return false;
    }
}
