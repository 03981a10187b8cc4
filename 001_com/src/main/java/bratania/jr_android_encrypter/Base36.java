package bratania.jr_android_encrypter;

import android.support.annotation.NonNull;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Defined methods to convert {@code byte[]} array to {@code base36} {@link String} and vice verse.
 * 
 */
public class Base36 {

    private Base36() {
    }

    /** The bytes follow a leading {@code 1} byte, so that none is lost as a sign or a leading zero. */
    @NonNull
    public static final String toBase36(@NonNull byte[] bytes) {
        final byte[] marked = new byte[bytes.length + 1];
        marked[0] = 1;
        System.arraycopy(bytes, 0, marked, 1, bytes.length);
        return new BigInteger(marked).toString(36);
    }

    @NonNull
    public static final byte[] toBytes(@NonNull String base36) {
        final byte[] marked = new BigInteger(base36, 36).toByteArray();
        return Arrays.copyOfRange(marked, 1, marked.length);
    }

}
