/*
 * Drives each Constraint through network states set with setNetwork and checks isAllowed, covering
 * no network, Wi-Fi, mobile subtypes, a connecting network, WIMAX and roaming. Then checks that
 * startInBackground enables NetworkStateReceiver for the Wi-Fi and WWAN constraints but not for
 * NeverConstraint.
 */
package com.priraro.android.mms.async.constraint;

import static com.priraro.android.mms.async.AsyncTestSupport.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstraintTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void constraintsFollowTheNetworkState() {
    Constraint always = new AlwaysConstraint();
    Constraint never = new NeverConstraint();
    Constraint wifi = new WifiConstraint();
    Constraint wwan = new WWANConstraint();
    Constraint wwanRoaming = new WWANConstraint(true);

    setNetwork(app, null, 0, false);
    // AlwaysConstraint allows even with no network, while the Wi-Fi and WWAN constraints need one.
    assertTrue(always.isAllowed(app));
    assertFalse(wifi.isAllowed(app));
    assertFalse(wwan.isAllowed(app));

    setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    assertFalse(never.isAllowed(app));
    assertTrue(wifi.isAllowed(app));
    assertFalse(wwan.isAllowed(app));

    setNetwork(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
    assertTrue(wwan.isAllowed(app));
    assertFalse(wifi.isAllowed(app));
    setNetwork(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
    // Mobile LTE is allowed but EDGE is refused, so WWANConstraint looks at the subtype.
    assertFalse(wwan.isAllowed(app));
    setNetwork(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false);
    // A mobile network that is only connecting is refused.
    assertFalse(wwan.isAllowed(app));
    setNetwork(app, ConnectivityManager.TYPE_WIMAX, 0, true);
    // A WIMAX network counts as WWAN.
    assertTrue(wwan.isAllowed(app));

    NetworkInfo roaming = setNetwork(app, ConnectivityManager.TYPE_MOBILE,
        TelephonyManager.NETWORK_TYPE_HSPA, true);
    // setNetwork returns the active network object itself, so marking it roaming changes what the
    // constraints see.
    roaming.setRoaming(true);
    assertFalse(wwan.isAllowed(app));
    // The default WWANConstraint refuses roaming; the one built with true allows it.
    assertTrue(wwanRoaming.isAllowed(app));
  }

  @Test
  public void startingInBackgroundSwitchesTheReceiverOn() {
    PackageManager pm = app.getPackageManager();
    ComponentName receiver = new ComponentName(app, NetworkStateReceiver.class);
    int enabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    new NeverConstraint().startInBackground(app);
    // NeverConstraint leaves the receiver in a state other than enabled.
    assertFalse(pm.getComponentEnabledSetting(receiver) == enabled);
    new WifiConstraint().startInBackground(app);
    assertEquals(enabled, pm.getComponentEnabledSetting(receiver));
    // Switching the receiver off first shows that WWANConstraint enables it by itself.
    NetworkStateReceiver.enableReceiver(app, false);
    new WWANConstraint().startInBackground(app);
    assertEquals(enabled, pm.getComponentEnabledSetting(receiver));
  }
}
