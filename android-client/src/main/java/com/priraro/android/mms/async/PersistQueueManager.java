package com.priraro.android.mms.async;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

/**
 * Persist queue manager is responsible for creating queue service that
 * processes the calling of services.
 *
 */
public class PersistQueueManager {

  /**
   * The context.
   */
  private Context mContext;

  private ExecutorService mExecutor;

  // Cache of CallImpl objects keyed by correlation id, to associate
  // each CallImpl with its CallRequest counterpart.
  private HashMap<String, CallImpl<?>> mCalls = new HashMap<String, CallImpl<?>>();

  public PersistQueueManager(Context context, ExecutorService executorService) {
    // Only the application context is kept, so a shorter-lived context passed in is not held.
    mContext = context.getApplicationContext();
    mExecutor = executorService;
  }

  /**
   * Create a call impl by a given call request
   */
  synchronized CallImpl<?> getCallByRequest(AsyncService.CallRequest request) {
    // A null correlation id never matches a cached call. A new CallImpl is then created and stored
    // under the null key, replacing any earlier one there.
    String correlationId = request.correlationId;
    CallImpl<?> call = (correlationId == null)? null : mCalls.get(correlationId);
    if (call == null) {
      call = new CallImpl<Object>(mContext, request);
      mCalls.put(request.correlationId, call);
    } else {
      // An existing call is reused, but its request is replaced with the one just loaded so it
      // reflects the latest persisted state.
      call.mRequest = request;
    }
    return call;
  }

  /**
   * Remove the call by its id.
   *
   * @param id call id
   * @return CallImpl object if found; null if not found.
   */
  synchronized CallImpl<?> removeCallById(String id) {
    return mCalls.remove(id);
  }

  /**
   * Get the request data by the id that was converted to a call.
   *
   * @param id correlation id.
   * @return the found call; null if not found in the queue.
   */
  public CallImpl<?> getRequestById(String id) {
    // first retrieve the call request from the persisted storage
    AsyncPersister persister = AsyncPersister.getInstance(mContext);
    AsyncService.CallRequest rqt = persister.getRequestById(id);
    if (rqt == null) {
      return null;
    }
    CallImpl<?> call = getCallByRequest(rqt);

    // populate the CachedData object if the request completed
    // and have a result
    if (rqt.state == Call.State.SUCCESS ||
        rqt.state == Call.State.EXECUTING) {
      // The cache is looked up by the hash of call.mRequest, which getCallByRequest has just set
      // to rqt.
      call.mResult = persister.getCacheByRequestHash(call.mRequest.computeHash());
    }

    return call;
  }

  /**
   * Get request by token from persisted storage.
   * @param token the token.
   * @return the found call; null if not found in the queue.
   */
  public CallImpl<?> getPendingRequestByToken(String token) {
    AsyncPersister persister = AsyncPersister.getInstance(mContext);
    AsyncService.CallRequest rqt = persister.getPendingRequestByToken(token);
    if (rqt == null) {
      return null;
    }

    return getCallByRequest(rqt);
  }

  /**
   * Get the pending request data by the id.
   *
   * @param id correlation id.
   * @return the found call; null if not found in the queue.
   */
  public CallImpl<?> getPendingRequestById(String id) {
    AsyncPersister persister = AsyncPersister.getInstance(mContext);
    AsyncService.CallRequest rqt = persister.getPendingRequestById(id);
    if (rqt == null) {
      return null;
    }
    return getCallByRequest(rqt);
  }

  /**
   * Enqueue the call in the named queue and schedule that queue to run.
   * @param queueName the queue name; the default queue if null.
   * @param rqt the CallRequest.
   * @return the call.
   */
  public CallImpl<?> enqueue (String queueName, AsyncService.CallRequest rqt) {
    // if the caller didn't specify a queue name, set the default one
    if (queueName == null) {
      ((ReliableCallOptions) rqt.options).mQueueName = ReliableCallOptions.DEFAULT_QUEUE;
      // The default is also written into the options, so requeue() later reads the same queue
      // name. Options must be ReliableCallOptions, or the cast throws.
      queueName = ReliableCallOptions.DEFAULT_QUEUE;
    }

    CallImpl<?> call = getCallByRequest(rqt);
    AsyncPersister persister = AsyncPersister.getInstance(mContext);
    // The id returned by the persister is kept on the request.
    rqt.reqId = persister.addRequest(queueName, rqt);

    PersistQueue serviceQueue = persister.getQueue(queueName, this);
    // The queue is scheduled only after the request is persisted, so its run() finds this request
    // among the pending ones.
    mExecutor.execute(serviceQueue);

    return call;
  }

