/*
 * Runs arbitrary ListenableWorker classes through WorkManager, either directly or later through a
 * PendingIntent that starts this service. The Builder keeps every setting as an extra on one
 * Intent. schedule and onStartCommand turn those extras into work Data plus a ParcelableData held
 * in the static map under a random worker id, which workers fetch with acquireParcelableData. The
 * unique work name joins the worker class name, the widget ids and the action with tagExtra. A
 * later schedule with the same values therefore replaces earlier work, and cancel must be given
 * the same values to find it. The service path always enqueues immediate one-time work with no
 * tagExtra.
 */
package com.pririrex.libs.commons.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.pririrex.libs.commons.utils.IntentUtils;
import com.pririrex.libs.commons.utils.JobUtils;
import com.pririrex.libs.commons.utils.ParcelableData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WorkerSchedulerService extends Service {
  private static final String CLASSNAME = com.pririrex.libs.commons.services.WorkerSchedulerService.class.getName();

  private static final String TAG = "WorkerSchedulerService";

  public static final String EXTRA_WORKER_ID = WorkerSchedulerService.class.getName() + ".WORKER_ID";

  public static final String EXTRA_WORKER_CLASS_NAME = WorkerSchedulerService.class.getName() + ".WORKER_CLASS_NAME";

  public static final String EXTRA_APP_WIDGET_IDS = WorkerSchedulerService.class.getName() + ".APP_WIDGET_IDS";

  public static final String EXTRA_ACTION = WorkerSchedulerService.class.getName() + ".ACTION";

  /**
   * Filled by Builder.schedule and onStartCommand and emptied one entry at a time by
   * acquireParcelableData.
   */
  public static final Map<String, ParcelableData> mParcelableData = new HashMap<>();

  public static class Builder {
    private final Context mContext;
    /**
     * Holds the worker class, widget ids, action and custom extras; it is both the payload of
     * buildPendingIntent and the source of the work Data.
     */
    private final Intent mIntent;
    private boolean mRecurring;
    /**
     * Defaults to 0; also used as the repeat interval for recurring work and as the backoff delay.
     */
    private int mDelaySeconds;
    /**
     * Used only in the unique name by schedule and cancel; it is not an extra, so the pending
     * intent path passes null instead.
     */
    private String mTagExtra;

    public Builder(
      final @NonNull Context context,
      final @NonNull Class<? extends ListenableWorker> workerClass) {

      mContext = context;
      mIntent = new Intent(
        context,
        WorkerSchedulerService.class);
      mIntent.putExtra(
        EXTRA_WORKER_CLASS_NAME,
        workerClass.getName());
    }

    public Builder action(
      final @NonNull String action) {

      mIntent.putExtra(
        EXTRA_ACTION,
        action);

      return this;
    }

    public Builder addExtra(
      final @NonNull String name,
      final @NonNull String value) {

      mIntent.putExtra(
        name,
        value);

      return this;
    }

    public Builder addExtra(
      final @NonNull String name,
      final boolean value) {

      mIntent.putExtra(
        name,
        value);

      return this;
    }

    public Builder appWidgetId(
      final int appWidgetId) {

      // Uses the same extra key as appWidgetIds, so whichever of the two is called last decides
      // the ids.
      mIntent.putExtra(
        EXTRA_APP_WIDGET_IDS,
        new int[]{ appWidgetId });

      return this;
    }

    public Builder appWidgetIds(
      final @NonNull int[] appWidgetIds) {

      mIntent.putExtra(
        EXTRA_APP_WIDGET_IDS,
        appWidgetIds);

      return this;
    }

    public PendingIntent buildPendingIntent() {
      // The extras are encoded into the data so intents differing only in extras resolve to
      // separate pending intents.
      Intent intent = new Intent(mIntent);
      // Example: widget ids {3, 5} append "[3, 5]" to the URI form; with no ids set,
      // Arrays.toString gives "null".
      intent.setData(Uri.parse(mIntent.toUri(Intent.URI_INTENT_SCHEME)
        + Arrays.toString(mIntent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS))));
      // Request code 0 is the same for every call, so separate pending intents depend on the data
      // set above.
      PendingIntent pendingIntent = PendingIntent.getService(
        mContext,
        0,
        intent,
        IntentUtils.withImmutable(0));

      return pendingIntent;
    }

    public void cancel() {
      try {
        String workerClassName = mIntent.getStringExtra(EXTRA_WORKER_CLASS_NAME);
        // The cast is unchecked; a missing or unknown class name throws here and is caught and
        // logged below.
        Class<? extends ListenableWorker> workerClass = (Class<? extends ListenableWorker>) Class.forName(workerClassName);

        int[] appWidgetIds = mIntent.getIntArrayExtra(com.pririrex.libs.commons.services.WorkerSchedulerService.EXTRA_APP_WIDGET_IDS);
        String action = mIntent.getStringExtra(EXTRA_ACTION);

        // Builds the name the same way scheduleWork does; with no action and no tagExtra the
        // suffix is "nullnull".
        cancelWork(
          mContext,
          workerClass,
          appWidgetIds,
          action,
          mTagExtra);
      } catch (Throwable e) {
        Log.e(
          TAG,
          e.getMessage(),
          e);
      }
    }

    public Builder delay(
      final int seconds) {

      mDelaySeconds = seconds;

      return this;
    }

    public Builder recurring() {
      // Switches to periodic work, with the delay used as the interval.
      mRecurring = true;

      return this;
    }

    public void schedule() {
      try {
        String workerClassName = mIntent.getStringExtra(EXTRA_WORKER_CLASS_NAME);
        Class<? extends ListenableWorker> workerClass = (Class<? extends ListenableWorker>) Class.forName(workerClassName);

        // Each call makes a new id and overwrites the previous id extra on mIntent, so every
        // schedule call stores its own map entry.
        String workerId = UUID.randomUUID().toString();

        mIntent.putExtra(
          EXTRA_WORKER_ID,
          workerId);

        ParcelableData parcelableData = new ParcelableData();
        Data inputData = JobUtils.convert(
          mIntent.getExtras(),
          parcelableData);
        mParcelableData.put(
          workerId,
          parcelableData);

        scheduleWork(
          mContext,
          workerClass,
          inputData,
          mTagExtra,
          mRecurring,
          mDelaySeconds);
      } catch (Throwable e) {
        Log.e(
          TAG,
          e.getMessage(),
          e);
      }
    }

    public Builder tagExtra(
      final @NonNull String tagExtra) {

      mTagExtra = tagExtra;

      return this;
    }
  }

  public static ParcelableData acquireParcelableData(
    final @NonNull String key) {

    return mParcelableData.remove(key);
  }

  private static void cancelWork(
    final @NonNull Context context,
    final @NonNull Class<? extends ListenableWorker> workerClass,
    final @NonNull int[] appWidgetIds,
    final @NonNull String action,
    final @Nullable String tagExtra) {

    // Must produce the same string as the tag in scheduleWork, or cancelUniqueWork matches
    // nothing.
    String tag = JobUtils.createTag(
      workerClass.getName(),
      appWidgetIds,
      String.format(
        "%s%s",
        action,
        tagExtra));
    WorkManager
      .getInstance()
      .cancelUniqueWork(tag);
  }

  private static void scheduleWork(
    final @NonNull Context context,
    final @NonNull Class<? extends ListenableWorker> workerClass,
    final @NonNull Data inputData,
    final @Nullable String tagExtra,
    final boolean recurring,
    final int delaySeconds) {

    // The ids and action are read back from Data so the name matches the one cancelWork builds
    // from the Builder's intent.
    int[] appWidgetIds = inputData.getIntArray(EXTRA_APP_WIDGET_IDS);
    String action = inputData.getString(EXTRA_ACTION);

    // For recurring work the delay is also the repeat interval; WorkManager enforces its own
    // minimum period, so short delays run less often than asked. WorkManager 1.0 gives an initial
    // delay to one-time work only.
    WorkRequest.Builder builder = (recurring ? new PeriodicWorkRequest.Builder(
      workerClass,
      (long) delaySeconds,
      TimeUnit.SECONDS) : new OneTimeWorkRequest.Builder(workerClass).setInitialDelay(
        (long) delaySeconds,
        TimeUnit.SECONDS));

    builder.setInputData(inputData);

    // The backoff base is the same delay; with delay 0 it falls to WorkManager's own minimum.
    WorkRequest workRequest = builder
      .setBackoffCriteria(
        BackoffPolicy.LINEAR,
        (long) delaySeconds,
        TimeUnit.SECONDS)
      .build();

    String tag = JobUtils.createTag(
      workerClass.getName(),
      appWidgetIds,
      String.format(
        "%s%s",
        action,
        tagExtra));

    // Periodic and one-time work use separate unique-work calls; each cast matches the builder
    // chosen above.
    if (recurring) {
      WorkManager
        .getInstance()
        .enqueueUniquePeriodicWork(
          tag,
          ExistingPeriodicWorkPolicy.REPLACE,
          (PeriodicWorkRequest) workRequest);
    } else {
      WorkManager
        .getInstance()
        .enqueueUniqueWork(
          tag,
          ExistingWorkPolicy.REPLACE,
          (OneTimeWorkRequest) workRequest);
    }
  }

  @Override
  public @Nullable IBinder onBind(
    final @NonNull Intent intent) {

    // Binding is unsupported; the service is only started by the pending intents above.
    return null;
  }

  @Override
  public int onStartCommand(
    final @NonNull Intent intent,
    final int flags,
    final int startId) {

    try {
      // Extras come from the intent built by Builder.buildPendingIntent: worker class, widget ids
      // and action.
      String workerClassName = intent.getStringExtra(EXTRA_WORKER_CLASS_NAME);
      Class<? extends ListenableWorker> workerClass = (Class<? extends ListenableWorker>) Class.forName(workerClassName);

      // A new worker id per start, so repeated deliveries of one pending intent each get their own
      // map entry.
      String workerId = UUID.randomUUID().toString();

      intent.putExtra(
        EXTRA_WORKER_ID,
        workerId);

      ParcelableData parcelableData = new ParcelableData();
      Data inputData = JobUtils.convert(
        intent.getExtras(),
        parcelableData);
      mParcelableData.put(
        workerId,
        parcelableData);

      // Always immediate one-time work with tagExtra null, so it replaces any one-time work with
      // the same class, ids and action that was scheduled without a tagExtra.
      scheduleWork(
        this,
        workerClass,
        inputData,
        null,
        false,
        0);
    } catch (Throwable e) {
      Log.e(
        TAG,
        e.getMessage(),
        e);
    }

    // START_NOT_STICKY: the system does not recreate the service for this start if the process is
    // killed.
    return START_NOT_STICKY;
  }
}
