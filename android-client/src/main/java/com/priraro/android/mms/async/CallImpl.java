package com.priraro.android.mms.async;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.priraro.android.mms.async.constraint.Constraint;
import com.priraro.android.mms.async.constraint.NetworkStateReceiver;
import com.priraro.android.mms.connection.ConnectionConfigManager;
import com.priraro.android.mms.connection.ConnectionService;
import com.priraro.android.mms.exception.AuthenticationException;
import com.priraro.android.mms.exception.MobileException;
import com.priraro.android.mms.request.ByteArrayHelper;
import com.priraro.android.mms.request.CloudErrorParser;
import com.priraro.android.mms.request.MagnetResponseParser;
import com.priraro.android.mms.utils.logger.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A reliable call: runs its {@link AsyncService.CallRequest} when its queue runs it
 * ({@link #run()}), keeps the state of the request in the persistent store, and tells the
 * listeners of each state change.
 *
 * @param <T> type of the result
 */
class CallImpl<T> implements Call<T>, Runnable {

  private static final String TAG = "CallImpl";

  private final Context mContext;

  /**
   * The request, as last loaded from the persistent store.
   */
  AsyncService.CallRequest mRequest;

  /**
   * The result of a successful call (from the server or the cache).
   */
  AsyncPersister.CachedData mResult;

  /**
   * The error of a failed call.
   */
  private Throwable mError;

  CallImpl(Context context, AsyncService.CallRequest request) {
    mContext = context.getApplicationContext();
    mRequest = request;
  }

  @Override
  public String getId() {
    return mRequest.correlationId;
  }

  @Override
  public State getState() {
    return mRequest.state;
  }

  /**
   * @return true if the call is INIT, QUEUED or EXECUTING.
   */
  boolean isPending() {
    State state = getState();
    return state == State.INIT || state == State.QUEUED || state == State.EXECUTING;
  }

  @Override
  public boolean isDone() {
    return !isPending();
  }

  @Override
  public boolean isCancelled() {
    return getState() == State.CANCELLED;
  }

  /**
   * Remove the call from its queue if it is still pending (if EXECUTING, only with
   * mayInterruptIfRunning; the request already sent is not stopped).
   */
  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    PersistQueueManager queueMgr = AsyncManager.getInstance(mContext).getQueueManager();
    if (!queueMgr.removePendingRequest(getId(), mayInterruptIfRunning)) {
      return false;
    }
    setStateAndNotify(State.CANCELLED, new CancellationException("call cancelled"),
        mRequest.options);
    return true;
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    synchronized (this) {
      while (!isDone()) {
        wait();
      }
    }
    return getResult();
  }

  @Override
  public T get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    synchronized (this) {
      while (!isDone()) {
        long left = deadline - System.nanoTime();
        if (left <= 0) {
          throw new TimeoutException("call " + getId() + " is " + getState());
        }
        TimeUnit.NANOSECONDS.timedWait(this, left);
      }
    }
    return getResult();
  }

  @SuppressWarnings("unchecked")
  private T getResult() throws ExecutionException {
    switch (getState()) {
      case SUCCESS:
        if (mResult == null) {
          throw new ExecutionException(new IllegalStateException("no result of call " + getId()));
        }
        try {
          return new MagnetResponseParser<T>(mRequest.resultType, mRequest.resultComponentTypes,
              mResult.contentType, mResult.transferEncoding).parseResponse(mResult.data);
        } catch (MobileException e) {
          throw new ExecutionException(e);
        }
      case CANCELLED:
        throw new CancellationException("call " + getId() + " cancelled");
      case TIMEDOUT:
        throw new ExecutionException(new TimeoutException("call " + getId() + " timed out"));
      default:
        if (mError instanceof ExecutionException) {
          throw (ExecutionException) mError;
        }
        throw new ExecutionException("call " + getId() + " failed", mError);
    }
  }

  /**
   * Run the call: end it timed out if past its timeout; else use a valid cached result (before
   * or after the constraint, as the options say); else, if its constraint doesn't allow it, leave
   * it QUEUED and start the constraint in background; else send the request with the tags, store
   * the result and end it SUCCESS or FAILED.
   */
  @Override
  public void run() {
    if (isDone()) {
      return;
    }
    Options options = mRequest.options;
    long now = System.currentTimeMillis();
    if (options.mExpiry > 0 && now - mRequest.requestTime > options.mExpiry) {
      Log.d(TAG, "run() call id=" + getId() + " timed out");
      setStateAndNotify(State.TIMEDOUT, new TimeoutException("call timed out"), options);
      return;
    }
    String hash = mRequest.computeHash();
    if (options.mCacheOverConstraint && useCache(hash, now)) {
      return;
    }
    Constraint constraint = options.mConstraint;
    if (constraint != null && !constraint.isAllowed(mContext)) {
      Log.d(TAG, "run() call id=" + getId() + " not allowed by " + constraint);
      if (getState() != State.QUEUED) {
        setStateAndNotify(State.QUEUED, null, options);
      }
      constraint.startInBackground(mContext);
      return;
    }
    if (!options.mCacheOverConstraint && useCache(hash, now)) {
      return;
    }
    execute(options, hash);
  }

  private boolean useCache(String hash, long now) {
    AsyncPersister.CachedData cached = AsyncPersister.getInstance(mContext)
        .getCacheByRequestHash(hash);
    if (cached == null || !mRequest.options.isCacheValid(mContext, cached.time, now)) {
      return false;
    }
    Log.d(TAG, "call id=" + getId() + " uses the cached result");
    mResult = cached;
    setStateAndNotify(State.SUCCESS, null, mRequest.options);
    return true;
  }

  private void execute(Options options, String hash) {
    setStateAndNotify(State.EXECUTING, null, options);
    ConnectionService.Response response = null;
    try {
      ConnectionService service = ConnectionConfigManager.getInstance(mContext)
          .getConnectionConfig(mRequest.connectionName).getConnectionService();
      ConnectionService.Request request = service.createRequest();
      request.setMethod(mRequest.method);
      request.setPath(mRequest.path);
      HashMap<String, String> headers = new HashMap<String, String>(mRequest.headers);
      if (mRequest.tags != null) {
        headers.putAll(mRequest.tags);
      }
      headers.putAll(options.evalTags(mContext, When.EXECUTION));
      request.setHeaders(headers);
      if (mRequest.contentType != null) {
        request.setContentType(mRequest.contentType);
      }
      if (mRequest.body != null) {
        request.setPayload(mRequest.body, 0, mRequest.body.length);
      }
      response = request.execute();
      byte[] payload = ByteArrayHelper.toByteArray(response.getPayload());
      ConnectionService.Response.Status status = response.getStatus();
      if (status == ConnectionService.Response.Status.SUCCESS) {
        AsyncPersister.CachedData result = new AsyncPersister.CachedData(
            response.getContentType(), response.getContentTransferEncoding(), payload,
            System.currentTimeMillis());
        AsyncPersister.getInstance(mContext).putCache(hash, result);
        mResult = result;
        setStateAndNotify(State.SUCCESS, null, options);
      } else if (status == ConnectionService.Response.Status.AUTH_REQUIRED) {
        setStateAndNotify(State.FAILED, new AuthenticationException(), options);
      } else {
        setStateAndNotify(State.FAILED, new CloudErrorParser().parseServerError(
            new String(payload, StandardCharsets.UTF_8)), options);
      }
    } catch (IOException e) {
      if (!options.isFailFast() && AppUtil.isOffline(mContext)) {
        // Offline: the call stays pending and runs again once the device is back online.
        Log.d(TAG, "call id=" + getId() + " offline; queued until online");
        setStateAndNotify(State.QUEUED, null, options);
        NetworkStateReceiver.enableReceiver(mContext, true);
      } else {
        setStateAndNotify(State.FAILED, e, options);
      }
    } catch (RuntimeException e) {
      setStateAndNotify(State.FAILED, e, options);
    } finally {
      if (response != null) {
        response.release();
      }
    }
  }

  /**
   * Set the state of the call, in memory and in the persistent store, and tell it to the
   * waiters of {@link #get()}, to the listeners tied to the call's token and, once done, by the
   * intent of the options ({@link ReliableCallOptions#setIntent}).
   * @param state the new state.
   * @param error the error of an end other than SUCCESS; else null.
   * @param options the call's options.
   */
  void setStateAndNotify(State state, Throwable error, Options options) {
    Log.d(TAG, "call id=" + getId() + " state " + getState() + " -> " + state);
    synchronized (this) {
      if (mRequest.state == State.CANCELLED) {
        return; // cancelled while executing: the end of the execution is not told
      }
      mRequest.state = state;
      mError = error;
      ContentValues values = new ContentValues();
      values.put("state", state.toString());
      AsyncPersister.getInstance(mContext).updateRequestById(getId(), values);
      notifyAll();
    }

    AsyncManager asyncMgr = AsyncManager.getInstance(mContext);
    StateChangedListener changedListener = asyncMgr.getStateChangedListener(options.mToken);
    if (changedListener != null) {
      try {
        if (state == State.EXECUTING) {
          changedListener.onExecuting(this, new ProgressData(0,
              (mRequest.body == null) ? 0 : mRequest.body.length));
        } else if (state == State.SUCCESS) {
          changedListener.onSuccess(this);
        } else if (isDone()) {
          changedListener.onError(this, error);
        }
      } catch (Throwable t) {
        Log.e(TAG, "StateChangedListener of call id=" + getId() + " failed", t);
      }
    }
    StateListener stateListener = asyncMgr.getStateListener(options.mToken);
    if (stateListener != null) {
      stateListener.onStateChanged(this);
    }

    if (isDone() && options instanceof ReliableCallOptions
        && ((ReliableCallOptions) options).mAction != null) {
      ReliableCallOptions opts = (ReliableCallOptions) options;
      Intent intent = new Intent(opts.mAction);
      intent.setPackage(mContext.getPackageName());
      intent.putExtra(EXTRA_CALL_ID, getId());
      if (opts.mExtras != null) {
        intent.putExtra(EXTRA_DATA, opts.mExtras);
      }
      mContext.sendBroadcast(intent);
    }
  }

  public String toString() {
    return "[call " + mRequest + "]";
  }
}
