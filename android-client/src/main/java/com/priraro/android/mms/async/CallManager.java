package com.priraro.android.mms.async;

import android.content.Context;

import com.priraro.android.mms.utils.logger.Log;

import java.util.List;

/**
 * Runs the pending reliable calls, e.g. when the device is back online.
 */
public class CallManager {

  private static final String TAG = "CallManager";

  private static CallManager sInstance;

  private final Context mContext;

  private CallManager(Context appContext) {
    mContext = appContext;
  }

  /**
   * Get the instance of the app.
   * @param context a context of the app.
   * @return the instance.
   */
  public static synchronized CallManager getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (sInstance == null || sInstance.mContext != appContext) {
      sInstance = new CallManager(appContext);
    }
    return sInstance;
  }

  /**
   * Run, on the executor of {@link AsyncManager}, every queue that has pending calls. If none
   * has, {@link AsyncManager#checkAndHandleNoPendingRqts()} tells so.
   */
  public void run() {
    AsyncManager asyncMgr = AsyncManager.getInstance(mContext);
    AsyncPersister persister = AsyncPersister.getInstance(mContext);
    List<String> queueNames = persister.getQueueNamesWithPendingRequests();
    Log.d(TAG, "run() queues=" + queueNames);
    if (queueNames.isEmpty()) {
      asyncMgr.checkAndHandleNoPendingRqts();
    }
    for (String queueName : queueNames) {
      asyncMgr.getExecutor().execute(persister.getQueue(queueName, asyncMgr.getQueueManager()));
    }
  }
}
