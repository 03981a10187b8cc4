/*
 * Turns city-name search text into search suggestion rows by querying the cities table through
 * `OpenWeatherMapCitiesProvider` and copying the matches into a `MatrixCursor`. `onCreate` must
 * run first: it reads the provider's authority and registers two URI patterns, the bare suggest
 * path and the suggest path plus one query segment. `getType` and `query` both depend on that
 * matcher. `query` sends a change notification on a query-start URI before any work and on a
 * query-end URI in a finally block, so observers see the end signal even when the query fails or
 * returns null. Each suggestion carries the city's geohash and time zone id packed into one
 * extra-data string.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.app.SearchManager;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import bratania.android.simpleprovider.ReadOnlyProvider;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.utils.Strings;

public class OpenWeatherMapCitiesSearchSuggestionProvider extends ReadOnlyProvider {

    private static final String CLASSNAME
            = OpenWeatherMapCitiesSearchSuggestionProvider.class.getName();
    /**
     * Used when the request URI has no parseable `limit` parameter.
     */
    private static final int DEFAULT_QUERY_LIMIT = 10;
    /**
     * Public so code reading `SUGGEST_COLUMN_INTENT_EXTRA_DATA` can split the value back into its
     * geohash and time zone id parts.
     */
    public static final String EXTRA_DATA_SEPARATOR = ",";
    private static final int URI_SEARCH_SUGGEST = 0;
    private static final int URI_SEARCH_SUGGEST_WITH_QUERY = 1;
    /**
     * Template URI whose authority is the class name; `genUriQueryStart` and `genUriQueryEnd` keep
     * its path and replace the authority with one derived from the app's package name.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .scheme("content").authority(CLASSNAME).build();
    private static final Uri URI_QUERY_START = DUMMY_URI.buildUpon().appendPath("query_start").build();
    private static final Uri URI_QUERY_END = DUMMY_URI.buildUpon().appendPath("query_end").build();

    public static Uri genUriQueryStart(Context context) {
        return URI_QUERY_START.buildUpon()
                .authority(context.getPackageName() + ".weather-app-widget.open-weather-map-cities-search-suggestion.3de48709-aa4a-4b07-8f7f-f3a76b854a66")
                .build();
    }

    public static Uri genUriQueryEnd(Context context) {
        return URI_QUERY_END.buildUpon()
                .authority(context.getPackageName() + ".weather-app-widget.open-weather-map-cities-search-suggestion.3de48709-aa4a-4b07-8f7f-f3a76b854a66")
                .build();
    }

    /**
     * Column layout of every suggestion row: id, city name, country, and the packed extra data.
     */
    private static final String[] DEFAULT_COLUMNS = new String[] {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
    };

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private String mAuthority;

    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case URI_SEARCH_SUGGEST:
                // The bare suggest path is reported as a directory type and the path with a query
                // segment as an item type; unmatched URIs get null.
                return SimpleContract.getContentType(mAuthority);

            case URI_SEARCH_SUGGEST_WITH_QUERY:
                return SimpleContract.getContentItemType(mAuthority);

            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        mAuthority = SimpleProvider.getAuthorities(getContext(), getClass());
        mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY, URI_SEARCH_SUGGEST);
        mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", URI_SEARCH_SUGGEST_WITH_QUERY);

        return super.onCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        getContext().getContentResolver().notifyChange(genUriQueryStart(getContext()), null);

        try {
            switch (mUriMatcher.match(uri)) {
                case URI_SEARCH_SUGGEST:
                    // With no search text there is no filter, so the cities query is limited only
                    // by `limit`.
                    selection = null;
                    break;

                case URI_SEARCH_SUGGEST_WITH_QUERY:
                    // Filters to names starting with the last path segment; `sqlEscapeString`
                    // wraps the text in single quotes and doubles any quote inside it. For
                    // example, the segment "Par" becomes the literal 'Par%'.
                    selection = Strings.join("name", "LIKE",
                            DatabaseUtils.sqlEscapeString(
                                    uri.getLastPathSegment() + "%"));
                    break;

                default:
                    return null;
            }

            int limit;
            try {
                // A missing parameter makes `getQueryParameter` return null, and `parseInt(null)`
                // throws. For example, no `?limit=` falls back to 10, while `?limit=5` gives 5.
                limit = Integer.parseInt(uri.getQueryParameter("limit"));
            } catch (Throwable e) {
                e.printStackTrace();
                limit = DEFAULT_QUERY_LIMIT;
            }
            // The LIMIT clause is appended after the sort columns because `query` has no separate
            // limit argument.
            final String orderBy
                    = Strings.join("country,name", "LIMIT", limit);
            final Cursor citiesCursor = getContext().getContentResolver()
                    .query(SimpleContract.getContentUri(getContext(),
                            OpenWeatherMapCitiesProvider.class,
                            OpenWeatherMapCitiesProvider.Cities.class).buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.group_by",
                                    Strings.joinWith(',', new Object[]{
                                            "country",
                                            "name"
                                    }))
                            .build(),
                        null, selection, null, orderBy);

            final MatrixCursor suggestions = new MatrixCursor(DEFAULT_COLUMNS);
            // Observers of the suggestion URI are notified through the same URI the caller
            // queried.
            suggestions.setNotificationUri(getContext().getContentResolver(), uri);
            try {
                if (citiesCursor != null && citiesCursor.moveToFirst()) {
                    int indexId = citiesCursor.getColumnIndex(BaseColumns._ID);
                    int indexCountry = citiesCursor.getColumnIndex("country");
                    int indexGeoHash = citiesCursor.getColumnIndex("int_geohash");
                    int indexName = citiesCursor.getColumnIndex("name");
                    int indexTZID = citiesCursor.getColumnIndex("tzid");
                    do {
                        suggestions.newRow()
                                .add(citiesCursor.getLong(indexId))
                                .add(citiesCursor.getString(indexName))
                                .add(citiesCursor.getString(indexCountry))
                                .add(citiesCursor.getLong(indexGeoHash) + EXTRA_DATA_SEPARATOR
                                        + citiesCursor.getLong(indexTZID))
                        ;
                    } while (citiesCursor.moveToNext());
                }

            } finally {
                // The source cursor is closed even if building a row throws; only the copied
                // `MatrixCursor` is returned.
                if (citiesCursor != null) citiesCursor.close();
            }

            return suggestions;

        } finally {
            getContext().getContentResolver().notifyChange(genUriQueryEnd(getContext()), null);
        }
    }

}
