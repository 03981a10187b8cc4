package bratania.android.simpleprovider.utils;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {}

    /**
     * Joins the string values of {@code parts} with a space between them.
     */
    public static String join(final Object... parts) {
        return joinWith(' ', parts);
    }

    /**
     * Joins the string values of {@code parts} with {@code separator} between them.
     */
    public static String joinWith(final char separator, final Object... parts) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator goes only between parts: no parts give "", and null parts print as
            // "null", e.g. join("a", null) gives "a null".
            if (i > 0) result.append(separator);
            result.append(parts[i]);
        }
        return result.toString();
    }
}
