package bratania.android.simpleprovider;

/**
 * Settings of this library.
 */
public final class Sp {

    /**
     * {@code true} logs debug messages.
     */
    public static final boolean DEBUG = false;

    /**
     * Only a holder of settings constants; never instantiated.
     */
    private Sp() {}
}
