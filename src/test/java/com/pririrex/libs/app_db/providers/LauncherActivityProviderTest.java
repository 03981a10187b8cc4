/*
 * Exercises LauncherActivityProvider through the ContentResolver against Robolectric's package
 * manager. install registers fake launcher activities, rows reads the provider's table into a map
 * keyed by class name, and head checks that icon files start with PNG bytes. The first test
 * follows the table's lifecycle: empty before any normal query, built by the first one, unchanged
 * when a new app appears, and rebuilt after the locale changes. The second test drives the static
 * helpers for greeting, icon generation and icon deletion. install and rows are public static so
 * LauncherActivitiesUpdaterServiceTest can reuse them.
 */
package com.pririrex.libs.app_db.providers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider.LauncherActivities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import bratania.android.simpleprovider.SimpleContract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityProviderTest {

    /**
     * The Robolectric application whose package manager and content resolver all the helpers use.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** Installs a launcher activity (MAIN, LAUNCHER) with its label; its package is made if missing. */
    public static ActivityInfo install(Context context, String pkg, String cls, String label) throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName name = new ComponentName(pkg, cls);
        ActivityInfo info = pm.addActivityIfNotPresent(name);
        // With nonLocalizedLabel set, the label is this plain text, with no string resource behind
        // it.
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        // Without the MAIN/LAUNCHER filter, a launcher-intent query would not return the activity.
        pm.addIntentFilterForActivity(name, filter);
        return info;
    }

    /** Rows of the table: class name to {display name, icon URI}. */
    public static Map<String, String[]> rows(Context context, Uri uri) {
        Map<String, String[]> rows = new HashMap<>();
        // No projection, selection or sort, so every column of every row the provider returns is
        // read.
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        try {
            // Rows with the same class name overwrite each other in the map, and the last one read
            // wins.
            while (c.moveToNext())
                rows.put(c.getString(c.getColumnIndex(LauncherActivities.COLUMN_CLASS)), new String[]{
                        c.getString(c.getColumnIndex(LauncherActivities.COLUMN_DISPLAY_NAME)),
                        c.getString(c.getColumnIndex(LauncherActivities.COLUMN_ICON_URI))});
        } finally {
            c.close();
        }
        return rows;
    }

    public static byte[] head(InputStream in) throws Exception {
        try {
            byte[] b = new byte[4];
            // A single read must fill all four bytes, so a shorter file fails here; the finally
            // block closes the stream either way.
            assertEquals(4, in.read(b));
            return b;
        } finally {
            in.close();
        }
    }

    /**
     * The first four bytes of the PNG file signature, compared with what head reads.
     */
    public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /** The table is built from the launcher activities when empty, kept while the language stays, rebuilt when it changes; raw_query builds nothing. */
    @Test
    public void queryBuildsTableAndRebuildsItWhenTheLanguageChanges() throws Exception {
        install(context, "com.example.notes", "com.example.notes.Main", "Notes");
        Uri uri = SimpleContract.getContentUri(context, LauncherActivityProvider.class, LauncherActivities.class);
        // The raw URI is used to look at the table without causing a build, so it shows whether a
        // build has happened.
        Uri raw = uri.buildUpon().appendQueryParameter(LauncherActivityProvider.PARAM_RAW_QUERY, "true").build();

        // Read before any normal query, when the table has not been built yet.
        assertTrue(rows(context, raw).isEmpty());
        Map<String, String[]> rows = rows(context, uri);
        assertEquals("Notes", rows.get("com.example.notes.Main")[0]);
        // Besides the installed app, the built table also lists
        // com.pririrex.piptec.LicenseActivity.
        assertTrue(rows.containsKey("com.pririrex.piptec.LicenseActivity"));
        // The icon column holds a file URI, and its path is opened directly to check the written
        // file.
        File icon = new File(Uri.parse(rows.get("com.example.notes.Main")[1]).getPath());
        assertArrayEquals(PNG, head(new FileInputStream(icon)));

        // A query that finds nothing in the filled table inserts no row again.
        Cursor all = context.getContentResolver().query(raw, null, null, null, null);
        // The count is taken through the raw URI, so the read itself adds nothing.
        int count = all.getCount();
        all.close();
        context.getContentResolver().query(uri, null, LauncherActivities.COLUMN_PACKAGE + "=?",
                new String[]{"com.example.none"}, null).close();
        all = context.getContentResolver().query(raw, null, null, null, null);
        assertEquals(count, all.getCount());
        all.close();

        install(context, "com.example.maps", "com.example.maps.Main", "Maps");
        // Installed after the build with the language unchanged, the new app stays absent, so a
        // normal query does not rebuild the table each time.
        assertFalse(rows(context, uri).containsKey("com.example.maps.Main"));

        // Switches the locale qualifier to French; the next normal query sees a different language
        // and rebuilds the table, picking up Maps.
        RuntimeEnvironment.setQualifiers("fr");
        rows = rows(context, uri);
        assertEquals("Maps", rows.get("com.example.maps.Main")[0]);
        // The stored device language now follows the new locale.
        assertEquals("fr", LibSettings.getDeviceLanguage(context));
    }

    /** sayHi answers; generate_icon_uri writes a PNG (default place or the given output); delete_icon_uri removes only files of the icons folder; an unknown component gives null. */
    @Test
    public void commandsGreetGenerateAndDeleteIcons() throws Exception {
        install(context, "com.example.notes", "com.example.notes.Main", "Notes");
        assertTrue(LauncherActivityProvider.sayHi(context, LauncherActivityProvider.class));
        // For a component that is not this provider, sayHi returns false.
        assertFalse(LauncherActivityProvider.sayHi(context, new ComponentName(context, "com.example.NoProvider")));

        // With a null output, the icon is written to the default place and that file's URI is
        // returned.
        Uri icon = LauncherActivityProvider.generateActivityIcon(context, LauncherActivityProvider.class,
                "com.example.notes", "com.example.notes.Main", null);
        File file = new File(icon.getPath());
        assertArrayEquals(PNG, head(new FileInputStream(file)));
        assertTrue(LauncherActivityProvider.deleteIconUri(context, LauncherActivityProvider.class, icon));
        assertFalse(file.exists());
        // A second delete of the same URI returns false because the file is already gone.
        assertFalse(LauncherActivityProvider.deleteIconUri(context, LauncherActivityProvider.class, icon));

        File out = new File(context.getFilesDir(), "out.png");
        Uri given = LauncherActivityProvider.generateActivityIcon(context, LauncherActivityProvider.class,
                "com.example.notes", "com.example.notes.Main", Uri.fromFile(out));
        assertEquals(Uri.fromFile(out), given);
        assertArrayEquals(PNG, head(new FileInputStream(out)));
        // An icon written outside the icons folder is not deleted: the call returns false and the
        // file stays.
        assertFalse(LauncherActivityProvider.deleteIconUri(context, LauncherActivityProvider.class, given));
        assertTrue(out.exists());

        // A package the package manager does not know yields null instead of a URI.
        assertNull(LauncherActivityProvider.generateActivityIcon(context, LauncherActivityProvider.class,
                "com.example.none", "com.example.none.Main", null));
    }
}
