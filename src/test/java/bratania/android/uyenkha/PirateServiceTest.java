/*
 * Gives the app's package one known signing signature in Robolectric's package manager, then runs
 * PirateService with a fingerprint derived from that signature. sayHiToPirate starts the service
 * through its IntentBuilder with an iteration count of 2, then runs the intent it was started with
 * on the test thread. A matching fingerprint clears pirate mode and leaves the managed component
 * enabled; one digested with a different count sets pirate mode, disables the component and sends
 * the executor broadcast. With no fingerprints, start() sets pirate mode and disables the
 * component without starting the service. The last test checks that the flag is stored as one row
 * of UkSettings' own provider.
 */
package bratania.android.uyenkha;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.pririrex.piptec.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;
import bratania.jr_android_encrypter.JrAndroidEncrypter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Anti-piracy: PirateService started through its IntentBuilder, and the pirate flag in UkSettings. */
@RunWith(RobolectricTestRunner.class)
public class PirateServiceTest {

    /**
     * Action of the executor's broadcast, used to find out whether the service sent it.
     */
    private static final String EXECUTED = "test.PIRATE_EXECUTOR";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName managed = new ComponentName(app, MainActivity.class);
    /**
     * Fixed bytes; the tests digest its toByteArray() to build the fingerprints.
     */
    private final Signature signature = new Signature(new byte[]{1, 2, 3, 4, 5});

    @Before
    public void setUp() {
        // Replaces the signature list of the app's own package, so this is the only signature the
        // service can read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{signature};
    }

    /** Starts the service as the builder does and runs the intent it was started with. */
    private void sayHiToPirate(byte[] fingerprint) {
        new PirateService.IntentBuilder(app)
                .setFingerprints(new byte[][]{fingerprint})
                .setFingerprintsIterationCount(2)
                .setManagedComponents(new Class<?>[]{MainActivity.class})
                .setExecutor(PendingIntent.getBroadcast(app, 0, new Intent(EXECUTED), PendingIntent.FLAG_IMMUTABLE))
                .start();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PirateService.ACTION_SAY_HI_TO_PIRATE, started.getAction());
        // onHandleIntent is called directly, so the service runs synchronously before the
        // assertions.
        Robolectric.buildService(PirateService.class, started).create().get().onHandleIntent(started);
    }

    private boolean executorSent() {
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (EXECUTED.equals(sent.getAction()))
                return true;
        return false;
    }

    @Test
    public void matchingFingerprintKeepsTheAppOutOfPirateMode() throws Exception {
        // Pirate mode is set first, so that a match is seen to clear it.
        UkSettings.setPirateMode(app, true);
        // Two SHA-512 iterations, the same count the builder announces, so the fingerprint
        // matches.
        sayHiToPirate(JrAndroidEncrypter.messageDigest("SHA-512", signature.toByteArray(), 2));

        assertFalse(UkSettings.isPirateMode(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(managed));
        assertFalse(executorSent());
    }

    @Test
    public void otherFingerprintSetsPirateModeDisablesComponentsAndSendsTheExecutor() throws Exception {
        // One iteration against the announced two gives a different digest, so the fingerprint
        // does not match.
        sayHiToPirate(JrAndroidEncrypter.messageDigest("SHA-512", signature.toByteArray(), 1));

        assertTrue(UkSettings.isPirateMode(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(managed));
        assertTrue(executorSent());
    }

    @Test
    public void missingFingerprintsAreTakenForPiracy() {
        new PirateService.IntentBuilder(app)
                .setManagedComponents(new Class<?>[]{MainActivity.class})
                .start();

        // No service start is recorded, yet pirate mode is set and the component disabled.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(UkSettings.isPirateMode(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(managed));
    }

    @Test
    public void pirateFlagIsStoredInUkSettingsOwnProvider() {
        // Writing true and then false to the same key must leave exactly one row.
        UkSettings.setPirateMode(app, true);
        assertTrue(UkSettings.isPirateMode(app));
        UkSettings.setPirateMode(app, false);
        assertFalse(UkSettings.isPirateMode(app));

        Uri uri = SimpleContract.getContentUri(app, UkSettings.class, SimpleSettings.class);
        assertEquals("content://com.pririrex.piptecgreen.uyen_kha_settings/simple_settings", uri.toString());
        try (Cursor c = app.getContentResolver().query(uri,
                new String[]{SimpleSettings.COLUMN_KEY, SimpleSettings.COLUMN_VALUE}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The flag is stored under this key with its value as the text "false".
            assertEquals("security.pirate_mode", c.getString(0));
            assertEquals("false", c.getString(1));
        }
    }
}
