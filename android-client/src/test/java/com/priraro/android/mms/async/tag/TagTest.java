/*
 * Checks the string values that two tags build from device state supplied by Robolectric shadows.
 * The geo tag turns the last known passive location into a geo URI. The network tag encodes the
 * active network's type, subtype and identifier in a value that NetworkTag.parseValue reads back
 * into a map.
 */
package com.priraro.android.mms.async.tag;

import static com.priraro.android.mms.async.AsyncTestSupport.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void geoLocationIsTheLastKnownPassiveLocation() {
    Tag tag = new GeoLocationTag().init(app);
    // No passive location is known yet, so the value is null rather than an empty URI.
    assertNull(tag.getValue());

    Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
    loc.setLatitude(37.5);
    loc.setLongitude(-122.25);
    loc.setAltitude(10);
    loc.setAccuracy(4.6f);
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, loc);
    // Latitude, longitude and altitude appear with six decimals, and the 4.6 accuracy appears as
    // the whole number 5 after u=.
    assertEquals("geo:37.500000,-122.250000,10.000000,crs=wgs84,u=5", tag.getValue());
    // the same under a locale that writes a decimal comma
    Locale saved = Locale.getDefault();
    // String.format with the German default locale would write 37,500000; the unchanged expected
    // text shows the tag formats its numbers independently of the locale.
    Locale.setDefault(Locale.GERMANY);
    try {
      assertEquals("geo:37.500000,-122.250000,10.000000,crs=wgs84,u=5", tag.getValue());
    } finally {
      Locale.setDefault(saved);
    }
  }

  @Test
  public void networkTagDescribesTheActiveNetwork() {
    Tag tag = new NetworkTag().init(app);

    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(tm).setNetworkOperator("310260");
    setNetwork(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
    String value = tag.getValue();
    Map<String, String> parsed = NetworkTag.parseValue(value);
    // The raw value is the assertion message, so a failure shows the whole encoded string.
    assertEquals(value, "MOBILE", parsed.get(NetworkTag.ATTR_TYPE));
    assertEquals("LTE", parsed.get(NetworkTag.ATTR_SUBTYPE));
    assertEquals("310260", parsed.get(NetworkTag.ATTR_ID));

    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    shadowOf(wm.getConnectionInfo()).setSSID("home");
    setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    parsed = NetworkTag.parseValue(tag.getValue());
    assertEquals("WIFI", parsed.get(NetworkTag.ATTR_TYPE));
    // For Wi-Fi the identifier is the SSID wrapped in double quotes, as the connection info
    // reports it.
    assertEquals("\"home\"", parsed.get(NetworkTag.ATTR_ID));

    setNetwork(app, null, 0, false);
    // With no active network the tag has no value at all.
    assertNull(tag.getValue());
  }
}
