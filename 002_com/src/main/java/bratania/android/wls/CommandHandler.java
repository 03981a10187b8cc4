package bratania.android.wls;

import android.content.Intent;

import bratania.android.res.intents.IntentBuilder;

/**
 * A {@link Commander} that has the command information.
 */
public abstract class CommandHandler extends Commander {

  private final Intent intent;
  private final int flags, startId;

  public CommandHandler(Intent intent) {
    // Flags and start ID default to 0 when they are not given.
    this(intent, 0);
  }//Constructor

  public CommandHandler(Intent intent, int flags) {
    this(intent, flags, 0);
  }//Constructor

  public CommandHandler(Intent intent, int flags, int startId) {
    this.intent = intent;
    this.flags = flags;
    this.startId = startId;
  }//Constructor

  /** Gets the flags. */
  public final int getFlags() {
    return flags;
  }//getFlags()

  /** Gets the {@code Intent}. */
  public final Intent getIntent() {
    return intent;
  }//getIntent()

  /** Gets the start ID. */
  public final int getStartId() {
    return startId;
  }//getStartId()

  /**
   * Calls {@link IntentBuilder#sendPostPendingIntents(Intent)} with this handler's intent.
   *
   * @return the result of that call.
   */
  protected boolean sendPostPendingIntents() {
    return IntentBuilder.sendPostPendingIntents(getIntent());
  }//sendPostPendingIntents()

}//CommandHandler
