/*
 * Keeps the inventory widgets' settings as string keys in a settings provider database. One global
 * key holds an initial launcher activity provider. Per-widget keys hold each widget's theme index
 * and launcher activity provider, built from a common prefix, the widget id and a suffix.
 * ComponentNames are stored in their flattened string form and parsed back on read. A batch delete
 * operation can remove all per-widget keys of one widget id.
 */
package com.pririrex.libs.app_widgets.inventory.providers;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

public class LibSettings extends SimpleSettingsProvider {

    /**
     * Passed to every SimpleSettings call and to getContentUri, so all values here are read from
     * and written to this provider's own database.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        return "inventory-app-widget.cafd8269-f250-435a-a668-f5ca9136a95b.lib-settings.sqlite";
    }

    public static class InventoryAppWidgets {

        private static final String KEY_PREFIX = "inventory_app_widgets";
        /**
         * A global key that does not contain a widget id, so the per-widget delete pattern in
         * getCpoToDeleteSettings never matches it.
         */
        private static final String KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER = KEY_PREFIX + ".initial_launcher_activity_provider";
        /**
         * These suffixes are joined after the prefix and widget id with '.', so widget 7 gets
         * "inventory_app_widgets.7.theme_index". That fits the "prefix.id.%" delete pattern below.
         */
        private static final String KEY_THEME_INDEX = "theme_index";
        private static final String KEY_LAUNCHER_ACTIVITY_PROVIDER = "launcher_activity_provider";

        /**
         * Gets the launcher activity provider.
         *
         * @return a {@link ComponentName} object, or {@code null}.
         */
        @Nullable
        public static ComponentName getInitialLauncherActivityProvider(@NonNull final Context context) {
            ComponentName result = null;
            String string = SimpleSettings.getValue(context, CLASS, KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER);
            // A null or empty value returns null without parsing. unflattenFromString returns null
            // for a string without '/', and any thrown error is printed and also ends in null.
            if (!TextUtils.isEmpty(string)) try {
                result = ComponentName.unflattenFromString(string);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return result;
        }//getInitialLauncherActivityProvider()

        public static void setInitialLauncherActivityProvider(@NonNull final Context context,
                                                              @Nullable final ComponentName componentName) {
            // A null component writes a null value instead of a flattened name, so it clears the
            // stored provider rather than skipping the write.
            SimpleSettings.setValue(context, CLASS, KEY_INITIAL_LAUNCHER_ACTIVITY_PROVIDER,
                    componentName != null ? componentName.flattenToString() : null);
        }//setInitialLauncherActivityProvider()

        /**
         * Sets app widget theme index.
         *
         * @see com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme
         */
        public static void setThemeIndex(@NonNull final Context context, final int appWidgetId, final int index) {
            // Stores any int unchecked; the updater service treats an index outside its theme
            // array as 0.
            SimpleSettings.setValue(context, CLASS, Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_THEME_INDEX), index);
        }//setThemeIndex()

        /**
         * Gets app widget theme index.
         *
         * @param context     an {@link Context} object. Not {@code null}.
         * @return the theme index or {@code 0} if not set before.
         */
        public static int getThemeIndex(@NonNull final Context context, final int appWidgetId) {
            // Returns 0 when the key was never written, and 0 is also the index the updater falls
            // back to.
            return SimpleSettings.getInt(context, CLASS, Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_THEME_INDEX), 0);
        }//getThemeIndex()

        /**
         * Gets the launcher activity provider for current app widget.
         *
         * @return a {@link ComponentName} object, or {@code null}.
         * @see #setLauncherActivityProvider(Context, int, ComponentName)
         */
        @Nullable
        public static ComponentName getLauncherActivityProvider(@NonNull final Context context,
                                                                final int appWidgetId) {
            ComponentName result = null;
            String string = SimpleSettings.getValue(context, CLASS,
                    Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_LAUNCHER_ACTIVITY_PROVIDER));
            // Same parsing as the initial provider: empty, unparseable or failing values all come
            // back as null.
            if (!TextUtils.isEmpty(string)) try {
                result = ComponentName.unflattenFromString(string);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return result;
        }//getLauncherActivityProvider()

        public static void setLauncherActivityProvider(@NonNull final Context context,
                                                       final int appWidgetId,
                                                       @Nullable final ComponentName componentName) {
            SimpleSettings.setValue(context, CLASS,
                    Strings.joinWith('.', KEY_PREFIX, appWidgetId, KEY_LAUNCHER_ACTIVITY_PROVIDER),
                    componentName != null ? componentName.flattenToString() : null);
        }//setLauncherActivityProvider()

        @NonNull
        public static final ContentProviderOperation getCpoToDeleteSettings(
                @NonNull final Context context, final int appWidgetId) {
            // Builds a delete whose selection uses a LIKE pattern ending in '%'. For widget 7 the
            // pattern is 'inventory_app_widgets.7.%', which covers that widget's theme index and
            // launcher provider keys. The operation is only returned, so the caller must apply it,
            // for example in a batch.
            return CPOBuilder
                    .newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class),
                            Strings.join("key", "LIKE", "'" + KEY_PREFIX + "." + appWidgetId + ".%'"))
                    .build();
        }//getCpoToDeleteSettings()

    }//InventoryAppWidgets

}
