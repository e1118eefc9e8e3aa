/*
 * A base StateChangedListener whose onExecuting, onSuccess and onError do nothing, so subclasses
 * override only the callbacks they need; it keeps the constructor's context for getContext().
 */
package com.priraro.android.mms.async;

import android.content.Context;

public abstract class StateChangedHandler implements StateChangedListener {

  private Context mContext;

  public StateChangedHandler(Context context) {
    mContext = context;
  }

  /**
   * Get context.
   * @return the context given to the constructor.
   */
  public final Context getContext() {
    return mContext;
  }

  @Override
  public void onExecuting(Call<?> call, ProgressData data) {
  }

  @Override
  public void onSuccess(Call<?> call) throws Throwable {
  }

  @Override
  public void onError(Call<?> call, Throwable t) {
  }
}
