/*
 * Robolectric test of DefaultIconPackLauncherActivityProvider through the shared helpers of
 * LauncherActivityProviderTest. install adds launcher activities to the package manager, rows
 * queries the provider's launcher activities URI into a map from activity class name to columns
 * (label at 0, icon URI at 1), and head reads the first bytes of a stream. Each row's icon must
 * take one of three forms: a drawable of the pack, a PNG served by the launcher icon file
 * provider, or null. deleteIconUri must then keep the pack drawable and remove the served file.
 */
package com.pririrex.piptec.providers;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_db.providers.LauncherActivityProvider.LauncherActivities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import bratania.android.simpleprovider.SimpleContract;

import static com.pririrex.libs.app_db.providers.LauncherActivityProviderTest.PNG;
import static com.pririrex.libs.app_db.providers.LauncherActivityProviderTest.head;
import static com.pririrex.libs.app_db.providers.LauncherActivityProviderTest.install;
import static com.pririrex.libs.app_db.providers.LauncherActivityProviderTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on Robolectric so the package manager and content resolver used by the helpers are
 * available.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultIconPackLauncherActivityProviderTest {

    /**
     * Used for installing packages, querying the provider and reading the served icon.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** A component of appfilter gets this pack's drawable; another gets its own icon through the file provider; one whose icon can't be made gets none, and the rest still come. */
    @Test
    public void mapsAppfilterComponentsToThePackAndServesOtherIconsAsFiles() throws Exception {
        install(context, "com.android.settings", "com.android.settings.Settings", "Settings");
        install(context, "com.example.notes", "com.example.notes.Main", "Notes");
        // The returned ActivityInfo is kept so its icon resource can be set and resolved below.
        ActivityInfo blank = install(context, "com.example.blank", "com.example.blank.Main", "Blank");
        blank.icon = 0x7f990001;
        // Registers a plain red ColorDrawable as what the package manager returns for that package
        // and icon id.
        shadowOf(context.getPackageManager()).addDrawableResolution("com.example.blank", blank.icon,
                new ColorDrawable(Color.RED));

        Map<String, String[]> rows = rows(context, SimpleContract.getContentUri(context,
                DefaultIconPackLauncherActivityProvider.class, LauncherActivities.class));

        // Settings is a component of the pack's appfilter, so its icon is a resource URI of the
        // pack's own "settings" drawable.
        assertEquals("android.resource://com.pririrex.piptecgreen/drawable/settings",
                rows.get("com.android.settings.Settings")[1]);
        Uri notes = Uri.parse(rows.get("com.example.notes.Main")[1]);
        assertEquals("com.pririrex.piptecgreen.launcher_icon_file_provider", notes.getAuthority());
        // The served file starts with the same PNG bytes the helper test defines, so it holds an
        // encoded PNG.
        assertArrayEquals(PNG, head(context.getContentResolver().openInputStream(notes)));
        assertEquals("Blank", rows.get("com.example.blank.Main")[0]);
        // The row keeps its label even though its icon column is null, so one failed icon does not
        // drop the row.
        assertNull(rows.get("com.example.blank.Main")[1]);

        // The pack's drawables stay; the served file is deleted.
        assertFalse(LauncherActivityProvider.deleteIconUri(context, DefaultIconPackLauncherActivityProvider.class,
                Uri.parse(rows.get("com.android.settings.Settings")[1])));
        assertTrue(LauncherActivityProvider.deleteIconUri(context, DefaultIconPackLauncherActivityProvider.class,
                notes));
        // getFile maps the served URI back to its file, which no longer exists after the delete
        // returned true.
        assertFalse(LauncherIconFileProvider.getFile(context, LauncherIconFileProvider.class, notes).exists());
    }
}
