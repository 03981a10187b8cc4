/*
 * Writes a three-byte file under an "apks" folder of the external cache, asks HellFileProvider for
 * a content URI to it, reads the bytes back through the content resolver and maps the URI back to
 * the file. It then checks that the provider gives null for a URI of another authority, for a path
 * whose ".." segments climb out of its root, and for a file outside any folder it shares.
 */
package bratania.android.simpleprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HellFileProviderTest {

    @Test
    public void sharesItsFileAndOpensItBackButNotForeignUris() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalCacheDir(), "apks");
        dir.mkdirs();
        // The space in the name makes the round trip check that the URI encodes the name and
        // decodes it back to the same file.
        File file = new File(dir, "some app.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("APK".getBytes("UTF-8"));
        }

        Uri uri = new HellFileProvider.UriBuilder(app, file).build();
        assertEquals("content", uri.getScheme());
        assertEquals("com.pririrex.piptecgreen.hell-file-provider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] b = new byte[8];
            // The buffer holds 8 bytes but only 3 come back: the whole file and nothing more.
            assertEquals(3, in.read(b));
            assertEquals("APK", new String(b, 0, 3, "UTF-8"));
        }
        // Both sides are made canonical, so a relative or linked path to the same file still
        // compares equal.
        assertEquals(file.getCanonicalFile(), HellFileProvider.getFile(app, HellFileProvider.class, uri).getCanonicalFile());

        assertNull(HellFileProvider.getFile(app, HellFileProvider.class, Uri.parse("content://other.authority/files/a")));
        // Three ".." segments after the external_cache root must not reach a file outside it.
        assertNull(HellFileProvider.getFile(app, HellFileProvider.class,
                uri.buildUpon().path("external_cache/../../../etc/passwd").build()));
        assertNull(HellFileProvider.getShareableUri(app, HellFileProvider.class, new File("/etc/hosts")));
    }
}
