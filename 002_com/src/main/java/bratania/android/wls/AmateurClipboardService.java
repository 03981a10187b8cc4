package bratania.android.wls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Service that copies data to the clipboard on the UI thread.
 */
public class AmateurClipboardService extends WakeLockService {

  private static final String CLASSNAME = "bratania.android.wls.AmateurClipboardService";

  public static final String ACTION_COPY_TO_CLIPBOARD = CLASSNAME + ".COPY_TO_CLIPBOARD";

  public static final String EXTRA_LABEL = CLASSNAME + ".LABEL";
  public static final String EXTRA_TEXT = CLASSNAME + ".TEXT";
  public static final String EXTRA_CLIP_DATA = CLASSNAME + ".CLIP_DATA";
  public static final String EXTRA_URI = CLASSNAME + ".URI";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intents that are null or do not match the action go to the superclass. Only the copy action
    // returns START_NOT_STICKY.
    if (intent == null)
      return super.onStartCommand(intent, flags, startId);
    else if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction()))
      postToUiThread(new ClipboardSetter(intent));
    else
      return super.onStartCommand(intent, flags, startId);
    return START_NOT_STICKY;
  }//onStartCommand()

  /**
   * This runs on the UI thread, posted by onStartCommand, because the clipboard is accessed there.
   */
  protected class ClipboardSetter implements Runnable {

    private final Intent intent;

    public ClipboardSetter(Intent intent) {
      this.intent = intent;
    }//Constructor

    @Override
    public void run() {
      // API 11 and up use ClipData with this precedence: clip data, then URI, then text. If none
      // of these extras is present, nothing is copied.
      if (Build.VERSION.SDK_INT >= 11) {
        final ClipboardManager m = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (intent.hasExtra(EXTRA_CLIP_DATA))
          m.setPrimaryClip((ClipData) intent.getParcelableExtra(EXTRA_CLIP_DATA));
        else if (intent.hasExtra(EXTRA_URI))
          m.setPrimaryClip(ClipData.newUri(getContentResolver(),
              intent.getCharSequenceExtra(EXTRA_LABEL),
              (Uri) intent.getParcelableExtra(EXTRA_URI)));
        else if (intent.hasExtra(EXTRA_TEXT))
          m.setPrimaryClip(ClipData.newPlainText(intent.getCharSequenceExtra(EXTRA_LABEL),
              intent.getCharSequenceExtra(EXTRA_TEXT)));
      } else {
        // Before API 11 only the text clipboard exists, so a URI is copied as its string form and
        // any clip data is ignored.
        @SuppressWarnings("deprecation")
        final android.text.ClipboardManager m =
            (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (intent.hasExtra(EXTRA_URI))
          m.setText(intent.getParcelableExtra(EXTRA_URI).toString());
        else if (intent.hasExtra(EXTRA_TEXT))
          m.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
      }//if
      // Post pending intents are sent after the copy is attempted, whatever was or was not copied.
      sendPostPendingIntents(intent);
    }//run()

  }//ClipboardSetter

  public static class IntentBuilder extends WakeLockService.IntentBuilder {

    public IntentBuilder(Context context) {
      super(context, AmateurClipboardService.class, ACTION_COPY_TO_CLIPBOARD, null);
      // Each builder sets auto URI building for its pending intent when it is created.
      setAutoBuildUriForPendingIntent(true);
    }//Constructor

    /**
     * Sets CLIP-DATA to copy (Android 3.0 or higher).
     */
    public <T extends IntentBuilder> T setClipData(ClipData clipData) {
      // A null value removes the extra. This matters because run() checks with hasExtra, so an
      // extra that is present would still take precedence.
      if (clipData != null)
        getIntent().putExtra(EXTRA_CLIP_DATA, clipData);
      else
        getIntent().removeExtra(EXTRA_CLIP_DATA);
      return (T) this;
    }//setClipData()

    /**
     * Sets LABEL for this operation.
     * <p>
     * On Android 3.0 or higher, this labels URI and TEXT; otherwise it is ignored.</p>
     */
    public <T extends IntentBuilder> T setLabel(CharSequence label) {
      if (label != null)
        getIntent().putExtra(EXTRA_LABEL, label);
      else
        getIntent().removeExtra(EXTRA_LABEL);
      return (T) this;
    }//setLabel()

    /**
     * Sets TEXT to copy.
     * <p>
     * On Android 3.0 or higher, this is copied with {@link ClipData#newPlainText(CharSequence, CharSequence)},
     * otherwise it is copied as plain text.</p>
     */
    public <T extends IntentBuilder> T setText(CharSequence text) {
      if (text != null)
        getIntent().putExtra(EXTRA_TEXT, text);
      else
        getIntent().removeExtra(EXTRA_TEXT);
      return (T) this;
    }//setText()

    /**
     * Sets URI to copy.
     * <p>
     * On Android 3.0 or higher, this is copied with {@link ClipData#newUri(android.content.ContentResolver, CharSequence, Uri)},
     * otherwise it just copies URI as TEXT.</p>
     */
    public <T extends IntentBuilder> T setUri(Uri uri) {
      if (uri != null)
        getIntent().putExtra(EXTRA_URI, uri);
      else
        getIntent().removeExtra(EXTRA_URI);
      return (T) this;
    }//setUri()

  }//IntentBuilder

}//AmateurClipboardService
