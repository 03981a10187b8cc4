package com.pririrex.libs.commons.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.pririrex.libs.commons.utils.JobUtils;
import com.pririrex.libs.commons.utils.ParcelableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One-off worker that applies a batch of content provider operations, then a bulk insert, then
 * sends an optional pending intent.
 */
public class CPOExecutor extends ListenableWorker {
  private static final String CLASSNAME = CPOExecutor.class.getName();

  private static final String TAG = "CPOExecutor";

  public static final String EXTRA_WORKER_ID = CPOExecutor.class.getName() + ".WORKER_ID";

  public static final String EXTRA_AUTHORITY = CPOExecutor.class.getName() + ".AUTHORITY";

  public static final String EXTRA_URI = CPOExecutor.class.getName() + ".URI";

  public static final String EXTRA_OPERATIONS = CPOExecutor.class.getName() + ".OPERATIONS";

  public static final String EXTRA_BULK_INSERT_VALUES = CPOExecutor.class.getName() + ".BULK_INSERT_VALUES";

  public static final String EXTRA_PENDING_INTENT = CPOExecutor.class.getName() + ".PENDING_INTENT";

  /**
   * Shared in-process store of parcelable inputs keyed by worker id; entries live only in memory,
   * so a worker running in a new process finds nothing and fails.
   */
  public static final Map<String, ParcelableData> mParcelableData = new HashMap<>();

  public static class Builder {
    private final Context mContext;
    private final ArrayList<ContentProviderOperation> mOperations;
    private final ArrayList<ContentValues> mBulkInsertValues;
    private String mAuthority;
    private Uri mUri;
    private PendingIntent mPendingIntent;
    private String mTag;

    public Builder(
      final @NonNull Context context) {

      mContext = context;
      mOperations = new ArrayList<>();
      mBulkInsertValues = new ArrayList<>();
    }

    public Builder addBulkInsertValue(
      final @NonNull ContentValues contentValues) {

      mBulkInsertValues.add(contentValues);

      return this;
    }

    public Builder addOperation(
      final @NonNull ContentProviderOperation operation) {

      mOperations.add(operation);

      return this;
    }

    public Builder addOperations(
      final @NonNull List<ContentProviderOperation> operations) {

      mOperations.addAll(operations);

      return this;
    }

    public Builder authority(
      final @NonNull String authority) {

      mAuthority = authority;

      return this;
    }

    public Builder pendingIntent(
      final @NonNull PendingIntent pendingIntent) {

      mPendingIntent = pendingIntent;

      return this;
    }

    public void schedule() {
      // Nothing is enqueued without operations or bulk insert values, or without an authority;
      // a bulk insert alone takes the authority of its uri.
      if (mOperations.size() == 0 && mBulkInsertValues.size() == 0) {
        return;
      }

      if (mAuthority == null && mUri != null) {
        mAuthority = mUri.getAuthority();
      }
      if (mAuthority == null) {
        return;
      }

      String workerId = UUID.randomUUID().toString();

      String tag;
      if (mTag != null) {
        tag = mTag;
      } else {
        // Without an explicit tag, all work for one authority shares a tag, so batches for one
        // authority run one after another, in the order they were scheduled.
        tag = JobUtils.createTag(
          CLASSNAME,
          mAuthority);
      }

      Bundle extras = new Bundle();
      extras.putString(EXTRA_WORKER_ID, workerId);
      extras.putString(EXTRA_AUTHORITY, mAuthority);
      extras.putParcelable(EXTRA_URI, mUri);
      extras.putParcelableArrayList(EXTRA_OPERATIONS, mOperations);
      extras.putParcelableArrayList(EXTRA_BULK_INSERT_VALUES, mBulkInsertValues);
      if (mPendingIntent != null) {
        extras.putParcelable(EXTRA_PENDING_INTENT, mPendingIntent);
      }

      // Parcelables can't go into work Data, so they are kept in memory under the worker id
      ParcelableData parcelableData = new ParcelableData();
      Data inputData = JobUtils.convert(
        extras,
        parcelableData);
      mParcelableData.put(
        workerId,
        parcelableData);

      OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CPOExecutor.class)
        .setInputData(inputData)
        .build();

      WorkManager
        .getInstance()
        .enqueueUniqueWork(
          tag,
          ExistingWorkPolicy.APPEND,
          request);
    }

    public Builder tag(
      final @NonNull String tag) {

      mTag = tag;

      return this;
    }

    public Builder uri(
      final @NonNull Uri uri) {

      mUri = uri;

      return this;
    }
  }

  public CPOExecutor(
    final @NonNull Context context,
    final @NonNull WorkerParameters workerParams) {

    super(
      context,
      workerParams);
  }

  public static ParcelableData acquireParcelableData(
    final @NonNull String key) {

    // Removes the entry, so each worker id's data can be taken only once.
    return mParcelableData.remove(key);
  }

  @Override
  public void onStopped() {

  }

  @Override
  public @NonNull ListenableFuture<Result> startWork() {
    return CallbackToFutureAdapter.getFuture(
      completer -> {
        Data inputData = getInputData();

        String workerId = inputData.getString(EXTRA_WORKER_ID);
        if (workerId == null) {
          // Missing id or data fails without retry instead of running with partial input.
          return completer.set(Result.failure());
        }

        ParcelableData parcelableData = acquireParcelableData(workerId);
        if (parcelableData == null) {
          return completer.set(Result.failure());
        }

        String authority = inputData.getString(EXTRA_AUTHORITY);
        Uri uri = parcelableData.getParcelable(EXTRA_URI);
        ArrayList<ContentProviderOperation> operations = parcelableData.getParcelableArrayList(EXTRA_OPERATIONS);
        ArrayList<ContentValues> bulkInsertValues = parcelableData.getParcelableArrayList(EXTRA_BULK_INSERT_VALUES);
        PendingIntent pendingIntent = parcelableData.getParcelable(EXTRA_PENDING_INTENT);

        if (authority != null &&
          operations != null &&
          operations.size() > 0) {

          // Each step catches its own errors, so a failed batch still lets the bulk insert and
          // pending intent run and the work ends as success.
          try {
            getApplicationContext().
              getContentResolver().
              applyBatch(
                authority,
                operations);
          } catch (Throwable e) {
            Log.e(
              TAG,
              e.getMessage(),
              e);
          }
        }

        if (uri != null &&
          bulkInsertValues != null &&
          bulkInsertValues.size() > 0) {

          try {
            getApplicationContext().
              getContentResolver().
              bulkInsert(
                uri,
                bulkInsertValues.toArray(new ContentValues[bulkInsertValues.size()]));
          } catch (Throwable e) {
            Log.e(
              TAG,
              e.getMessage(),
              e);
          }
        }

        if (null != pendingIntent) {
          try {
            pendingIntent.send();
          } catch (Throwable e) {
            Log.e(
              TAG,
              e.getMessage(),
              e);
          }
        }

        return completer.set(Result.success());
      });
  }
}
