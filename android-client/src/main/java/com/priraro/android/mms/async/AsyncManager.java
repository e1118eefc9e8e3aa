package com.priraro.android.mms.async;

import android.content.Context;
import android.content.Intent;

import com.priraro.android.mms.utils.logger.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the app's {@link PersistQueueManager} and the executor that runs its queues (one thread,
 * so runs of the queues never overlap), and the listeners tied to calls by token.
 */
public class AsyncManager {

  private static final String TAG = "AsyncManager";

  /**
   * Broadcast (to this app) once no reliable call is pending.
   */
  public static final String ACTION_NO_ASYNC_PENDING_REQUESTS =
      "com.priraro.android.action.NO_ASYNC_PENDING_REQUESTS";

  private static AsyncManager sInstance;

  private final Context mContext;
  private final ExecutorService mExecutor;
  private final PersistQueueManager mQueueMgr;
  private final HashMap<String, StateChangedListener> mChangedListeners =
      new HashMap<String, StateChangedListener>();
  private final HashMap<String, StateListener> mStateListeners =
      new HashMap<String, StateListener>();

  private AsyncManager(Context appContext) {
    mContext = appContext;
    mExecutor = Executors.newSingleThreadExecutor();
    mQueueMgr = new PersistQueueManager(appContext, mExecutor);
  }

  /**
   * Get the instance of the app.
   * @param context a context of the app.
   * @return the instance.
   */
  public static synchronized AsyncManager getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (sInstance == null || sInstance.mContext != appContext) {
      sInstance = new AsyncManager(appContext);
    }
    return sInstance;
  }

  /**
   * Get the queue manager.
   * @return the queue manager of the app.
   */
  public PersistQueueManager getQueueManager() {
    return mQueueMgr;
  }

  /**
   * Get the executor that runs the queues.
   * @return the executor.
   */
  ExecutorService getExecutor() {
    return mExecutor;
  }

  /**
   * Tie a listener to the calls whose options have this token ({@link
   * ReliableCallOptions#setToken}), e.g. again after an app restart.
   * @param token the token.
   * @param listener the listener; null unties it.
   */
  public synchronized void setStateChangedListener(String token, StateChangedListener listener) {
    mChangedListeners.put(token, listener);
  }

  /**
   * Tie a state listener to the calls whose options have this token.
   * @param token the token.
   * @param listener the listener; null unties it.
   */
  public synchronized void setStateListener(String token, StateListener listener) {
    mStateListeners.put(token, listener);
  }

  synchronized StateChangedListener getStateChangedListener(String token) {
    return (token == null) ? null : mChangedListeners.get(token);
  }

  synchronized StateListener getStateListener(String token) {
    return (token == null) ? null : mStateListeners.get(token);
  }

  /**
   * Broadcast {@link #ACTION_NO_ASYNC_PENDING_REQUESTS} to this app if no call is pending.
   */
  public void checkAndHandleNoPendingRqts() {
    if (mQueueMgr.isEmpty()) {
      Log.d(TAG, "checkAndHandleNoPendingRqts() no pending requests");
      Intent intent = new Intent(ACTION_NO_ASYNC_PENDING_REQUESTS);
      intent.setPackage(mContext.getPackageName());
      mContext.sendBroadcast(intent);
    }
  }
}
