/*
 * Edits the city and behaviour of one weather widget in a static Bundle, sPending, which is shared
 * by every instance and kept across view recreation. On a fresh start onViewCreated clears the
 * bundle and loads the stored values. Typing searches the city suggestion provider, and either a
 * tapped result or the city nearest to a device location sets the city; the other controls write
 * straight into the bundle. canCommitSettings checks that a city id is pending, and commitSettings
 * writes the bundle under a widget id and clears it. Measurement system and wind speed are written
 * without a widget id, so they apply to every widget.
 */
package com.pririrex.libs.app_widgets.weather.fragments;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesSearchSuggestionProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets.MeasurementSystem;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets.WindSpeed;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;

import bratania.android.simpleprovider.SimpleProvider;

/**
 * Main settings of a weather app widget: its city (searched through the suggestion provider or
 * found by location), whether to find the city by location on each update, whether a tap opens
 * the settings, the measurement system and the wind speed unit. What is chosen is kept until
 * {@link #commitSettings(Context, int)} writes it.
 */
public class AppWidgetSettingsFragment extends BaseAppWidgetSettingsFragment {

    /**
     * These keys live inside sPending; KEY_CITY_NAME is only for display and is never committed.
     */
    private static final String KEY_CITY_ID = "city_id";
    private static final String KEY_CITY_NAME = "city_name";
    private static final String KEY_AUTO_FIND_CITY = "auto_find_city";
    private static final String KEY_OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";
    private static final String KEY_MEASUREMENT_SYSTEM = "measurement_system";
    private static final String KEY_WIND_SPEED = "wind_speed";

    /**
     * Request code matched in onRequestPermissionsResult to resume the location lookup.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * The settings chosen on screen, not written yet.
     */
    private static final Bundle sPending = new Bundle();

    private TextView mTextCity;
    private EditText mEditSearch;
    private ListView mListCities;
    private SimpleCursorAdapter mCitiesAdapter;
    /**
     * The pending single-update listener, or null when no location request is outstanding.
     */
    private LocationListener mLocationListener;

    /**
     * Writes the settings chosen on screen for {@code appWidgetId}; does nothing if none were
     * chosen.
     */
    public static void commitSettings(Context context, int appWidgetId) {
        // An empty bundle means no view was created since the last commit, so the stored settings
        // stay as they are.
        if (sPending.isEmpty()) return;

        // A missing city id is written as -1, the no-city value that onViewCreated checks for.
        LibSettings.AppWidgets.setCityId(context, appWidgetId, sPending.getLong(KEY_CITY_ID, -1));
        LibSettings.AppWidgets.setUseAutoFindCity(context, appWidgetId, sPending.getBoolean(KEY_AUTO_FIND_CITY));
        LibSettings.AppWidgets.setOpenSettingsOnTap(context, appWidgetId, sPending.getBoolean(KEY_OPEN_SETTINGS_ON_TAP));
        // The pending int is an ordinal. The measurement spinner lists a string array resource, so
        // that array must be in the same order as the MeasurementSystem constants.
        LibSettings.AppWidgets.setMeasurementSystem(context,
                MeasurementSystem.values()[sPending.getInt(KEY_MEASUREMENT_SYSTEM)]);
        // The wind spinner shows WindSpeed.values() directly, so its positions are the ordinals.
        LibSettings.AppWidgets.setWindSpeed(context, WindSpeed.values()[sPending.getInt(KEY_WIND_SPEED)]);
        sPending.clear();
    }

    /**
     * A city must be chosen before the settings can be committed.
     *
     * @param showMessage {@code true} to tell the user when it can't.
     */
    public boolean canCommitSettings(boolean showMessage) {
        // -1 marks no city; it is also the default when the bundle is empty.
        final boolean result = sPending.getLong(KEY_CITY_ID, -1) != -1;
        if (!result && showMessage)
            Toast.makeText(getContext(), R.string.nw__weather_app_widget__choose_city_first, Toast.LENGTH_SHORT).show();
        return result;
    }

    /**
     * Starts the city search.
     */
    public void onSearchRequested() {
        // Only focuses the search field; typing then drives searchCities.
        if (mEditSearch != null) mEditSearch.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.nw__weather_app_widget__fragment__app_widget_settings, container, false);
        mTextCity = v.findViewById(R.id.nw__weather_app_widget__text__city);
        mEditSearch = v.findViewById(R.id.nw__weather_app_widget__edit__search);
        mListCities = v.findViewById(R.id.nw__weather_app_widget__list__cities);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        final int appWidgetId = getAppWidgetId();

        if (savedInstanceState == null) {
            // Cleared first so that values left from another widget's editing session do not carry
            // over.
            sPending.clear();
            final long cityId = LibSettings.AppWidgets.getCityId(context, appWidgetId);
            // The name is looked up only for a real id; -1 means no city is set.
            final OpenWeatherMapCitiesProvider.City city = cityId == -1 ? null
                    : OpenWeatherMapCitiesProvider.getCity(context, cityId);
            sPending.putLong(KEY_CITY_ID, cityId);
            // Shown as name and country, so a city Paris in FR becomes Paris, FR.
            if (city != null) sPending.putString(KEY_CITY_NAME, city.name + ", " + city.country);
            sPending.putBoolean(KEY_AUTO_FIND_CITY, LibSettings.AppWidgets.isUsingAutoFindCity(context, appWidgetId));
            sPending.putBoolean(KEY_OPEN_SETTINGS_ON_TAP, LibSettings.AppWidgets.getOpenSettingsOnTap(context, appWidgetId));
            sPending.putInt(KEY_MEASUREMENT_SYSTEM, LibSettings.AppWidgets.getMeasurementSystem(context).ordinal());
            sPending.putInt(KEY_WIND_SPEED, LibSettings.AppWidgets.getWindSpeed(context).ordinal());
        }
        // Runs on recreation too, so the city text is restored from the kept bundle.
        showCity();

