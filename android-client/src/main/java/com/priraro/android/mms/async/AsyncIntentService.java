/*
 * Runs AsyncService.getInstance(this).run() on IntentService's worker thread when an intent with
 * ACTION_RUN_ASYNC arrives. Intents with any other action are only logged.
 */
package com.priraro.android.mms.async;

import android.app.IntentService;
import android.content.Intent;

import com.priraro.android.mms.utils.logger.Log;

public class AsyncIntentService extends IntentService {
  
  private static final String TAG = "AsyncIntentService";
  public static final String ACTION_RUN_ASYNC = "com.priraro.android.action.RUN_ASYNC";

  public AsyncIntentService() {
    super("AsyncIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.d(TAG, "onHandleIntent() intent=" + intent);
    String action = intent.getAction();
    if (ACTION_RUN_ASYNC.equals(action)) {
      AsyncService.getInstance(this).run();
    }
  }
}
