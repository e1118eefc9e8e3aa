/*
 * Checks that AsyncIntentService reruns pending calls only for its run action. A call is submitted
 * behind a TestConstraint that refuses it, then the service is handed an unrelated action and
 * after that ACTION_RUN_ASYNC. The constraint's check counter shows which intents made the queue
 * look at the call again.
 */
package com.priraro.android.mms.async;

import static com.priraro.android.mms.async.AsyncTestSupport.drain;
import static com.priraro.android.mms.async.AsyncTestSupport.request;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.priraro.android.mms.async.AsyncTestSupport.TestConstraint;
import com.priraro.stubs.BackendStub;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncIntentServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    BackendStub.stop();
  }

  @Test
  public void runAsyncIntentRunsThePendingCalls() throws Exception {
    AsyncTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    AsyncTestSupport.startBackend(app);
    // TestConstraint keeps its switches in static fields that outlive a test, so they are reset
    // before use.
    TestConstraint.sAllowed = false;
    TestConstraint.sChecks = 0;
    Call<Double> call = AsyncService.getInstance(app).submit(
        request("add", "{\"a\":6}", new ReliableCallOptions().setConstraint(new TestConstraint())));
    drain(app);
    // Exactly one check: the submit asked the constraint once, was refused, and left the call
    // waiting.
    assertEquals(1, TestConstraint.sChecks);

    AsyncIntentService service = Robolectric.buildIntentService(AsyncIntentService.class).create().get();
    service.onHandleIntent(new Intent("com.priraro.android.action.OTHER"));
    drain(app);
    // The unrelated action triggers no new check, so the count is still 1 and the call is
    // untouched.
    assertEquals(1, TestConstraint.sChecks);

    TestConstraint.sAllowed = true;
    service.onHandleIntent(new Intent(AsyncIntentService.ACTION_RUN_ASYNC));
    drain(app);
    // With the constraint now allowing, the run action executes the waiting call and get returns
    // the stub's answer within ten seconds.
    assertEquals(6.0, call.get(10, TimeUnit.SECONDS), 0);
  }
}
