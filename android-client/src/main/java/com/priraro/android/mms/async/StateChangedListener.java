package com.priraro.android.mms.async;

/**
 * Callbacks of a call's state changes. A listener is tied to the calls whose options have a token
 * (see {@link ReliableCallOptions#setToken}) by
 * {@link AsyncManager#setStateChangedListener(String, StateChangedListener)}. They are called on
 * the thread that runs the call.
 */
public interface StateChangedListener {

  /**
   * The call is being sent to the server.
   * @param call the call.
   * @param data its progress.
   */
  void onExecuting(Call<?> call, ProgressData data);

  /**
   * The call ended with a result, which {@link Call#get()} gives.
   * @param call the call.
   * @throws Throwable any error of the listener; it is logged.
   */
  void onSuccess(Call<?> call) throws Throwable;

  /**
   * The call failed, was cancelled or timed out.
   * @param call the call.
   * @param t the error.
   */
  void onError(Call<?> call, Throwable t);
}
