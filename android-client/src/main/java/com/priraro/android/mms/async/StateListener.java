package com.priraro.android.mms.async;

/**
 * Listener of a call's state changes.
 */
public interface StateListener {
  /**
   * Called when the state of a call changes.
   *
   * @param call the call whose state changed.
   */
  void onStateChanged(Call<?> call);

}
