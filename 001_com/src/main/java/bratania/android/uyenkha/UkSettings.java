package bratania.android.uyenkha;

import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import android.support.annotation.NonNull;

/**
 * Settings provider which stores the pirate mode.
 */
public class UkSettings extends SimpleSettingsProvider {

  /** Preference key to store pirate mode. */
  private static final String PKEY_SECURITY_PIRATE_MODE = "security.pirate_mode";

  private static final String CLASSNAME = UkSettings.class.getName();

  @Override
  protected String getDatabaseFileName() {
    // The file name joins the code name and the fixed UUID. Changing either starts a new file with
    // no stored mode.
    return PirateService.LIB_CODE_NAME + ".settings." + PirateService.UUID;
  }

  /**
   * Checks if the application is in pirate mode.<br>
   * <b>Notes</b>
   * <ul>
   * <li>This value is set by {@link PirateService}.</li>
   * <li>If the value can't be read, pirate mode is assumed.</li>
   * </ul>
   * 
   * @param context
   *          the calling context.
   * @return mode.
   */
  public static boolean isPirateMode(@NonNull Context context) {
    // An unreadable value counts as pirate mode, while a value never written reads as false.
    try {
      return SimpleSettings.getXBoolean(context, UkSettings.class, PKEY_SECURITY_PIRATE_MODE,
          false);
    } catch (Throwable t) {
      t.printStackTrace();
      return true;
    }
  }//isPirateMode()

  /**
   * Sets if the application is in pirate mode.
   * 
   * @param context
   *          the calling context.
   * @param mode
   *          true if pirate mode, false otherwise.
   */
  public static void setPirateMode(@NonNull Context context, boolean mode) {
    // Write failures are only logged, so callers cannot tell whether the mode was stored.
    try {
      SimpleSettings.setXValue(context, UkSettings.class, PKEY_SECURITY_PIRATE_MODE, mode);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }//setPirateMode()

}
