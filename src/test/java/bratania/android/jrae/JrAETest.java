/*
 * Round-trip tests for JrAE: what encrypt returns decrypts back to the plaintext when the given
 * SHA-1 digest matches or when no digest is given, and a digest that does not match makes decrypt
 * return null.
 */
package bratania.android.jrae;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class JrAETest {

    /**
     * Arrays.copyOf pads the key and the IV with zero bytes to the exact lengths JrAE expects.
     */
    private static final byte[] SK = Arrays.copyOf("secret".getBytes(StandardCharsets.UTF_8), JrAE.SECRET_KEY_LEN);
    private static final byte[] IV = Arrays.copyOf("iv".getBytes(StandardCharsets.UTF_8), JrAE.IV_LEN);

    /** What encrypt gives, decrypt turns back when the SHA-1 checksum of the plaintext matches. */
    @Test
    public void encryptDecryptRoundTripWithChecksum() throws Exception {
        final byte[] plain = "PipTec settings".getBytes(StandardCharsets.UTF_8);
        final byte[] encrypted = JrAE.encrypt(SK, IV, plain);
        assertFalse(Arrays.equals(plain, encrypted));

        assertArrayEquals(plain, JrAE.decrypt(SK, IV, encrypted, JrAE.digest(JrAE.SHA1, plain)));
        // A null checksum skips the check, so the plaintext still comes back.
        assertArrayEquals(plain, JrAE.decrypt(SK, IV, encrypted, null));
    }

    @Test
    public void checksumMismatchGivesNull() throws Exception {
        final byte[] encrypted = JrAE.encrypt(SK, IV, "abc".getBytes(StandardCharsets.UTF_8));
        // The digest of a different plaintext fails the check, and decrypt returns null instead of
        // throwing.
        assertNull(JrAE.decrypt(SK, IV, encrypted, JrAE.digest(JrAE.SHA1, "abd".getBytes(StandardCharsets.UTF_8))));
    }
}
