package bratania.android.jrae;

import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Key store utils.<br>
 * <p/>
 * This class defines certain key store types and generates supported key store types.
 */
public final class KeyStores {

    /**
     * The Android key store since Android API v18.
     */
    public static final String TYPE_ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * The Android CA store since Android API v14
     */
    public static final String TYPE_ANDROID_CA_STORE = "AndroidCAStore";
    public static final String TYPE_BKS = "BKS";
    public static final String TYPE_BOUNCY_CASTLE = "BouncyCastle";
    public static final String TYPE_PKCS12 = "PKCS12";

    //-- The following types are only listed on API v8 or lower.
    /**
     * @deprecated use {@link #TYPE_PKCS12} as the type.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public static final String TYPE_PKCS12_DEF = "PKCS12-DEF";//NOSONAR
    /**
     * @deprecated use {@link #TYPE_PKCS12} as the type.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public static final String TYPE_BCPKCS12 = "BCPKCS12";//NOSONAR

    /**
     * The list of supported types.
     */
    private final static AtomicReference<Set<String>> SUPPORTED_TYPES = new AtomicReference<>();

    private KeyStores() {
    }

    /**
     * Gets all supported types.
     *
     * @return unmodifiable set of supported types.
     */
    public static Set<String> getSupportedTypes() {
        // The set is built once per process and then served from the cache, so it reflects the SDK
        // level at first call.
        Set<String> supportedTypes = SUPPORTED_TYPES.get();
        if (supportedTypes != null) {
            return supportedTypes;
        }
        supportedTypes = new HashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            supportedTypes.add(TYPE_ANDROID_CA_STORE);
        }
        if (Build.VERSION.SDK_INT >= 18) {//API v18 - 4.3.0
            supportedTypes.add(TYPE_ANDROID_KEY_STORE);
        }
        // FROYO is API 8. The legacy PKCS12 names are listed only up to it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            supportedTypes.add(TYPE_BCPKCS12);
            supportedTypes.add(TYPE_PKCS12_DEF);
        }
        supportedTypes.add(TYPE_BKS);
        supportedTypes.add(TYPE_BOUNCY_CASTLE);

        supportedTypes.add(TYPE_PKCS12);


        // Unmodifiable, so callers cannot change the shared cached instance.
        supportedTypes = Collections.unmodifiableSet(supportedTypes);
        // Racing callers may each build a set, but only the first stored one is kept. Losers
        // return that stored set, so all callers see one instance.
        if (!SUPPORTED_TYPES.compareAndSet(null, supportedTypes)) {
            return SUPPORTED_TYPES.get();
        }
        return supportedTypes;
    }

}
