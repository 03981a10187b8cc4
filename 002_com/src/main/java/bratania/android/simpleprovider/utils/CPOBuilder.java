package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <code>CPOBuilder</code> provides utility functions to create {@link ContentProviderOperation}.
 */
public final class CPOBuilder
{

  /**
   * Holds static helpers only; never instantiated.
   */
  private CPOBuilder()
  {
  }

  /**
   * Same as {@link ContentProviderOperation#newAssertQuery(Uri)}.
   *
   * @param uri See {@link ContentProviderOperation#newAssertQuery(Uri)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newAssertQuery(Uri uri)
  {
    return ContentProviderOperation.newAssertQuery(uri);
  }

  /**
   * Same as {@link #newAssertQuery(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withValues(ContentValues)}.
   *
   * @param uri   See {@link #newAssertQuery(Uri)}.
   * @param value See {@link ContentProviderOperation.Builder#withValues(ContentValues)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newAssertQuery(Uri uri, ContentValues value)
  {
    return newAssertQuery(uri).withValues(value);
  }

  /**
   * Same as {@link #newAssertQuery(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   *
   * @param uri       See {@link #newAssertQuery(Uri)}.
   * @param selection See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newAssertQuery(Uri uri, String selection)
  {
    // The cast picks the String[] overload; a bare null would be ambiguous with the ContentValues
    // overload.
    return newAssertQuery(uri, selection, (String[]) null);
  }

  /**
   * Similar to {@link #newAssertQuery(Uri, ContentValues)}, with an extra field {@code selection}.
   *
   * @param uri       See {@link #newAssertQuery(Uri)}.
   * @param selection See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param value     See {@link #newAssertQuery(Uri, ContentValues)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newAssertQuery(Uri uri, String selection, ContentValues value)
  {
    // Goes through the four-argument overload, so the values are set first and the selection
    // after, with no selection arguments.
    return newAssertQuery(uri, selection, null, value);
  }

  /**
   * Same as {@link #newAssertQuery(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   *
   * @param uri           See {@link #newAssertQuery(Uri)}.
   * @param selection     See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param selectionArgs See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newAssertQuery(Uri uri, String selection, String[] selectionArgs)
  {
    // A null selectionArgs passes the selection through with no bound arguments.
    return newAssertQuery(uri).withSelection(selection, selectionArgs);
  }

  /**
   * Similar to {@link #newAssertQuery(Uri, ContentValues)}, with an extra field {@code selection}.
   *
   * @param uri           See {@link #newAssertQuery(Uri)}.
   * @param selection     See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param selectionArgs See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param value         See {@link #newAssertQuery(Uri, ContentValues)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newAssertQuery(Uri uri, String selection, String[] selectionArgs,
                                                                ContentValues value)
  {
    // Values are applied before the selection; both land on the same builder, so the order does
    // not change the result.
    return newAssertQuery(uri, value).withSelection(selection, selectionArgs);
  }

  /**
   * Same as {@link ContentProviderOperation#newDelete(Uri)}.
   *
   * @param uri See {@link ContentProviderOperation#newDelete(Uri)}.
   * @return {@link ContentProviderOperation.Builder}
   */
  public static ContentProviderOperation.Builder newDelete(Uri uri)
  {
    return ContentProviderOperation.newDelete(uri);
  }

  /**
   * Same as {@link #newDelete(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   *
   * @param uri       See {@link #newDelete(Uri)}.
   * @param selection See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newDelete(Uri uri, String selection)
  {
    // No cast is needed here because only one three-argument newDelete exists.
    return newDelete(uri, selection, null);
  }

  /**
   * Same as {@link #newDelete(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   *
   * @param uri           See {@link #newDelete(Uri)}.
   * @param selection     See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param selectionArgs See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newDelete(Uri uri, String selection, String[] selectionArgs)
  {
    // Selection and arguments go to the builder unchanged; a null selection leaves the delete
    // unconditioned by it.
    return newDelete(uri).withSelection(selection, selectionArgs);
  }

  /**
   * Same as {@link ContentProviderOperation#newInsert(Uri)}.
   *
   * @param uri See {@link ContentProviderOperation#newInsert(Uri)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newInsert(Uri uri)
  {
    return ContentProviderOperation.newInsert(uri);
  }

  /**
   * Same as {@link #newInsert(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withValues(ContentValues)}.
   *
   * @param uri   See {@link #newInsert(Uri)}.
   * @param value See {@link ContentProviderOperation.Builder#withValues(ContentValues)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newInsert(Uri uri, ContentValues value)
  {
    return newInsert(uri).withValues(value);
  }

  /**
   * Creates an array list from given content provider operations.
   *
   * @param cpo Content provider operations.
   * @return Array list of content provider operations.
   */
  public static ArrayList<ContentProviderOperation> newOperations(ContentProviderOperation... cpo)
  {
    // Always returns a new mutable list, empty for a null or zero-length argument, so callers can
    // add further operations before applying the batch.
    ArrayList<ContentProviderOperation> result = new ArrayList<>();
    if (cpo != null && cpo.length > 0)
      Collections.addAll(result, cpo);

    return result;
  }

  /**
   * Same as {@link ContentProviderOperation#newUpdate(Uri)}.
   *
   * @param uri See {@link ContentProviderOperation#newUpdate(Uri)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newUpdate(Uri uri)
  {
    return ContentProviderOperation.newUpdate(uri);
  }

  /**
   * Same as {@link #newUpdate(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withValues(ContentValues)}.
   *
   * @param uri   See {@link #newUpdate(Uri)}.
   * @param value See {@link ContentProviderOperation.Builder#withValues(ContentValues)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newUpdate(Uri uri, ContentValues value)
  {
    return newUpdate(uri).withValues(value);
  }

  /**
   * Same as {@link #newUpdate(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   *
   * @param uri       See {@link #newUpdate(Uri)}.
   * @param selection See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection)
  {
    // The cast selects the String[] overload over the ContentValues one, which a bare null would
    // make ambiguous.
    return newUpdate(uri, selection, (String[]) null);
  }

  /**
   * Similar to {@link #newUpdate(Uri, ContentValues)}, with an extra field {@code selection}.
   *
   * @param uri       See {@link #newUpdate(Uri)}.
   * @param selection See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param value     See {@link #newUpdate(Uri, ContentValues)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection, ContentValues value)
  {
    // Delegates with null selection arguments, so values and selection end up on one builder.
    return newUpdate(uri, selection, null, value);
  }

  /**
   * Same as {@link #newUpdate(Uri)}, but also calls
   * {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   *
   * @param uri           See {@link #newUpdate(Uri)}.
   * @param selection     See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param selectionArgs See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection, String[] selectionArgs)
  {
    // A null selectionArgs passes the selection through with no bound arguments.
    return newUpdate(uri).withSelection(selection, selectionArgs);
  }

  /**
   * Similar to {@link #newUpdate(Uri, ContentValues)}, with an extra field {@code selection}.
   *
   * @param uri           See {@link #newUpdate(Uri)}.
   * @param selection     See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param selectionArgs See {@link ContentProviderOperation.Builder#withSelection(String, String[])}.
   * @param value         See {@link #newUpdate(Uri, ContentValues)}.
   * @return {@link ContentProviderOperation.Builder}.
   */
  public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection, String[] selectionArgs,
                                                           ContentValues value)
  {
    // Values are applied first, then the selection; both land on the same builder.
    return newUpdate(uri, value).withSelection(selection, selectionArgs);
  }

}
