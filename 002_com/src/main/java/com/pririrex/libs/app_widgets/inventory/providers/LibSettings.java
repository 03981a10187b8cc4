/*
 * Stores inventory app widget settings as key/value pairs in this SimpleSettingsProvider's own
 * database. Each widget's keys are its widget id and a suffix joined onto KEY_PREFIX with dots, so
 * all of one widget's settings share the start "inventory_app_widgets.<id>.".
 * getCpoToDeleteSettings depends on that shared start to remove them together. Component names are
 * stored flattened and unflattened on read, and the theme index is stored as an int.
 */
package com.pririrex.libs.app_widgets.inventory.providers;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Stores some global settings.
 *
 */
public class LibSettings extends SimpleSettingsProvider {

    /**
     * Passed to every SimpleSettings and SimpleContract call so that they read and write this
     * provider's database.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        // Changing this name opens a new database file, so values saved under the old name would
        // no longer be read.
        return "inventory-app-widget.cafd8269-f250-435a-a668-f5ca9136a95b.lib-settings.sqlite";
    }

    /**
     * For inventory app widget.
     */
    public static class InventoryAppWidgets {
        private static final String KEY_PREFIX = "inventory_app_widgets";
        /**
         * Global key with no widget id, so the per-widget delete pattern in getCpoToDeleteSettings
         * does not match it and it outlives every widget.
         */
        private static final String KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER
                = Strings.joinWith('.', KEY_PREFIX, "initial_launcher_activity_provider");
        /**
         * The two suffixes below go after the prefix and widget id, e.g.
         * "inventory_app_widgets.7.theme_index" for widget 7.
         */
        private static final String KEY_LAUNCHER_ACTIVITY_PROVIDER = "launcher_activity_provider";
        private static final String KEY_THEME_INDEX = "theme_index";

        public static ComponentName getLauncherActivityProvider(@NonNull final Context context,
                                                                final int appWidgetId) {
            final String value = SimpleSettings.getValue(context, CLASS,
                    Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_LAUNCHER_ACTIVITY_PROVIDER));
            // A missing or empty value means no provider was chosen. A value that cannot be
            // unflattened also yields null: unflattenFromString returns null, or the catch turns a
            // throw into null.
            if (TextUtils.isEmpty(value)) return null;
            try {
                return ComponentName.unflattenFromString(value);
            } catch (final Throwable t) {
                t.printStackTrace();
                return null;
            }
        }

        public static void setLauncherActivityProvider(@NonNull final Context context,
                                                       final int appWidgetId,
                                                       @Nullable final ComponentName provider) {
            // A null provider is stored as a null value, which the getter then reports as null.
            SimpleSettings.setValue(context, CLASS,
                    Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_LAUNCHER_ACTIVITY_PROVIDER),
                    provider != null ? provider.flattenToString() : null);
        }

        public static ComponentName getInitialLauncherActivityProvider(@NonNull final Context context) {
            final String value = SimpleSettings.getValue(context, CLASS, KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER);
            if (TextUtils.isEmpty(value)) return null;
            try {
                return ComponentName.unflattenFromString(value);
            } catch (final Throwable t) {
                t.printStackTrace();
                return null;
            }
        }

        public static void setInitialLauncherActivityProvider(@NonNull final Context context, @Nullable final ComponentName provider) {
            SimpleSettings.setValue(context, CLASS, KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER, provider != null ? provider.flattenToString() : null);
        }

        public static int getThemeIndex(@NonNull final Context context, final int appWidgetId) {
            // Falls back to 0 when the widget has no stored theme index.
            return SimpleSettings.getInt(context, CLASS,
                    Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_THEME_INDEX), 0);
        }

        public static void setThemeIndex(@NonNull final Context context, final int appWidgetId, final int themeIndex) {
            SimpleSettings.setValue(context, CLASS, Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_THEME_INDEX), themeIndex);
        }

        /**
         * Gets a {@link ContentProviderOperation} to delete all settings of a particular app widget.
         *
         * @return the operation result will be the number of deleted settings.
         */
        public static final ContentProviderOperation getCpoToDeleteSettings(@NonNull final Context context,
                                                                            final int appWidgetId) {
            // For widget 7 the selection is key LIKE 'inventory_app_widgets.7.%', which matches
            // every per-widget key of that widget but not the global initial key.
            return CPOBuilder.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class),
                    Strings.join("key", "LIKE", '\'' + KEY_PREFIX + '.' + appWidgetId + ".%'"))
                    .build();
        }
    }
}
