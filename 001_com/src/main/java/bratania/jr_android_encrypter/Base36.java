package bratania.jr_android_encrypter;

import android.support.annotation.NonNull;

import java.math.BigInteger;

/**
 * Defined methods to convert {@code byte[]} array to {@code base36} {@link String} and vice verse.
 * 
 */
public class Base36 {

    private Base36() {
    }

    @NonNull
    public static final String toBase36(@NonNull byte[] bytes) {
        // Bytes are read as signed two's complement, so leading zero bytes are lost on the round
        // trip and an empty array throws.
        return new BigInteger(bytes).toString(36);
    }

    @NonNull
    public static final byte[] toBytes(@NonNull String base36) {
        return new BigInteger(base36, 36).toByteArray();
    }

}
