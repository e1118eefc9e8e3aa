/*
 * Checks the two dictionaries loaded from the app's resources. MagnetTypeDictionary maps class
 * names to type names and back, and MagnetURLDictionary maps controller methods to service URLs
 * and direct URLs and back. Each answers lookups only after its load call. A context whose package
 * has no mapper resources leaves the map unloaded and empty, and a resource that is not compiled
 * XML makes loading throw MobileRuntimeException.
 */
package com.priraro.android.mms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.priraro.android.mms.exception.MobileRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagnetDictionariesTest {
  /**
   * Method keys in the URL dictionary are this class name, a dot and the method name.
   */
  private static final String ORDER_CONTROLLER = "com.example.shop.OrderController";

  @Test
  public void appResourcesAreLoadedAndLookedUpBothWays() {
    Context app = RuntimeEnvironment.getApplication();
    MagnetTypeDictionary types = new MagnetTypeDictionary(app);
    // Lookups answer only after this load; the pairs asserted below come from the test app's
    // resource files.
    types.loadMagnetTypeMaps(true);
    assertTrue(types.isMapLoaded());
    assertEquals("order", types.lookupMagnetTypeName("com.example.shop.Order"));
    assertEquals("com.example.shop.Order", types.lookupJavaClassName("order"));
    // A class with no entry gives null rather than an exception.
    assertNull(types.lookupMagnetTypeName("com.example.shop.Unknown"));

    MagnetURLDictionary urls = new MagnetURLDictionary(app);
    urls.loadURLMaps(true);
    assertTrue(urls.isMapLoaded());
    assertEquals("shop/orders/get", urls.lookupMagnetURL(ORDER_CONTROLLER + ".getOrder"));
    assertEquals("http://127.0.0.1/orders/get", urls.lookupDirectURL(ORDER_CONTROLLER + ".getOrder"));
    assertEquals(ORDER_CONTROLLER + ".cancel", urls.lookupMethodByMagnetURL("shop/orders/cancel"));
    assertEquals(ORDER_CONTROLLER + ".getOrder", urls.lookupMethodByDirectURL("http://127.0.0.1/orders/get"));
    // an item without direct_url gives none
    assertNull(urls.lookupDirectURL(ORDER_CONTROLLER + ".cancel"));
  }

  @Test
  public void withoutTheResourceNothingLoads() {
    // Only the package name differs from the test application, and with it no mapper resource is
    // found, so both loads leave their maps unloaded.
    Context noResources = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public String getPackageName() {
        return "com.example.noresources";
      }
    };
    MagnetTypeDictionary types = new MagnetTypeDictionary(noResources);
    types.loadMagnetTypeMaps(true);
    assertFalse(types.isMapLoaded());
    assertNull(types.lookupJavaClassName("order"));

    MagnetURLDictionary urls = new MagnetURLDictionary(noResources);
    urls.loadURLMaps(true);
    assertFalse(urls.isMapLoaded());
    // An unloaded URL dictionary reports size 0 instead of failing.
    assertEquals(0, urls.magnetURLDictionarySize());
  }

  @Test
  public void malformedResourceGivesMobileRuntimeException() {
    // The mapper names resolve to res/raw/malformed_mapper.txt, a file that is no compiled XML.
    final Context app = RuntimeEnvironment.getApplication();
    final Resources base = app.getResources();
    // The raw file must exist in the test resources; a 0 here would mean the redirect below never
    // reaches the parser with bad input.
    final int malformedId = base.getIdentifier("malformed_mapper", "raw", app.getPackageName());
    assertTrue(malformedId != 0);
    @SuppressWarnings("deprecation")
    final Resources redirected = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override
      public int getIdentifier(String name, String defType, String defPackage) {
        return name.endsWith("_mapper") ? malformedId : super.getIdentifier(name, defType, defPackage);
      }
    };
    Context context = new ContextWrapper(app) {
      @Override
      public Resources getResources() {
        return redirected;
      }
    };
    try {
      // MobileRuntimeException is unchecked, so reaching fail means the load swallowed the parse
      // error; the catch is the assertion.
      new MagnetTypeDictionary(context).loadMagnetTypeMaps(true);
      fail("malformed magnet_type_mapper must be refused");
    } catch (MobileRuntimeException expected) {
      // expected
    }
    try {
      new MagnetURLDictionary(context).loadURLMaps(true);
      fail("malformed magnet_url_mapper must be refused");
    } catch (MobileRuntimeException expected) {
      // expected
    }
  }
}
