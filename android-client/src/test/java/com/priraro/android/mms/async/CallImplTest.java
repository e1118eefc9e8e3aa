/*
 * Exercises CallImpl through AsyncService and through a PersistQueueManager whose DirectExecutor
 * runs each call on the calling thread, against the stub back end started in setUp. Listeners
 * registered under the token "tok" append to a shared list, so tests can assert the exact order of
 * progress, success and error callbacks and of state changes. The cases cover tag headers and the
 * completion broadcast, server errors and call timeouts surfacing from get, offline calls kept
 * queued, cache versus constraint ordering, base64 answers, and cancellation while executing.
 */
package com.priraro.android.mms.async;

import static com.priraro.android.mms.async.AsyncTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.priraro.android.mms.async.constraint.AlwaysConstraint;
import com.priraro.android.mms.async.constraint.NeverConstraint;
import com.priraro.android.mms.async.constraint.WifiConstraint;
import com.priraro.android.mms.async.tag.NetworkTag;
import com.priraro.android.mms.async.tag.Tag;
import com.priraro.android.mms.connection.ConnectionService;
import com.priraro.android.mms.exception.CloudRuntimeException;
import com.priraro.stubs.BackendStub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallImplTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled in callback order by the two listeners set up under token "tok" in setUp.
   */
  private final List<String> events = new ArrayList<String>();
  private PersistQueueManager queue;

  @Before
  public void setUp() throws Exception {
    AsyncTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    AsyncTestSupport.startBackend(app);
    // With DirectExecutor, enqueue has run the call by the time it returns, so its state can be
    // asserted right away.
    queue = new PersistQueueManager(app, new AsyncTestSupport.DirectExecutor());
    AsyncManager.getInstance(app).setStateChangedListener("tok", new StateChangedHandler(app) {
      public void onExecuting(Call<?> call, ProgressData data) {
        events.add("executing " + data.getTotal());
      }

      public void onSuccess(Call<?> call) {
        events.add("success");
      }

      public void onError(Call<?> call, Throwable t) {
        events.add("error " + t.getClass().getSimpleName());
      }
    });
    // The state listener logs the state name after each change; in the expected lists it follows
    // the handler's entry for the same step.
    AsyncManager.getInstance(app).setStateListener("tok", call -> events.add(call.getState().name()));
  }

  @After
  public void tearDown() {
    BackendStub.stop();
  }

  @Test
  public void callRunsToSuccessWithItsTagsAndTellsItsListeners() throws Exception {
    ReliableCallOptions opts = new ReliableCallOptions().setToken("tok").setIntent("test.DONE", "x")
        .addTag(Tag.REQUEST_TIME, Call.When.SUBMIT).addTag(Tag.NETWORK, Call.When.EXECUTION)
        .addTag("user", "ann");
    long before = System.currentTimeMillis();
    Call<Double> call = AsyncService.getInstance(app).submit(request("add", "{\"a\":2,\"b\":3.5}", opts));
    // get blocks for at most ten seconds until the call finishes; 2 + 3.5 gives 5.5.
    assertEquals(5.5, call.get(10, TimeUnit.SECONDS), 0);
    // Draining lets the main looper deliver the listener callbacks before the event list is
    // checked.
    AsyncTestSupport.drain(app);

    assertEquals(Call.State.SUCCESS, call.getState());
    // The progress total matches the body length: {"a":2,"b":3.5} is 15 bytes, and "[1]" in the
    // next test gives 3.
    assertEquals(Arrays.asList("executing 15", "EXECUTING", "success", "SUCCESS"), events);
    BackendStub.Received sent = BackendStub.lastRequest();
    // The path is the config's /rest base joined with calc/add.
    assertEquals("/rest/calc/add", sent.path);
    // A plain call tag becomes a prefixed header carrying its value.
    assertEquals("ann", sent.header("X-Magnet-Ctx-user"));
    long time = Long.parseLong(sent.header("X-Magnet-Ctx-Request-Time"));
    // REQUEST_TIME is evaluated at SUBMIT, so the sent timestamp lies between the time taken
    // before submit and now.
    assertTrue(time >= before && time <= System.currentTimeMillis());
    // The network tag is evaluated at EXECUTION and parsed back into a map; its type is WIFI from
    // the network set in setUp.
    assertEquals("WIFI", NetworkTag.parseValue(sent.header("X-Magnet-Ctx-Network-Info")).get("type"));
    Intent done = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "test.DONE".equals(i.getAction())).findFirst().get();
    // The intent named by setIntent is broadcast on completion with the call id and the extra data
    // "x".
    assertEquals(call.getId(), done.getStringExtra(Call.EXTRA_CALL_ID));
    assertEquals("x", done.getSerializableExtra(Call.EXTRA_DATA));
  }

  @Test
  public void failedOrTimedOutCallThrowsOutOfGetAndOfflineOneWaits() throws Exception {
    ReliableCallOptions opts = new ReliableCallOptions().setToken("tok");
    // The stub answers a JSON array body with status 400, so the call ends FAILED.
    Call<?> bad = queue.enqueue(null, request("add", "[1]", opts));
    assertEquals(Call.State.FAILED, bad.getState());
    try {
      bad.get();
      fail();
    } catch (ExecutionException e) {
      // get wraps the CloudRuntimeException, which keeps the HTTP status.
      assertEquals(400, ((CloudRuntimeException) e.getCause()).getStatusCode());
    }

    AsyncService.CallRequest rqt = request("add", "{}", opts.setCallTimeout(1, TimeUnit.SECONDS));
    // Back-dating the request by 1001 ms makes it older than its one-second timeout, so it times
    // out at enqueue without waiting.
    rqt.requestTime -= 1001;
    Call<?> late = queue.enqueue(null, rqt);
    assertEquals(Call.State.TIMEDOUT, late.getState());
    try {
      late.get();
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof TimeoutException);
    }
    // Each failure yields the handler's error entry and then the state name; the timed-out call
    // has no executing entry, as it never reached execution.
    assertEquals(Arrays.asList("executing 3", "EXECUTING", "error CloudRuntimeException", "FAILED",
        "error TimeoutException", "TIMEDOUT"), events);

    // no answer while offline: kept pending
    BackendStub.stop();
    AsyncTestSupport.setNetwork(app, null, 0, false);
    // With the stub stopped and no active network the call is neither failed nor run; it stays
    // QUEUED.
    assertEquals(Call.State.QUEUED, queue.enqueue(null, request("add", "{}", null)).getState());
  }

  @Test
  public void cacheIsCheckedBeforeOrAfterTheConstraint() throws Exception {
    String body = "{\"a\":1}";
    // This call has no cache options and reaches the stub; its request is kept to prove later
    // calls send nothing.
    assertEquals(1.0, queue.enqueue("q1", request("add", body, null)).get());
    BackendStub.Received first = BackendStub.lastRequest();

    // a valid cached result before a constraint that never allows
    Call<?> cached = queue.enqueue("q2", request("add", body, new ReliableCallOptions()
        .setCacheAge(1, TimeUnit.MINUTES, false).setConstraint(new NeverConstraint())));
    // NeverConstraint would block the call, yet the result arrives: by default the cache is
    // checked first, and the answer from q1 is under a minute old.
    assertEquals(1.0, cached.get());

    // the constraint first: not allowed (Wi-Fi on mobile), left QUEUED
    AsyncTestSupport.setNetwork(app, ConnectivityManager.TYPE_MOBILE,
        TelephonyManager.NETWORK_TYPE_LTE, true);
    Call<?> queued = queue.enqueue("q3", request("add", body, new ReliableCallOptions()
        .setCacheAge(1, TimeUnit.MINUTES, false).checkCacheFirst(false)
        .setConstraint(new WifiConstraint())));
    // checkCacheFirst(false) puts the constraint first; WifiConstraint refuses a mobile LTE
    // network, so the cache is never consulted and the call waits.
    assertEquals(Call.State.QUEUED, queued.getState());

    // allowed by the constraint, then the cache
    Call<?> after = queue.enqueue("q4", request("add", body, new ReliableCallOptions()
        .setCacheAge(1, TimeUnit.MINUTES, false).checkCacheFirst(false)
        .setConstraint(new AlwaysConstraint())));
    assertEquals(1.0, after.get());
    // The stub's last request is still the first one, so neither q2 nor q4 went to the server.
    assertSame(first, BackendStub.lastRequest());
  }

  @Test
  public void base64AnswerIsDecoded() throws Exception {
    // echo answers in the request's Content-Transfer-Encoding
    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Transfer-Encoding", "base64");
    AsyncService.CallRequest rqt = new AsyncService.CallRequest("test", ConnectionService.Request.Method.POST,
        "calc/echo", headers, "application/json", "eyJyZXN1bHQiOjUuNX0=".getBytes(StandardCharsets.US_ASCII),
        Double.class, null, null); // {"result":5.5}
    // The echoed answer is base64-encoded too; get yields 5.5 only because the call decodes it
    // before parsing.
    assertEquals(5.5, queue.enqueue(null, rqt).get());
  }

  @Test
  public void callCancelledWhileExecutingStaysCancelled() throws Exception {
    Call<?> call = AsyncService.getInstance(app).submit(request("sleep", "{\"millis\":500}", null));
    // Polls up to 400 times at 5 ms, about two seconds, for EXECUTING; the 500 ms sleep keeps the
    // call busy so the cancel lands mid-execution.
    for (int i = 0; i < 400 && call.getState() != Call.State.EXECUTING; i++) {
      Thread.sleep(5);
    }
    assertTrue(call.cancel(true));
    AsyncTestSupport.drain(app);
    // After the executor drains, the execution that ended later has not overwritten the cancelled
    // state.
    assertTrue(call.isCancelled());
  }
}
