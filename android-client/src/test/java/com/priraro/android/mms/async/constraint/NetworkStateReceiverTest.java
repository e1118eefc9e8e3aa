/*
 * Checks that NetworkStateReceiver runs queued reliable calls when connectivity comes back, and
 * that the receiver is switched on and off as calls wait. Each test starts with the receiver
 * component disabled and no network. It then submits a call whose constraint can't yet be met,
 * changes the reported network and delivers connectivity broadcasts. The enabled state is read
 * back from the package manager, and a static counter on TestConstraint counts how often the
 * constraint is checked.
 */
package com.priraro.android.mms.async.constraint;

import static com.priraro.android.mms.async.AsyncTestSupport.drain;
import static com.priraro.android.mms.async.AsyncTestSupport.request;
import static com.priraro.android.mms.async.AsyncTestSupport.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.priraro.android.mms.async.AsyncService;
import com.priraro.android.mms.async.AsyncTestSupport;
import com.priraro.android.mms.async.AsyncTestSupport.TestConstraint;
import com.priraro.android.mms.async.Call;
import com.priraro.android.mms.async.ReliableCallOptions;
import com.priraro.stubs.BackendStub;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ComponentName receiver = new ComponentName(app, NetworkStateReceiver.class);

  @Before
  public void setUp() throws Exception {
    AsyncTestSupport.startBackend(app);
    // Both tests start with the receiver disabled and the device offline, so any enabled state or
    // constraint check seen later comes from the submitted call.
    NetworkStateReceiver.enableReceiver(app, false);
    setNetwork(app, null, 0, false);
  }

  @After
  public void tearDown() {
    BackendStub.stop();
  }

  @Test
  public void comingOnlineRunsPendingCallsThenNoPendingSwitchesTheReceiverOff() throws Exception {
    Call<Double> call = AsyncService.getInstance(app).submit(
        request("add", "{\"a\":4}", new ReliableCallOptions().setConstraint(new WifiConstraint())));
    drain(app);
    assertEquals(Call.State.QUEUED, call.getState());
    // A call left waiting on its Wi-Fi constraint must turn the receiver component on so it can
    // hear connectivity changes.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState());

    setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The broadcast goes through the system, so the main looper is idled to deliver it to the now
    // enabled receiver.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4.0, call.get(10, TimeUnit.SECONDS), 0);
    drain(app);
    // Once no call is pending, the receiver component is disabled again.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState());
  }

  @Test
  public void pendingCallsRunOncePerOfflineToOnlineChange() throws Exception {
    // sAllowed false keeps the call pending; sChecks is static, so it is reset here before
    // counting, and the first submit while offline gives one check.
    TestConstraint.sAllowed = false;
    TestConstraint.sChecks = 0;
    AsyncService.getInstance(app).submit(
        request("add", "{}", new ReliableCallOptions().setConstraint(new TestConstraint())));
    drain(app);
    assertEquals(1, TestConstraint.sChecks);

    NetworkStateReceiver nsr = new NetworkStateReceiver();
    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    nsr.onReceive(app, change);
    drain(app);
    // The first online broadcast after offline checks the pending call's constraint once more,
    // taking the count from 1 to 2.
    assertEquals(2, TestConstraint.sChecks);
    nsr.onReceive(app, change);
    drain(app);
    // A second online broadcast with no offline change in between checks nothing, so the count
    // stays 2.
    assertEquals(2, TestConstraint.sChecks);

    // EXTRA_NO_CONNECTIVITY marks a change to offline, so the following online broadcast counts
    // again and the total reaches 3.
    nsr.onReceive(app, new Intent(change).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    nsr.onReceive(app, change);
    drain(app);
    assertEquals(3, TestConstraint.sChecks);
  }

  private int enabledState() {
    return app.getPackageManager().getComponentEnabledSetting(receiver);
  }
}
