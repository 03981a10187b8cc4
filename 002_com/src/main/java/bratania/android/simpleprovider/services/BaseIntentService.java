package bratania.android.simpleprovider.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

import bratania.android.simpleprovider.Sp;

/**
 * Base for intent services that can hold a partial wake lock for the whole life of the service,
 * from onCreate() until onDestroy().
 */
public abstract class BaseIntentService extends IntentService
{

  /**
   * Value is {@value}.
   */
  public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

  private static final String CLASSNAME = BaseIntentService.class.getName();

  private PowerManager.WakeLock wakeLock;
  /**
   * Set false on create and true on destroy, so subclasses working on the worker thread can check
   * it through isDestroyed().
   */
  private boolean destroyed = false;

  /**
   * Creates an IntentService. Invoked by your subclass's constructor.
   *
   * @param name Used to name the worker thread, important only for debugging.
   */
  public BaseIntentService(String name)
  {
    super(name);
  }

  protected boolean isDestroyed()
  {
    return destroyed;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    if (Sp.DEBUG)
      Log.d("SP::EAFFE9CF::31.13.1", CLASSNAME + "#onCreate()");

    destroyed = false;

    // The wake lock is only created when the meta-data allows it and WAKE_LOCK is granted;
    // otherwise wakeLock stays null and onDestroy() skips the release.
    if (shouldUseWakeLock())
      if (checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
      {
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
        // Acquired without a timeout, so it is held until onDestroy() releases it.
        wakeLock.acquire();
      }
  }

  @Override
  public void onDestroy()
  {
    if (Sp.DEBUG)
      Log.d("SP::EAFFE9CF::31.13.1", CLASSNAME + "#onDestroy()");

    // A failed release is logged and swallowed so that destroyed is still set and
    // super.onDestroy() still runs.
    try
    {
      // The isHeld() check avoids releasing a lock that was already let go, which would throw.
      if (wakeLock != null && wakeLock.isHeld())
        wakeLock.release();
    }
    catch (Throwable e)
    {
      Log.e("SP::EAFFE9CF::31.13.1", e.getMessage(), e);
    }

    destroyed = true;
    super.onDestroy();
  }

  /**
   * Checks manifest meta-data with given name {@link #METADATA_SHOULD_USE_WAKE_LOCK} to know whether the client wants
   * to use a WAKE_LOCK. Note that, you need to have {@link Manifest.permission#WAKE_LOCK} permission. If the permission
   * is not granted, no WAKE_LOCK is created.
   * <p>
   * This method always runs to get meta-data from manifest, so if you know that some subclasses return <b>true</b> by
   * default or they should always use a WAKE_LOCK, you can override this method.
   *
   * @return <b>true</b> to use a WAKE_LOCK.
   */
  protected boolean shouldUseWakeLock()
  {
    // Defaults to true when the meta-data bundle is missing, the key is absent, or the component
    // cannot be found.
    try
    {
      ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(this, getClass()),
            PackageManager.GET_META_DATA);
      if (serviceInfo.metaData != null)
        return serviceInfo.metaData.getBoolean(METADATA_SHOULD_USE_WAKE_LOCK, true);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.e("SP::EAFFE9CF::31.13.1", e.getMessage(), e);
    }

    return true;
  }

}
