/*
 * Checks ReliableCallOptions: which headers evalTags builds in each phase, the refusal of a
 * negative timeout or a colon in a tag name, and how isCacheValid weighs the cached result's age
 * against the network state and the flag to use the cache when offline.
 */
package com.priraro.android.mms.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.ConnectivityManager;

import com.priraro.android.mms.async.tag.NetworkTag;
import com.priraro.android.mms.async.tag.RequestTimeTag;
import com.priraro.android.mms.async.tag.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReliableCallOptionsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void optionsSetTheCallAndItsTagsPerPhase() {
    ReliableCallOptions opts = new ReliableCallOptions()
        .addTag(Tag.REQUEST_TIME, Call.When.SUBMIT).addTag(Tag.NETWORK, Call.When.EXECUTION)
        .addTag("user", "ann").addTag("Geolocation", "geo:1,2");

    AsyncTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    HashMap<String, String> submit = opts.evalTags(app, Call.When.SUBMIT);
    // At SUBMIT there are three entries: the two call tags and the request-time tag; the network
    // tag belongs to EXECUTION.
    assertEquals(3, submit.size());
    assertEquals("ann", submit.get("X-Magnet-Ctx-user"));
    // "Geolocation" keeps its own name with no prefix, unlike "user".
    assertEquals("geo:1,2", submit.get("Geolocation"));
    assertNotNull(submit.get("X-Magnet-Ctx-" + RequestTimeTag.TAG_NAME));

    // call tags only at SUBMIT; at EXECUTION only the tag classes of that phase
    HashMap<String, String> exec = opts.evalTags(app, Call.When.EXECUTION);
    // Call tags are not repeated at EXECUTION; only the network tag's header is built, with a
    // value taken from the Wi-Fi network.
    assertEquals(Collections.singleton("X-Magnet-Ctx-" + NetworkTag.TAG_NAME), exec.keySet());
    assertNotNull(exec.values().iterator().next());
  }

  @Test
  public void invalidValuesAreRefused() {
    ReliableCallOptions opts = new ReliableCallOptions();
    try {
      opts.setCallTimeout(-1, TimeUnit.SECONDS);
      fail("negative timeout");
    } catch (IllegalArgumentException expected) {
    }
    try {
      opts.addTag("a:b", "v");
      fail("colon in a tag name");
    } catch (IllegalArgumentException expected) {
    }
    // The refused tag left no entry behind.
    assertTrue(opts.mCallTags.isEmpty());
  }

  @Test
  public void cacheIsValidWithinItsAgeOrOfflineWhenAlwaysUsed() {
    ReliableCallOptions opts = new ReliableCallOptions().setCacheAge(60, TimeUnit.SECONDS, false);
    // Stored at 1000 with a 60-second limit: at 61000 the result is exactly 60000 ms old and still
    // valid, at 61001 it is not, so the bound is inclusive.
    assertTrue(opts.isCacheValid(app, 1000, 61000));
    assertFalse(opts.isCacheValid(app, 1000, 61001));

    AsyncTestSupport.setNetwork(app, null, 0, false);
    // Being offline does not extend validity while the always-use flag is false.
    assertFalse(opts.isCacheValid(app, 1000, 61001));
    opts.setCacheAge(60, TimeUnit.SECONDS, true);
    // With the flag set and no network, a result of any age is valid; once Wi-Fi returns, the age
    // limit applies again.
    assertTrue(opts.isCacheValid(app, 1000, 999999));
    AsyncTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI, 0, true);
    assertFalse(opts.isCacheValid(app, 1000, 999999));
  }
}
