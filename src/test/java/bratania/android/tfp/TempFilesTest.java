/*
 * Records temporary files as rows of TempFileProvider's table and runs TempFileCleanerService by
 * hand, taking the service start the app requested and driving the service until it reports idle.
 * The tests check that newTempFile creates files in the private temp folder and records path,
 * expiry and tag, that the cleaner deletes expired files of one tag or of every tag, keeps the row
 * of a file it cannot delete and sets an alarm for the next expiry, and that it deletes files
 * named by row id or by path. setUp resolves the table URI that the helpers query and insert into.
 */
package bratania.android.tfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.tfp.TempFileProvider.TempFiles;
import bratania.android.wls.WakeLockService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TempFilesTest {

    private Application app;
    private Uri uri;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        uri = SimpleContract.getContentUri(app, TempFileProvider.class, TempFiles.class);
    }

    @After
    public void tearDown() {
        // WorkManager is a static of the sandbox, which the next test class shares.
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Sorted by _id, so the list follows the order of recording.
     */
    private List<String> paths() {
        List<String> result = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{TempFiles.COLUMN_FILE_PATH}, null, null, "_id")) {
            while (c.moveToNext())
                result.add(c.getString(0));
        }
        return result;
    }

    /**
     * Creates a real, empty file in the cache folder; createNewFile returns false if the file
     * already exists, which fails the test.
     */
    private File record(String name, long expirationDate, String tag) throws Exception {
        File file = new File(app.getCacheDir(), name);
        assertTrue(file.createNewFile());
        recordPath(file.getAbsolutePath(), expirationDate, tag);
        return file;
    }

    /**
     * Inserts only a row and touches no file, so a row can name a file the test did not create;
     * returns the id parsed from the inserted URI.
     */
    private long recordPath(String path, long expirationDate, String tag) {
        ContentValues values = new ContentValues();
        values.put(TempFiles.COLUMN_FILE_PATH, path);
        values.put(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        values.put(TempFiles.COLUMN_TAG, tag);
        return ContentUris.parseId(app.getContentResolver().insert(uri, values));
    }

    /** Runs the next service start the app asked for, as Android would, until the service is idle again. */
    private void runCleaner() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TempFileCleanerService.class.getName(), intent.getComponent().getClassName());
        // Creating the service and sending it one start command with start id 1 mirrors how
        // Android starts it.
        WakeLockService service = Robolectric.buildService(TempFileCleanerService.class, intent).create()
                                             .startCommand(0, 1).get();
        long start = System.currentTimeMillis();
        // The service works off the test thread, so this waits up to 10 s for it to become idle
        // before anything is checked.
        while (service.getServiceState() != WakeLockService.STATE_IDLE && System.currentTimeMillis() - start < 10_000)
            Thread.sleep(10);
        assertEquals(WakeLockService.STATE_IDLE, service.getServiceState());
        // Delivers whatever the service posted to the main looper before the caller checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTempFileRecordsPathExpiryAndTag() throws Exception {
        // Clears any instance left over, so initialize does not find WorkManager already set up.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        long expiry = System.currentTimeMillis() + 60_000;
        File file = TempFileProvider.newTempFile(app, expiry, "device", ".zip", "icons");
        File second = TempFileProvider.newTempFile(app, expiry, "device", ".png", "icons");

        assertEquals(app.getDir(TempFileProvider.DIR_TEMP_FILES, Context.MODE_PRIVATE), file.getParentFile());
        // The name is the prefix and "__", then the rest, then "__" and the suffix.
        assertTrue(file.getName().startsWith("device__") && file.getName().endsWith("__.zip"));
        // The rows appear after newTempFile returns, so this polls for up to 200 rounds of 10 ms
        // until both are there.
        for (int i = 0; i < 200 && paths().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndex(TempFiles.COLUMN_FILE_PATH)));
            assertEquals(expiry, c.getLong(c.getColumnIndex(TempFiles.COLUMN_EXPIRATION_DATE)));
            assertEquals("icons", c.getString(c.getColumnIndex(TempFiles.COLUMN_TAG)));
        }
        assertEquals(2, paths().size());
    }

    @Test
    public void cleanerDeletesExpiredFilesSkipsUndeletableOneAndSchedulesNextExpiry() throws Exception {
        // next is one hour ahead and is the only future expiry, so it must be the alarm time.
        long now = System.currentTimeMillis(), next = now + 3_600_000;
        File expiredX = record("expired-x", now - 1000, "x");
        File expiredY = record("expired-y", now - 1000, "y");
        File future = record("future", next, "x");
        // A file that exists and that nobody can delete.
        recordPath("/proc/version", now - 2000, "x");

        // The "x" cleaner deletes only expired rows tagged "x": expired-x goes, while expired-y
        // (tag "y") and future (not expired) stay.
        TempFileCleanerService.IntentBuilder.newCleaner(app).setTempFileTag("x").start();
        runCleaner();
        assertFalse(expiredX.exists());
        assertTrue(expiredY.exists() && future.exists());
        // The /proc/version row stays because its file could not be deleted; deleted files lose
        // their rows.
        assertEquals(List.of(expiredY.getAbsolutePath(), future.getAbsolutePath(), "/proc/version"), paths());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next alarm is set for the future file's expiry.
        assertEquals(next, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());

        // ThemeApp's start-up clean: every expired file, whatever its tag.
        TempFileCleanerService.IntentBuilder.newCleaner(app).start();
        runCleaner();
        // With no tag, expired-y is deleted too, and the undeletable row is still kept.
        assertFalse(expiredY.exists());
        assertEquals(List.of(future.getAbsolutePath(), "/proc/version"), paths());
    }

    @Test
    public void cleanerDeletesByIdsAndByPaths() throws Exception {
        long later = System.currentTimeMillis() + 60_000;
        // A null tag is enough for deletion by id or by path.
        File byId = record("by-id", later, null);
        File byPath = record("by-path", later, null);
        File kept = record("kept", later, null);
        long id;
        // Looks up the row id of by-path... of the by-id file through its path.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_id"}, TempFiles.COLUMN_FILE_PATH + "=?",
                                                       new String[]{byId.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }

        // Deleting by id requests a cleaner start, which runCleaner then takes and runs.
        TempFileProvider.deleteTempFiles(app, id);
        runCleaner();
        TempFileCleanerService.IntentBuilder.newCleaner(app).setTempFilePaths(byPath.getAbsolutePath()).start();
        runCleaner();

        assertFalse(byId.exists() || byPath.exists());
        assertTrue(kept.exists());
        // Both the files and the rows of the deleted entries are gone, and only kept remains.
        assertEquals(List.of(kept.getAbsolutePath()), paths());
    }
}
