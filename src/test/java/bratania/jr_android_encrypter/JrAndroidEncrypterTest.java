/*
 * Plain JUnit tests, with no Android runtime, of the iterated digest helper and of the Base36
 * round trip.
 */
package bratania.jr_android_encrypter;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertArrayEquals;

public class JrAndroidEncrypterTest {

    /** As PirateService fingerprints a signature: SHA-512 applied iteration-count times. */
    @Test
    public void messageDigestHashesTheGivenNumberOfTimes() throws Exception {
        final byte[] signature = "signature".getBytes(StandardCharsets.UTF_8);
        final MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        // digest resets the MessageDigest after each call, so one instance can compute the single
        // hash and the hash of that hash.
        final byte[] twice = sha512.digest(sha512.digest(signature));

        assertArrayEquals(twice, JrAndroidEncrypter.messageDigest("SHA-512", signature, 2));
        assertArrayEquals(sha512.digest(signature), JrAndroidEncrypter.messageDigest("SHA-512", signature));
    }

    @Test
    public void base36KeepsEveryByteThroughTheRoundTrip() {
        // The cases cover leading zero bytes, an empty array and negative bytes. Each one must
        // come back unchanged.
        for (byte[] bytes : new byte[][]{{0, 0, 5}, {}, {-1, -1, 7}, {-128, 1}})
            assertArrayEquals(bytes, Base36.toBytes(Base36.toBase36(bytes)));
    }
}
