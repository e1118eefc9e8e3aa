/*
 * Builds the client from the test application and checks that its type and URL dictionaries map
 * class and method names to their entries, and that the named connection configs resolve:
 * "generic" yields its URI, while "missingHandler" is absent, so fetching it throws
 * MobileRuntimeException.
 */
package com.priraro.android.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.priraro.android.mms.exception.MobileRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagnetMobileClientTest {
  @Test
  public void clientLoadsTheAppsDictionariesAndConnectionConfigs() {
    MagnetMobileClient client = new MagnetMobileClient(RuntimeEnvironment.getApplication());
    assertEquals("order", MagnetMobileClient.getTypeDictionary().lookupMagnetTypeName("com.example.shop.Order"));
    assertEquals("shop/orders/cancel",
        client.getURLDictionary().lookupMagnetURL("com.example.shop.OrderController.cancel"));
    client.setConnectionConfigName("generic");
    assertEquals("http://127.0.0.1:1/api/v1", client.getConnectionConfig().getUri().toString());
    client.setConnectionConfigName("missingHandler"); // dropped: its handler class is missing
    // Selecting an unknown name does not throw; the failure only surfaces when the config is
    // fetched.
    try {
      client.getConnectionConfig();
      fail("no such config");
    } catch (MobileRuntimeException expected) {
    }
  }
}