  /**
   * Cancel a pending request that has been persisted
   * @param id call id
   * @param mayInterruptIfRunning true if can interrupt the running call; false otherwise.
   * @return true if the call was in the persisted storage
   */
  public boolean removePendingRequest(String id, boolean mayInterruptIfRunning) {
    // Read before removal so the state and constraint are still available once the stored request
    // is gone. It may be null even when removal succeeds.
    AsyncService.CallRequest request = AsyncPersister.getInstance(mContext).getRequestById(id);
    boolean removeResult = AsyncPersister.getInstance(mContext).removePendingRequestById(id, mayInterruptIfRunning);
    if (removeResult) {
      removeCallById(id);
      // if the call has a constraint then stop listening for events/receiver right away
      if (request != null &&
          request.state == Call.State.QUEUED &&
          request.options != null && request.options.mConstraint != null) {
        request.options.mConstraint.stopInBackground(mContext);
      }
    }
    return removeResult;
  }

  /**
   * Remove a finished request that may have been persisted
   *
   * @param id call id
   * @return true if the call was in the persisted storage
   */
  public boolean removeDoneRequest(String id) {
    boolean removeResult = AsyncPersister.getInstance(mContext).removeDoneRequestById(id);
    if (removeResult) {
      removeCallById(id);
    }
    return removeResult;
  }

  /**
   * Remove a finished request, whether it stays in pending or done queue
   *
   * @param id call id
   * @return true if the call was in the persisted storage
   */
  public boolean removeRequest(String id) {
    boolean removeResult = AsyncPersister.getInstance(mContext).removeRequestById(id);
    if (removeResult) {
      removeCallById(id);
    }
    return removeResult;
  }

  /**
   * Requeue a failed call so it will be re-run when its queue is up again
   *
   * @param call the call
   * @return true if it can be successfully re-queued; false otherwise
   */
  public boolean requeue(CallImpl<?> call) {
    // Options must be ReliableCallOptions; another type throws ClassCastException.
    ReliableCallOptions opt = (ReliableCallOptions) call.mRequest.options;

    AsyncPersister persister = AsyncPersister.getInstance(mContext);
    ContentValues values = new ContentValues();
    // Reset to INIT with a fresh request time so the next queue pass treats it as not yet started.
    // Always returns true; no failure is reported.
    values.put("state", Call.State.INIT.toString());
    values.put("requestTime", System.currentTimeMillis());
    persister.updateRequestById(call.mRequest.correlationId, values);

    PersistQueue serviceQueue = persister.getQueue(opt.mQueueName, this);
    mExecutor.execute(serviceQueue);

    return true;
  }

  /**
   * Remove all done calls
   *
   * @return number of calls disposed in the persist storage
   */
  public synchronized int disposeAllDoneCalls() {
    // remove all the done calls from calls as well
    Iterator<CallImpl<?>> iter = mCalls.values().iterator();
    // The in-memory calls are trimmed first; the returned count covers only the persisted rows.
    while (iter.hasNext()) {
      CallImpl<?> c = iter.next();
      if (c.isDone()) {
        iter.remove();
      }
    }
    AsyncPersister persister = AsyncPersister.getInstance(mContext);
    return persister.disposeAllDoneCalls();
  }

  /**
   * Cancel all pending calls
   *
   * @return number of calls cancelled in the persist storage
   */
  public synchronized int cancelAllPendingCalls() {
    // remove all the pending calls from calls as well
    Iterator<CallImpl<?>> iter = mCalls.values().iterator();
    while (iter.hasNext()) {
      CallImpl<?> c = iter.next();
      if (c.isPending()) {
        iter.remove();
      }
    }
    return AsyncPersister.getInstance(mContext).cancelAllPendingCalls();
  }

  /**
   * Cancel all calls of a named queue
   *
   * @param queueName name of queue
   * @return number of calls cancelled in the persist storage
   */
  public synchronized int cancelAllPendingCalls(String queueName) {
    // remove all the pending calls from calls as well
    Iterator<CallImpl<?>> iter = mCalls.values().iterator();
    while (iter.hasNext()) {
      CallImpl<?> c = iter.next();
      // A null queueName throws NullPointerException once any pending call is found.
      if (c.isPending() && queueName.equals(((ReliableCallOptions) c.mRequest.options).mQueueName)) {
        iter.remove();
      }
    }
    return AsyncPersister.getInstance(mContext).cancelAllPendingCalls(queueName);
  }

  /**
   * Check if the request queue is empty.
   * @return true if empty; false otherwise.
   */
  public boolean isEmpty() {
    AsyncPersister persister = AsyncPersister.getInstance(mContext);
    // Based on the persisted pending count, not on the in-memory calls.
    return (persister.getNumberPendingRequests() == 0);
  }

  /**
   * Get the context.
   * @return application context.
   */
  Context getContext() {
    return mContext;
  }
}
