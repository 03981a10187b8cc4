package bratania.android.wake_lock_service;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An amateur service to write to clipboard.
 */
public class AmateurClipboardService extends WakeLockService {

  private static final String CLASSNAME = AmateurClipboardService.class.getName();

  /**
   * Action to copy data to clipboard.
   */
  public static final String ACTION_COPY_TO_CLIPBOARD = CLASSNAME + ".COPY_TO_CLIPBOARD";

  /**
   * Extra key: label of the {@code ClipData}. (Use with
   * {@link #ACTION_COPY_TO_CLIPBOARD})
   */
  public static final String EXTRA_LABEL = CLASSNAME + ".LABEL";

  /**
   * Extra key: text content. (Use with
   * {@link #ACTION_COPY_TO_CLIPBOARD})
   */
  public static final String EXTRA_TEXT = CLASSNAME + ".TEXT";

  /**
   * Extra key: {@code ClipData}. (Use with {@link #ACTION_COPY_TO_CLIPBOARD})
   * 
   * @see ClipData
   */
  public static final String EXTRA_CLIP_DATA = CLASSNAME + ".CLIP_DATA";

  /**
   * Extra key: {@code Uri}. (Use with {@link #ACTION_COPY_TO_CLIPBOARD})
   * 
   * @see ClipData
   */
  public static final String EXTRA_URI = CLASSNAME + ".URI";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int result;

    // A null Intent, such as one from a service restart, is left to the base class.
    if (intent == null) {
      result = super.onStartCommand(intent, flags, startId);
    } else if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction())) {
      // The clipboard is set on the UI thread. The runnable keeps the Intent until it runs.
      postToUiThread(new ClipboardSetter(intent));

      // START_NOT_STICKY means a killed service is not restarted just to repeat a copy.
      result = START_NOT_STICKY;
    } else {
      result = super.onStartCommand(intent, flags, startId);
    }
    return result;
  }

  /**
   * A helper to create an {@code Intent} for {@link AmateurClipboardService} easily.
   */
  public static class IntentBuilder extends WakeLockService.IntentBuilder {

    /**
     * Creates an intent of {@link AmateurClipboardService}.
     * 
     * @param context
     *          the calling context. This must not be {@code null}.
     */
    public IntentBuilder(@NonNull Context context) {
      super(context, AmateurClipboardService.class, ACTION_COPY_TO_CLIPBOARD, null);
    }

    /**
     * Sets an intent extra: {@code label} for {@link ClipData}. This will not
     * be used below Android 3.0.
     * 
     * @param label
     *          label for the {@link ClipData}.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setLabel(@Nullable CharSequence label) {
      if (label != null)
        getIntent().putExtra(EXTRA_LABEL, label);
      else
        getIntent().removeExtra(EXTRA_LABEL);
      return (T) this;
    }//setLabel()

    /**
     * Sets an intent extra.
     * 
     * @param text
     *          the text.
     * @return this builder.
     * @see #EXTRA_TEXT
     */
    @NonNull
    public <T extends IntentBuilder> T setText(@Nullable CharSequence text) {
      if (text != null)
        getIntent().putExtra(EXTRA_TEXT, text);
      else
        getIntent().removeExtra(EXTRA_TEXT);
      return (T) this;
    }//setText()

    /**
     * Sets an intent extra.
     * 
     * @param clipData
     *          the clip data.
     * @return this builder.
     * @see #EXTRA_CLIP_DATA
     */
    @NonNull
    public <T extends IntentBuilder> T setClipData(@Nullable ClipData clipData) {
      if (clipData != null)
        getIntent().putExtra(EXTRA_CLIP_DATA, clipData);
      else
        getIntent().removeExtra(EXTRA_CLIP_DATA);
      return (T) this;
    }//setClipData()

    /**
     * Sets an intent extra.
     * 
     * @param uri
     *          the uri.
     * @return this builder.
     * @see #EXTRA_URI
     */
    @NonNull
    public <T extends IntentBuilder> T setUri(@Nullable Uri uri) {
      if (uri != null)
        getIntent().putExtra(EXTRA_URI, uri);
      else
        getIntent().removeExtra(EXTRA_URI);
      return (T) this;
    }//setUri()
  }//IntentBuilder

  protected class ClipboardSetter implements Runnable {
    private final Intent mIntent;

    public ClipboardSetter(@NonNull Intent intent) {
      mIntent = intent;
    }//Constructor

    @Override
    public void run() {
      // ClipData and the content ClipboardManager need Honeycomb (API 11). Older releases use the
      // text-only manager.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        final android.content.ClipboardManager cm =
          (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Extras are tried in order: ClipData, then URI, then text. Only the first present one is
        // used, and the label applies to URI and text only. With none present the clipboard is
        // left unchanged.
        if (mIntent.hasExtra(EXTRA_CLIP_DATA))
          cm.setPrimaryClip((ClipData) mIntent.getParcelableExtra(EXTRA_CLIP_DATA));
        else if (mIntent.hasExtra(EXTRA_URI))
          cm.setPrimaryClip(ClipData.newUri(getContentResolver(),
              mIntent.getCharSequenceExtra(EXTRA_LABEL),
              (Uri) mIntent.getParcelableExtra(EXTRA_URI)));
        else if (mIntent.hasExtra(EXTRA_TEXT))
          cm.setPrimaryClip(ClipData.newPlainText(mIntent.getCharSequenceExtra(EXTRA_LABEL),
              mIntent.getCharSequenceExtra(EXTRA_TEXT)));
      } else {
        // Use the old one.
        @SuppressWarnings("deprecation")
        final android.text.ClipboardManager cm =
          (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // The old manager holds only text, so a URI is copied as its string form and a ClipData
        // extra is ignored.
        if (mIntent.hasExtra(EXTRA_URI))
          cm.setText(mIntent.getParcelableExtra(EXTRA_URI).toString());
        else if (mIntent.hasExtra(EXTRA_TEXT))
          cm.setText(mIntent.getCharSequenceExtra(EXTRA_TEXT));
      }

      // This runs after the copy attempt even when nothing was copied.
      executePostPendingIntent(mIntent);
    }//run()
  }//ClipboardSetter

}
