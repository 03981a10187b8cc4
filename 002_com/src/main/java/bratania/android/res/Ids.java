package bratania.android.res;

/**
 * Unique IDs for the life of the process: loader IDs, URI match codes and the like.
 */
@SuppressWarnings("WeakerAccess")
public final class Ids {

    /**
     * IDs start at 1, so 0 is never handed out.
     */
    private static int lastUid = 0;

    private Ids() { /* No instantiation! */ }

    /**
     * Makes a new unique ID.
     *
     * @return a new unique non-negative ID.
     */
    public static synchronized int newUid() {
        // Synchronized, so concurrent callers never get the same ID.
        return ++lastUid;
    }//newUid()

    /**
     * Makes a new unique even ID.
     *
     * @return a new unique non-negative even ID.
     */
    public static synchronized int newEvenUid() {
        int uid = newUid();
        // An odd ID is skipped for good. For example, last 4 gives 5 (skipped) and returns 6. The
        // nested call holds the same lock, so both steps are atomic.
        return uid % 2 == 0 ? uid : newUid();
    }//newEvenUid()

    /**
     * Makes a new unique odd ID.
     *
     * @return a new unique non-negative odd ID.
     */
    public static synchronized int newOddUid() {
        int uid = newUid();
        // An even ID is skipped, as in newEvenUid: last 5 gives 6 (skipped) and returns 7.
        return uid % 2 != 0 ? uid : newUid();
    }//newOddUid()

}
