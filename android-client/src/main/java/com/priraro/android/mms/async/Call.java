package com.priraro.android.mms.async;

import java.util.concurrent.Future;

/**
 * A reliable asynchronous call: a request kept in a persistent queue until it ends. Its result,
 * once done, comes out of {@link #get()}; a failure comes out of it as an
 * {@link java.util.concurrent.ExecutionException} (an
 * {@link com.priraro.android.mms.exception.AuthenticationException} when the server answered
 * 401, else one whose cause is the server's
 * {@link com.priraro.android.mms.exception.CloudRuntimeException} or the local error).
 *
 * @param <T> type of the result
 */
public interface Call<T> extends Future<T> {

  /**
   * Intent extra of the done intent (see {@link ReliableCallOptions#setIntent}): the call id.
   */
  String EXTRA_CALL_ID = "com.priraro.android.extra.CALL_ID";

  /**
   * Intent extra of the done intent: the extras given to {@link ReliableCallOptions#setIntent}.
   */
  String EXTRA_DATA = "com.priraro.android.extra.DATA";

  /**
   * States of a call. INIT, QUEUED and EXECUTING are pending; the others are ends.
   */
  enum State {
    /** Submitted, not run yet. */
    INIT,
    /** Waiting for its constraint, or for the calls before it in its queue. */
    QUEUED,
    /** Sent to the server. */
    EXECUTING,
    /** Ended with a result. */
    SUCCESS,
    /** Ended with an error. */
    FAILED,
    /** Cancelled before it ended. */
    CANCELLED,
    /** Not run before its call timeout. */
    TIMEDOUT
  }

  /**
   * The phase in which a tag is evaluated.
   */
  enum When {
    /** When the call is submitted; the value is kept with the call. */
    SUBMIT,
    /** Each time the call is sent to the server. */
    EXECUTION
  }

  /**
   * Get the id of the call (its correlation id, unique among all calls).
   * @return the id.
   */
  String getId();

  /**
   * Get the state of the call.
   * @return the state.
   */
  State getState();
}
