/*
 * Tests PersistQueueManager's storage and queue handling against the stub back end. Calls are
 * persisted, so a second manager built on the same app finds them by id or token; pending calls
 * held back by TestConstraint can be removed, cancelled per queue or in total, and done calls
 * disposed of. Other cases requeue a call that failed authentication and, with an executor that
 * only collects its tasks, show the calls of one queue running in order and stopping behind a call
 * that must wait.
 */
package com.priraro.android.mms.async;

import static com.priraro.android.mms.async.AsyncTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.priraro.android.mms.async.AsyncTestSupport.TestConstraint;
import com.priraro.android.mms.connection.ConnectionService;
import com.priraro.android.mms.exception.AuthenticationException;
import com.priraro.stubs.BackendStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistQueueManagerTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private ConnectionService service;
  private PersistQueueManager queue;

  @Before
  public void setUp() throws Exception {
    AsyncTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    service = AsyncTestSupport.startBackend(app);
    queue = new PersistQueueManager(app, new AsyncTestSupport.DirectExecutor());
    // Refusing by default keeps every TestConstraint call QUEUED until a test allows it; the stop
    // counter is reset for the removal check.
    TestConstraint.sAllowed = false;
    TestConstraint.sStops = 0;
  }

  @After
  public void tearDown() {
    BackendStub.stop();
  }

  /**
   * The queue name goes both to enqueue and into the options, so the stored call records it too.
   */
  private CallImpl<?> enqueue(PersistQueueManager mgr, String queueName, String body,
      ReliableCallOptions options) {
    return mgr.enqueue(queueName, request("add", body, options.setQueueName(queueName)));
  }

  @Test
  public void enqueuedCallIsStoredRunAndFoundAfterARestart() throws Exception {
    CallImpl<?> call = queue.enqueue(null, request("add", "{\"a\":2,\"b\":3}", null));
    // A call given no options is assigned DEFAULT_QUEUE.
    assertEquals(ReliableCallOptions.DEFAULT_QUEUE,
        ((ReliableCallOptions) call.mRequest.options).mQueueName);
    assertEquals(Call.State.SUCCESS, call.getState());

    // A new manager reloads from storage: the call found is another object with the same state and
    // result.
    PersistQueueManager restarted = new PersistQueueManager(app, new AsyncTestSupport.DirectExecutor());
    CallImpl<?> found = restarted.getRequestById(call.getId());
    assertNotSame(call, found);
    assertEquals(Call.State.SUCCESS, found.getState());
    assertEquals(5.0, found.get());
    // isEmpty is true although a finished call is stored, so it counts only calls still pending.
    assertTrue(restarted.isEmpty());
  }

  @Test
  public void pendingCallsAreKeptFoundAndRemoved() throws Exception {
    CallImpl<?> waiting = enqueue(queue, "q1", "{}",
        new ReliableCallOptions().setToken("t1").setConstraint(new TestConstraint()));
    CallImpl<?> other = enqueue(queue, "q2", "{}",
        new ReliableCallOptions().setConstraint(new TestConstraint()));
    assertEquals(Call.State.QUEUED, waiting.getState());
    assertFalse(queue.isEmpty());

    PersistQueueManager restarted = new PersistQueueManager(app, new AsyncTestSupport.DirectExecutor());
    // The waiting call survives the restart and is found both by id and by its token t1.
    assertEquals(waiting.getId(), restarted.getPendingRequestById(waiting.getId()).getId());
    assertEquals(waiting.getId(), restarted.getPendingRequestByToken("t1").getId());
    assertNull(restarted.getPendingRequestByToken("t2"));
    // Removing a pending call stops its constraint once and deletes the call, so a second removal
    // returns false.
    assertTrue(restarted.removePendingRequest(waiting.getId(), false));
    assertEquals(1, TestConstraint.sStops);
    assertNull(restarted.getRequestById(waiting.getId()));
    assertFalse(restarted.removePendingRequest(waiting.getId(), false));

    CallImpl<?> done1 = enqueue(restarted, "q3", "{}", new ReliableCallOptions());
    enqueue(restarted, "q3", "{}", new ReliableCallOptions());
    // Unconstrained calls run at once on DirectExecutor, so done1 is no longer pending.
    assertNull(restarted.getPendingRequestById(done1.getId()));
    // removeDoneRequest refuses "other" because it is still pending.
    assertFalse(restarted.removeDoneRequest(other.getId()));
    assertTrue(restarted.removeDoneRequest(done1.getId()));
    // Of the two q3 calls one was removed above, so disposing the done calls removes the remaining
    // one.
    assertEquals(1, restarted.disposeAllDoneCalls());
    // removeRequest takes the call whatever its state, here a pending one.
    assertTrue(restarted.removeRequest(other.getId()));
    assertTrue(restarted.isEmpty());

    enqueue(restarted, "q1", "{}", new ReliableCallOptions().setConstraint(new TestConstraint()));
    enqueue(restarted, "q1", "{}", new ReliableCallOptions());
    enqueue(restarted, "q2", "{}", new ReliableCallOptions().setConstraint(new TestConstraint()));
    // Both q1 calls are cancelled although only the first has a constraint: the second waits
    // behind it in the same queue. Only the q2 call remains for the full cancel.
    assertEquals(2, restarted.cancelAllPendingCalls("q1"));
    assertEquals(1, restarted.cancelAllPendingCalls());
    assertTrue(restarted.isEmpty());
  }

  @Test
  public void failedCallIsRequeued() throws Exception {
    service.removeAuthentication();
    CallImpl<?> call = queue.enqueue(null, request("add", "{\"a\":7}", null));
    try {
      // Without a login the call fails, and get throws the AuthenticationException itself rather
      // than an ExecutionException.
      call.get();
      fail();
    } catch (AuthenticationException expected) {
    }
    service.authenticate();
    // After logging in again, requeue runs the same call at once, and it now answers 7.
    assertTrue(queue.requeue(call));
    assertEquals(7.0, call.get());
  }

  @Test
  public void queueRunsItsCallsInOrderAndWaitsBehindAQueuedCall() throws Exception {
    final List<Runnable> scheduled = new ArrayList<Runnable>();
    // This executor only stores its tasks, so the test decides when the queue runs.
    PersistQueueManager later = new PersistQueueManager(app, new AsyncTestSupport.DirectExecutor() {
      public void execute(Runnable command) {
        scheduled.add(command);
      }
    });
    final List<String> ran = new ArrayList<String>();
    AsyncManager.getInstance(app).setStateListener("o", call -> {
      if (call.getState() == Call.State.EXECUTING) {
        ran.add(call.getId());
      }
    });
    CallImpl<?> a = enqueue(later, "q", "{\"a\":1}", new ReliableCallOptions().setToken("o"));
    CallImpl<?> b = enqueue(later, "q", "{\"a\":2}", new ReliableCallOptions().setToken("o"));
    // Nothing has executed until a stored task is run by hand.
    assertTrue(ran.isEmpty());
    scheduled.get(0).run();
    // Running one stored task works through the whole queue, a before b.
    assertEquals(Arrays.asList(a.getId(), b.getId()), ran);
    assertEquals(2.0, b.get());
    // Once the queue is empty, one no-pending broadcast has gone out.
    assertEquals(1, noPendingBroadcasts());

    CallImpl<?> x = enqueue(later, "q", "{}",
        new ReliableCallOptions().setToken("o").setConstraint(new TestConstraint()));
    CallImpl<?> y = enqueue(later, "q", "{\"a\":3}", new ReliableCallOptions().setToken("o"));
    scheduled.get(3).run();
    // x is refused by its constraint, and y waits behind it in the same queue instead of running.
    assertEquals(Call.State.QUEUED, x.getState());
    assertEquals(Call.State.QUEUED, y.getState());
    assertEquals(2, ran.size());
    // No new broadcast while calls remain pending.
    assertEquals(1, noPendingBroadcasts());

    TestConstraint.sAllowed = true;
    scheduled.get(3).run();
    // Rerunning the same task after the constraint allows runs x and then y, emptying the queue
    // and sending a second broadcast.
    assertEquals(Arrays.asList(a.getId(), b.getId(), x.getId(), y.getId()), ran);
    assertEquals(3.0, y.get());
    assertEquals(2, noPendingBroadcasts());
  }

  private int noPendingBroadcasts() {
    return (int) shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> AsyncManager.ACTION_NO_ASYNC_PENDING_REQUESTS.equals(i.getAction())).count();
  }
}