        // City search through the suggestion provider.
        mCitiesAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        // The adapter starts without a cursor; searchCities supplies one per query.
        mListCities.setAdapter(mCitiesAdapter);
        mListCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's cursor moved to the tapped row.
                final Cursor c = (Cursor) mCitiesAdapter.getItem(position);
                // The row's _ID is the city id, and the two suggestion texts joined with a comma
                // become the shown name.
                setCity(c.getLong(c.getColumnIndex(BaseColumns._ID)),
                        c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + ", "
                                + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            }
        });
        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit runs a new query with the trimmed text; whitespace alone clears the
                // list.
                searchCities(s.toString().trim());
            }
        });

        view.findViewById(R.id.nw__weather_app_widget__button__find_by_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findCityByLocation();
            }
        });

        final CheckBox checkAutoFindCity = view.findViewById(R.id.nw__weather_app_widget__check__auto_find_city);
        // Set before the listener is attached, so restoring the state does not write it back.
        checkAutoFindCity.setChecked(sPending.getBoolean(KEY_AUTO_FIND_CITY));
        checkAutoFindCity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sPending.putBoolean(KEY_AUTO_FIND_CITY, isChecked);
            }
        });
        final CheckBox checkOpenSettingsOnTap = view.findViewById(R.id.nw__weather_app_widget__check__open_settings_on_tap);
        checkOpenSettingsOnTap.setChecked(sPending.getBoolean(KEY_OPEN_SETTINGS_ON_TAP));
        checkOpenSettingsOnTap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sPending.putBoolean(KEY_OPEN_SETTINGS_ON_TAP, isChecked);
            }
        });

        // Both spinners bind to sPending through setUpSpinner; commitSettings shows how their
        // positions are read back.
        setUpSpinner((Spinner) view.findViewById(R.id.nw__weather_app_widget__spinner__measurement_system),
                getResources().getStringArray(R.array.nw__weather_app_widget__measurement_systems), KEY_MEASUREMENT_SYSTEM);
        setUpSpinner((Spinner) view.findViewById(R.id.nw__weather_app_widget__spinner__wind_speed),
                WindSpeed.values(), KEY_WIND_SPEED);
    }

    private void setUpSpinner(Spinner spinner, Object[] items, final String key) {
        final ArrayAdapter<Object> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The position is taken from sPending, and the listener then keeps the bundle in step with
        // the choice.
        spinner.setSelection(sPending.getInt(key));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sPending.putInt(key, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes any pending location listener so it cannot fire after the view is gone;
        // changeCursor(null) closes the last search cursor.
        stopLocationUpdates();
        if (mCitiesAdapter != null) mCitiesAdapter.changeCursor(null);
        super.onDestroyView();
    }

    private void searchCities(String text) {
        Cursor cursor = null;
        if (!TextUtils.isEmpty(text)) {
            final Uri uri = new Uri.Builder().scheme("content")
                    .authority(SimpleProvider.getAuthorities(getContext(), OpenWeatherMapCitiesSearchSuggestionProvider.class))
                    .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(text)
                    .appendQueryParameter("limit", "10")
                    .build();
            // Runs on the calling thread, which for text edits is the main thread.
            cursor = getContext().getContentResolver().query(uri, null, null, null, null);
        }
        // changeCursor closes the previous cursor, so each query replaces the last one without
        // leaking; a null cursor empties the list.
        mCitiesAdapter.changeCursor(cursor);
    }

    private void setCity(long cityId, String name) {
        sPending.putLong(KEY_CITY_ID, cityId);
        sPending.putString(KEY_CITY_NAME, name);
        showCity();
    }

    private void showCity() {
        // When no name is pending, the no-city text is shown.
        final String name = sPending.getString(KEY_CITY_NAME);
        if (name != null) mTextCity.setText(name);
        else mTextCity.setText(R.string.nw__weather_app_widget__no_city);
    }

    private void setCityFromLocation(Location location) {
        // A null result leaves the current city unchanged without telling the user.
        final OpenWeatherMapCitiesProvider.City city = OpenWeatherMapCitiesProvider.findNearestCity(getContext(), location);
        if (city != null) setCity(city.id, city.name + ", " + city.country);
    }

    /**
     * Takes the freshest last known location of the enabled providers, or waits for the first fix.
     */
    private void findCityByLocation() {
        // Before Android 6.0 the permission is granted at install; from then on it must be granted
        // at run time, and the lookup resumes from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }

        final LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            final Location location = manager.getLastKnownLocation(provider);
            // Keeps the newest fix, so a network fix at time 2000 wins over a GPS fix at 1000.
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        if (best != null) {
            setCityFromLocation(best);
            return;
        }

        // With no fix and no enabled provider nothing can answer, so the user is told and no
        // listener is registered.
        if (manager.getProviders(true).isEmpty()) {
            Toast.makeText(getContext(), R.string.nw__weather_app_widget__location_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // Drops the listener from an earlier tap so that only one is registered.
        stopLocationUpdates();
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix from any provider wins; removeUpdates unregisters the listener
                // from every provider it was given to.
                stopLocationUpdates();
                // The fix can arrive after the fragment is detached, when getContext would return
                // null.
                if (isAdded()) setCityFromLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Asks each enabled provider for one fix, delivered on the main thread.
        for (String provider : manager.getProviders(true))
            manager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        if (mLocationListener == null) return;
        ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        // Set to null so that a repeat call does nothing.
        mLocationListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries only when the location permission was granted; a denial ends the lookup without
        // a message.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            findCityByLocation();
    }

}
