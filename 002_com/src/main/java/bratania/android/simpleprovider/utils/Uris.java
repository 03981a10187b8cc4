package bratania.android.simpleprovider.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * <code>Uris</code> provides some helper functions to work easier with {@link Uri}.
 */
public final class Uris
{

  /**
   * Holds static helpers only; never instantiated.
   */
  private Uris()
  {
  }

  /**
   * Same as calling {@code Double.parseDouble(uri.getQueryParameter(key))}, but handles {@code null} value.
   *
   * @param uri The URI.
   * @param key The query parameter key.
   * @return The query parameter value, or {@code 0} if the value is {@code null} or empty string.
   */
  public static double getDoubleQueryParameter(Uri uri, String key)
  {
    // The literal 0 widens to 0.0, so a missing or empty parameter yields 0.0.
    return getDoubleQueryParameter(uri, key, 0);
  }

  /**
   * Same as {@link #getDoubleQueryParameter(Uri, String)}, but user defines {@code defaultValue} when the parameter is
   * {@code null} or empty string.
   *
   * @param uri          See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param key          See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param defaultValue The value to return when the parameter value is {@code null} or empty string.
   * @return See {@link #getDoubleQueryParameter(Uri, String)} and {@code defaultValue}.
   */
  public static double getDoubleQueryParameter(Uri uri, String key, double defaultValue)
  {
    // getQueryParameter() returns null when the key is absent; an empty value such as "a=" gives
    // an empty string, and both fall back to the default.
    String value = uri.getQueryParameter(key);
    // Only null and empty are defaulted; a non-numeric value such as "abc" makes
    // Double.parseDouble throw NumberFormatException.
    return !TextUtils.isEmpty(value) ? Double.parseDouble(value) : defaultValue;
  }

  /**
   * Same as {@link #getDoubleQueryParameter(Uri, String)}, but {@code float}.
   *
   * @param uri See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param key See {@link #getDoubleQueryParameter(Uri, String)}.
   * @return See {@link #getDoubleQueryParameter(Uri, String)}.
   */
  public static float getFloatQueryParameter(Uri uri, String key)
  {
    return getFloatQueryParameter(uri, key, 0);
  }

  /**
   * Same as {@link #getDoubleQueryParameter(Uri, String, double)}, but {@code float}.
   *
   * @param uri          See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param key          See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param defaultValue See {@link #getDoubleQueryParameter(Uri, String, double)}.
   * @return See {@link #getDoubleQueryParameter(Uri, String, double)}.
   */
  public static float getFloatQueryParameter(Uri uri, String key, float defaultValue)
  {
    String value = uri.getQueryParameter(key);
    // Only null and empty are defaulted; a non-numeric value makes Float.parseFloat throw
    // NumberFormatException.
    return !TextUtils.isEmpty(value) ? Float.parseFloat(value) : defaultValue;
  }

  /**
   * Same as {@link #getDoubleQueryParameter(Uri, String)}, but {@code int}.
   *
   * @param uri See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param key See {@link #getDoubleQueryParameter(Uri, String)}.
   * @return See {@link #getDoubleQueryParameter(Uri, String)}.
   */
  public static int getIntQueryParameter(Uri uri, String key)
  {
    return getIntQueryParameter(uri, key, 0);
  }

  /**
   * Same as {@link #getDoubleQueryParameter(Uri, String, double)}, but {@code int}.
   *
   * @param uri          See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param key          See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param defaultValue See {@link #getDoubleQueryParameter(Uri, String, double)}.
   * @return See {@link #getDoubleQueryParameter(Uri, String, double)}.
   */
  public static int getIntQueryParameter(Uri uri, String key, int defaultValue)
  {
    String value = uri.getQueryParameter(key);
    // Integer.parseInt throws NumberFormatException for a decimal like "1.5" or a value beyond the
    // int range, such as "3000000000".
    return !TextUtils.isEmpty(value) ? Integer.parseInt(value) : defaultValue;
  }

  /**
   * Same as {@link #getDoubleQueryParameter(Uri, String)}, but {@code long}.
   *
   * @param uri See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param key See {@link #getDoubleQueryParameter(Uri, String)}.
   * @return See {@link #getDoubleQueryParameter(Uri, String)}.
   */
  public static long getLongQueryParameter(Uri uri, String key)
  {
    return getLongQueryParameter(uri, key, 0);
  }

  /**
   * Same as {@link #getDoubleQueryParameter(Uri, String, double)}, but {@code long}.
   *
   * @param uri          See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param key          See {@link #getDoubleQueryParameter(Uri, String)}.
   * @param defaultValue See {@link #getDoubleQueryParameter(Uri, String, double)}.
   * @return See {@link #getDoubleQueryParameter(Uri, String, double)}.
   */
  public static long getLongQueryParameter(Uri uri, String key, long defaultValue)
  {
    String value = uri.getQueryParameter(key);
    // Long.parseLong throws NumberFormatException for a decimal or a non-numeric value; only null
    // and empty return the default.
    return !TextUtils.isEmpty(value) ? Long.parseLong(value) : defaultValue;
  }

}
