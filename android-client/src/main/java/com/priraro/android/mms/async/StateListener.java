package com.priraro.android.mms.async;

/**
 * The single callback receives the call itself, despite the parameter name.
 */
public interface StateListener {
  /**
   * Called when the state of a call changes.
   *
   * @param state the call whose state changed.
   */
  void onStateChanged(Call<?> state);

}
