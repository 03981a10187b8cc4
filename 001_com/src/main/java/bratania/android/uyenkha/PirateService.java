package bratania.android.uyenkha;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Process;

import bratania.android.simpleprovider.SimpleProvider;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import bratania.jr_android_encrypter.JrAndroidEncrypter;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Simple service that starts with an {@code Intent} and manages
 * {@link UkSettings#isPirateMode(Context) piracy mode}.
 * <h1>Predefined {@code Intent} extras</h1>
 * <li>{@link #EXTRA_FINGERPRINTS}</li>
 * <li>{@link #EXTRA_FINGERPRINTS_ITERATION_COUNT}</li>
 * <li>{@link #EXTRA_EXECUTOR}</li>
 * <li>{@link #EXTRA_KILL_PROCESS}</li>
 * <li>{@link #EXTRA_MANAGED_COMPONENTS}</li>
 */
public class PirateService extends IntentService {

  //+-------------------------+
  //| MUST-KNOW               |
  //+-------------------------+

  /** The name of this library. */
  public static final String LIB_NAME = "Uyên Kha";
  /** The code name of this library. */
  public static final String LIB_CODE_NAME = "uyen-kha";
  /** The version name of this library. */
  public static final String LIB_VERSION_NAME = "14.1.5";
  /** The UUID for storing settings. */
  public static final String UUID = "9bb14fb9-a92d-497e-8147-7cc41bdd8305";

  //+------------------+
  //| CONSTANTS        |
  //+------------------+

  private static final String CLASSNAME = PirateService.class.getName();

  /**
   * Action to start {@link PirateService}.
   */
  public static final String ACTION_SAY_HI_TO_PIRATE = CLASSNAME + ".SAY_HI_TO_PIRATE";

  /**
   * Extra key containing legal application fingerprints. The value is an
   * {@code ArrayList} of {@code byte[]}.<br>
   * <b>Note</b> If an app doesn't have this extra, it is considered "pirated"
   * and marked as "piracy mode".
   * 
   * @see JrAndroidEncrypter#messageDigest(String, byte[], int)
   */
  public static final String EXTRA_FINGERPRINTS = CLASSNAME + ".FINGERPRINTS";

  /**
   * Extra key containing iteration count to digest app fingerprints. Usually
   * the value is an integer.<br>
   * Default value is {@link #DEFAULT_FINGERPRINTS_ITERATION_COUNT}.
   */
  public static final String EXTRA_FINGERPRINTS_ITERATION_COUNT = CLASSNAME
      + ".FINGERPRINTS_ITERATION_COUNT";

  /**
   * Extra key containing {@code PendingIntent} executor. Usually the value is a
   * {@code PendingIntent}.
   */
  public static final String EXTRA_EXECUTOR = CLASSNAME + ".EXECUTOR";

  /**
   * Extra key containing an Linux process id. Usually the value is an integer.
   * When this extra is present, this process will be killed if the app is
   * considered pirated. Default value is {@code null}.
   */
  public static final String EXTRA_KILL_PROCESS = CLASSNAME + ".KILL_PROCESS";

  /**
   * Extra key containing application's components that should be enabled or
   * disabled based on the result of this service.
   */
  public static final String EXTRA_MANAGED_COMPONENTS = CLASSNAME + ".MANAGED_COMPONENTS";

  //+-----------------+
  //| DEFAULT VALUES  |
  //+-----------------+

  /**
   * The default value of {@link #EXTRA_FINGERPRINTS_ITERATION_COUNT}.
   */
  public static final int DEFAULT_FINGERPRINTS_ITERATION_COUNT = 1;

  //+-------------------+
  //| IMPLEMENTATION    |
  //+-------------------+

  /** Helps users create an {@code Intent} for {@link PirateService}. */
  public static class IntentBuilder {

    /**
     * build() throws if any of these keys is absent. Without fingerprints, onHandleIntent would
     * return early and never touch the stored mode.
     */
    private static final String[] REQUIRED_EXTRAS = { EXTRA_FINGERPRINTS };

    private final Context mContext;

    private final Intent mResult;

    /**
     * @param context
     *          the calling context.
     */
    public IntentBuilder(@NonNull Context context) {
      mContext = context;
      // This is an explicit Intent naming both the action and this class, so startService reaches
      // PirateService directly.
      mResult = new Intent(ACTION_SAY_HI_TO_PIRATE, null, context, PirateService.class);
    }

    /**
     * Sets an {@code Intent} extra at key {@link #EXTRA_EXECUTOR}.
     * 
     * @param executor
     *          this should be a {@code PendingIntent}.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setExecutor(@Nullable PendingIntent executor) {
      if (executor != null) {
        mResult.putExtra(EXTRA_EXECUTOR, executor);
      } else {
        mResult.removeExtra(EXTRA_EXECUTOR);
      }
      // The cast is unchecked. T is inferred at the call site, so a wrong T fails there with
      // ClassCastException.
      return (T) this;
    }

    /**
     * Sets an {@code Intent} extra at key {@link #EXTRA_FINGERPRINTS}.
     * 
     * @param fingerprints
     *          legal application fingerprints.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setFingerprints(@Nullable ArrayList<byte[]> fingerprints) {
      if (fingerprints != null) {
        mResult.putExtra(EXTRA_FINGERPRINTS, fingerprints);
      } else {
        mResult.removeExtra(EXTRA_FINGERPRINTS);
      }
      return (T) this;
    }

    /**
     * Sets an {@code Intent} extra at key {@link #EXTRA_FINGERPRINTS}.
     * 
     * @param fingerprints
     *          legal application fingerprints.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setFingerprints(@Nullable byte[][] fingerprints) {
      // A null array becomes a null list, which removes the extra.
      return setFingerprints(PirateService.toArrayList(fingerprints));
    }

    /**
     * Sets an {@code Intent} extra at key {@link #EXTRA_FINGERPRINTS_ITERATION_COUNT}.
     * 
     * @param fingerprintsIterationCount
     *          iteration count to digest application fingerprints.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setFingerprintsIterationCount(int fingerprintsIterationCount) {
      mResult.putExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, fingerprintsIterationCount);
      return (T) this;
    }

    /**
     * Sets an {@code Intent} extra at key {@link #EXTRA_KILL_PROCESS}.
     * 
     * @param killProcess
     *          the process id.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setKillProcess(@Nullable Integer killProcess) {
      if (killProcess == null) {
        mResult.removeExtra(EXTRA_KILL_PROCESS);
      } else {
        // The value is stored as a primitive int so getIntExtra reads it back. A null argument
        // clears the extra instead.
        mResult.putExtra(EXTRA_KILL_PROCESS, (int) killProcess);
      }
      return (T) this;
    }

    /**
     * Sets an {@code Intent} extra at key {@link #EXTRA_MANAGED_COMPONENTS}.
     * 
     * @param components
     *          the application-owned components.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setManagedComponents(@Nullable ArrayList<Class<?>> components) {
      if (components != null) {
        mResult.putExtra(EXTRA_MANAGED_COMPONENTS, components);
      } else {
        mResult.removeExtra(EXTRA_MANAGED_COMPONENTS);
      }
      return (T) this;
    }

    /**
     * Sets an {@code Intent} extra at key {@link #EXTRA_MANAGED_COMPONENTS}.
     * 
     * @param components
     *          the application-owned components.
     * @return this builder.
     */
    @NonNull
    public <T extends IntentBuilder> T setManagedComponents(@Nullable Class<?>[] components) {
      return setManagedComponents(toArrayList(components));
    }

    /**
     * Build the {@code Intent}. The result is not a broadcast one.
     * 
     * @return an {@code Intent} according to {@link PirateService}.
     */
    @NonNull
    public Intent build() {
      // Required extras are checked before the component checks, so a missing fingerprint list
      // throws without changing any component state.
      for (String extra : REQUIRED_EXTRAS)
        if (!mResult.hasExtra(extra))
          throw new IllegalArgumentException("Missing required extra: " + extra);
      // This call may disable managed components, kill a process or send the executor. The Intent
      // is still returned afterwards unless the kill ends this process.
      checkComponents(mContext, mResult);
      return mResult;
    }

    /**
     * Build the {@code Intent} then start.
     */
    public void start() {
      // Any failure, including one from build() or startService, is treated as piracy. Pirate mode
      // is set, managed components are disabled, and then the optional kill and executor run in
      // that order.
      try {
        mContext.startService(build());
      } catch (Throwable t) {
        t.printStackTrace();

        UkSettings.setPirateMode(mContext, true);
        setManagedComponentsState(mContext, mResult, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        if (mResult.hasExtra(EXTRA_KILL_PROCESS))
          Process.killProcess(mResult.getIntExtra(EXTRA_KILL_PROCESS, 0));
        if (mResult.hasExtra(EXTRA_EXECUTOR))
          callExecutor(mContext, (PendingIntent) mResult.getParcelableExtra(EXTRA_EXECUTOR));
      }
    }//start()

  }//IntentBuilder

  /** Constructor. */
  public PirateService() {
    // The name is passed to the IntentService worker.
    super(CLASSNAME);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The extra must be a serialized list of byte arrays. Without it the request is ignored and
    // the stored mode stays as it was.
    @SuppressWarnings("unchecked")
    final ArrayList<byte[]> legalFingerprints =
      (ArrayList<byte[]>) intent.getSerializableExtra(EXTRA_FINGERPRINTS);
    if (legalFingerprints == null) {
      return;
    }

    PackageInfo packageInfo;
    // GET_SIGNATURES fills packageInfo.signatures with this package's own signing certificates.
    try {
      packageInfo =
        getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    } catch (NameNotFoundException e) {
      e.printStackTrace();
      return;
    }
    final Signature[] signatures = packageInfo.signatures;
    // With no signatures there is neither a match nor a mismatch, so the stored mode is left
    // unchanged.
    if (signatures == null || signatures.length <= 0) {
      return;
    }

    // Each signature is digested with SHA-512 this many times. The legal fingerprints must use the
    // same count (default 1), or nothing will match.
    int fingerprintsIterationCount =
      intent.getIntExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, DEFAULT_FINGERPRINTS_ITERATION_COUNT);
    byte[] appFingerprint;
    // One matching signature out of several is enough to clear pirate mode.
    for (int i = 0; i < signatures.length; i++) {
      try {
        appFingerprint =
          JrAndroidEncrypter.messageDigest("SHA-512", signatures[i].toByteArray(),
              fingerprintsIterationCount);
      } catch (NoSuchAlgorithmException e) {
        // If SHA-512 is unavailable the signature is skipped. If every signature is skipped, the
        // app ends up in pirate mode.
        e.printStackTrace();
        continue;
      }

      // Arrays.equals compares content, so each legal fingerprint must hold the raw digest bytes.
      for (byte[] legalFingerprint : legalFingerprints)
        if (Arrays.equals(appFingerprint, legalFingerprint)) {
          UkSettings.setPirateMode(this, false);
          // The DEFAULT state restores what the manifest declares rather than forcing the
          // component enabled.
          setManagedComponentsState(this, intent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
          return;
        }
    }//for each fingerprint

    // Reached only when no signature matched any legal fingerprint.
    UkSettings.setPirateMode(this, true);
    setManagedComponentsState(this, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

    // The kill comes before the executor. If the id is this process, the executor below is never
    // sent.
    if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
      Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
    }
    // A missing extra yields null, which callExecutor ignores.
    final PendingIntent executor = intent.getParcelableExtra(EXTRA_EXECUTOR);
    callExecutor(this, executor);
  }//onHandleIntent()

  /**
   * Null input returns null, so the builder setters remove the extra. An empty array gives an
   * empty list.
   */
  @Nullable
  public static final <T> ArrayList<T> toArrayList(@Nullable T... input) {
    if (input == null)
      return null;
    final ArrayList<T> result = new ArrayList<T>();
    Collections.addAll(result, input);
    return result;
  }//toArrayList()

  /**
   * The executor gets a fresh Intent carrying only ACTION_SAY_HI_TO_PIRATE. A cancelled
   * PendingIntent is logged and otherwise ignored.
   */
  private static final void callExecutor(@NonNull Context context, @Nullable PendingIntent executor) {
    if (executor != null) {
      final Intent intent = new Intent(ACTION_SAY_HI_TO_PIRATE);
      try {
        executor.send(context, 0, intent);
      } catch (CanceledException e) {
        e.printStackTrace();
      }
    }
  }//callExecutor()

  /**
   * Check if some app components are disabled. If yes, disables managed
   * components, kills process and calls executor (if required).
   */
  @SuppressWarnings("unchecked")
  public static final void checkComponents(@NonNull Context context, @NonNull Intent intent) {
    //+-- Check if UkSettings is enabled
    try {
      // If the settings provider is missing or disabled, pirate mode cannot be stored, so it is
      // not written here. Only the component, kill and executor steps run.
      ProviderInfo pi = SimpleProvider.getProviderInfo(context, UkSettings.class, 0);
      if (pi == null)
        throw new Exception("Not found: " + UkSettings.class);
      if (!pi.enabled)
        throw new Exception("Not enabled: " + UkSettings.class);
    } catch (Throwable t) {
      t.printStackTrace();

      setManagedComponentsState(context, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
      if (intent.hasExtra(EXTRA_KILL_PROCESS))
        Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
      if (intent.hasExtra(EXTRA_EXECUTOR))
        callExecutor(context, (PendingIntent) intent.getParcelableExtra(EXTRA_EXECUTOR));

      return;
    }//validate UkSettings

    final PackageManager pm;
    //+-- Check if PirateService is enabled
    try {
      pm = context.getPackageManager();
      ServiceInfo info =
        pm.getServiceInfo(new ComponentName(context, PirateService.class), 0);
      if (info == null) {
        throw new Exception("Not found: " + PirateService.class);
      }

      if (!info.enabled) {
        throw new Exception("Not enabled: " + PirateService.class);
      }
    } catch (Throwable t) {
      t.printStackTrace();

      // The settings write is guarded separately so that a failing write does not stop components
      // from being disabled.
      try {
        UkSettings.setPirateMode(context, true);
      } catch (Throwable t2) {
        t2.printStackTrace();
      }
      setManagedComponentsState(context, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
      if (intent.hasExtra(EXTRA_KILL_PROCESS))
        Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
      if (intent.hasExtra(EXTRA_EXECUTOR))
        callExecutor(context, (PendingIntent) intent.getParcelableExtra(EXTRA_EXECUTOR));

      return;
    }//checkComponents PirateService

    // Both components are present and enabled, so managed components return to their manifest
    // state. This runs on every build(), before any signature is checked.
    setManagedComponentsState(context, intent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
  }//checkComponents()

  /**
   * DONT_KILL_APP keeps the process alive while component states change. An absent or empty list
   * makes this a no-op.
   */
  private static void setManagedComponentsState(@Nullable Context context, @Nullable Intent intent,
      int state) {
    final ArrayList<Class<?>> components =
      (ArrayList<Class<?>>) intent.getSerializableExtra(EXTRA_MANAGED_COMPONENTS);
    if (components != null && !components.isEmpty()) {
      PackageManager pm = context.getPackageManager();

      for (Class<?> component : components) {
        pm.setComponentEnabledSetting(new ComponentName(context, component), state,
            PackageManager.DONT_KILL_APP);
      }
    }
  }

}
