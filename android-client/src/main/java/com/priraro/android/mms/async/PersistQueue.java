/*
 * Runs every persisted request of one named queue in the order the persister returns them, on
 * whatever thread executes it. Each request is turned into a CallImpl by the queue manager and
 * run. Once a run leaves a call QUEUED, later calls still in INIT are only marked QUEUED and
 * skipped, so they cannot overtake the blocked call. Finally, the async manager is asked to check
 * for a state with no pending requests.
 */
package com.priraro.android.mms.async;

import com.priraro.android.mms.utils.logger.Log;

import java.util.List;

/**
 * This class provides the serial execution of the persisted calls.
 */
public class PersistQueue implements Runnable {

  private static final String TAG = "PersistQueue";

  private String mQueueName;
  private PersistQueueManager mQueueMgr;

  PersistQueue(String queueName, PersistQueueManager queueMgr) {
    mQueueName = queueName;
    mQueueMgr = queueMgr;
  }

  public String toString() {
    return "[persist queue=" + mQueueName + "]";
  }

  /**
   * Get queue name.
   * @return the name.
   */
  public String getQueueName() {
    return mQueueName;
  }
  @Override
  public void run() {
    boolean blockingCallsArePresent = false;
    Log.d(TAG, "run() on queue=" + mQueueName);

    AsyncPersister persister = AsyncPersister.getInstance(mQueueMgr.getContext());
    List<AsyncService.CallRequest> pendingRequests = persister.getPendingRequestsByQueue(mQueueName);
    for (AsyncService.CallRequest request : pendingRequests) {
      CallImpl<?> call = mQueueMgr.getCallByRequest(request);
      // Once the queue is blocked, only INIT calls are skipped; calls in any other state fall
      // through and run below.
      if (blockingCallsArePresent) {
        // the queue is blocked: mark calls not yet started as queued and skip them
        Log.d(TAG, "Detect blocked call id=" + call.getId()
            + " (" + call.getState() + ") on queue=" + mQueueName);
        if (call.getState() == Call.State.INIT) {
          call.setStateAndNotify(Call.State.QUEUED, null, request.options);
          continue;
        }
      }

      Log.d(TAG, "Process reliable call id=" + call.getId()
          + " on queue=" + mQueueName
          + "; request time=" + request.requestTime
          + ", options=" + request.options);

      // go ahead and run the request
      call.run();
      // A call left QUEUED by run() blocks the rest of this pass; the flag is never cleared within
      // one run().
      if (call.getState() == Call.State.QUEUED) {
        Log.d(TAG, "This call id=" + call.getId() + " will block queue=" + mQueueName);
        blockingCallsArePresent = true;
      }
    }

    // Reached after every pass, even when the pending list was empty.
    AsyncManager.getInstance(mQueueMgr.getContext()).checkAndHandleNoPendingRqts();
    Log.d(TAG, "PersistQueue.run() returned");
  }
}
