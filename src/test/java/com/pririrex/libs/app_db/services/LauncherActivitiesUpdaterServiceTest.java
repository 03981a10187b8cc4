/*
 * Runs LauncherActivitiesUpdaterService's WorkManager jobs against the provider table, using
 * LauncherActivityProviderTest's helpers. Each test starts with a fresh WorkManager. The jobs
 * finish asynchronously, so waitFor polls the table through raw queries while draining the main
 * looper. The single test builds the table, adds and then removes an app's activities through the
 * package updater, and finally empties the table and its icons with the database cleaner.
 */
package com.pririrex.libs.app_db.services;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_db.providers.LauncherActivityProvider.LauncherActivities;
import com.pririrex.piptec.providers.DefaultIconPackLauncherActivityProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import bratania.android.simpleprovider.SimpleContract;

import static com.pririrex.libs.app_db.providers.LauncherActivityProviderTest.install;
import static com.pririrex.libs.app_db.providers.LauncherActivityProviderTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivitiesUpdaterServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // WorkManager is a static of the sandbox, which other tests share.
        WorkManagerImpl.setDelegate(null);
        // The default configuration runs work on WorkManager's own background executor, so results
        // show up asynchronously.
        WorkManager.initialize(context, new Configuration.Builder().build());
    }

    @After
    public void tearDown() {
        // Clears the instance again so the next test in the same sandbox can initialise its own.
        WorkManagerImpl.setDelegate(null);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds of draining the looper and sleeping 10 ms, about 3 seconds, stopping
        // as soon as the condition holds; the final assert fails the test if it never did.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * With raw_query=true, reading this URI only shows the table and never starts a build.
     */
    private Uri raw(Class<? extends LauncherActivityProvider> provider) {
        return SimpleContract.getContentUri(context, provider, LauncherActivities.class).buildUpon()
                .appendQueryParameter(LauncherActivityProvider.PARAM_RAW_QUERY, "true").build();
    }

    /** A package update re-reads its activities into the built tables (an empty one is left alone), an uninstall drops its rows; the cleaner empties a provider's table and its icons. */
    @Test
    public void updaterRereadsPackagesAndCleanerClearsTheTable() throws Exception {
        install(context, "com.example.notes", "com.example.notes.Main", "Notes");
        final Uri raw = raw(LauncherActivityProvider.class);
        // A normal query whose result is ignored; it builds this provider's table so the updater
        // has a built table to refresh.
        rows(context, SimpleContract.getContentUri(context, LauncherActivityProvider.class, LauncherActivities.class));

        install(context, "com.example.notes", "com.example.notes.Second", "Notes 2");
        LauncherActivitiesUpdaterService.schedulePackageUpdater(context, "com.example.notes");
        // Waits until the scheduled job has re-read com.example.notes and added its second
        // activity.
        waitFor(() -> rows(context, raw).containsKey("com.example.notes.Second"));
        Map<String, String[]> rows = rows(context, raw);
        assertEquals("Notes 2", rows.get("com.example.notes.Second")[0]);
        assertTrue(rows.containsKey("com.example.notes.Main"));
        // The icon-pack provider's table was never built by a normal query, so the updater leaves
        // it empty.
        assertTrue(rows(context, raw(DefaultIconPackLauncherActivityProvider.class)).isEmpty());

        // Removing the package and scheduling the same updater must drop the rows of both its
        // activities.
        shadowOf(context.getPackageManager()).removePackage("com.example.notes");
        LauncherActivitiesUpdaterService.schedulePackageUpdater(context, "com.example.notes");
        waitFor(() -> !rows(context, raw).containsKey("com.example.notes.Main"));
        assertFalse(rows(context, raw).containsKey("com.example.notes.Second"));

        // Takes the icon file of a row that is still present, to check that the cleaner deletes
        // icon files as well as rows.
        final File icon = new File(Uri.parse(rows(context, raw).get("com.pririrex.piptec.LicenseActivity")[1]).getPath());
        assertTrue(icon.isFile());
        LauncherActivitiesUpdaterService.scheduleDatabaseCleaner(context,
                new ComponentName(context, LauncherActivityProvider.class));
        waitFor(() -> rows(context, raw).isEmpty());
        assertFalse(icon.exists());
    }
}
