/*
 * Checks that LocalControllerFactory builds a proxy of an interface that forwards each call to a
 * given local object and hands back its results and exceptions unchanged.
 */
package com.priraro.android.mms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalControllerFactoryTest {
  interface Greeter {
    String greet(String name) throws IOException;
  }

  @Test
  public void proxyForwardsEachCallToTheLocalInstance() throws Exception {
    // A single exception instance is kept so the test can check identity, not just the type.
    final IOException refused = new IOException("refused");
    Greeter local = new Greeter() {
      @Override
      public String greet(String name) throws IOException {
        if (name == null) {
          throw refused;
        }
        return "hello " + name;
      }
    };
    Greeter proxy = new LocalControllerFactory<Greeter>(Greeter.class)
        .obtainLocalProxyInstance(RuntimeEnvironment.getApplication(), local, null);
    assertEquals("hello ann", proxy.greet("ann"));
    // the local instance's exception reaches the caller as it was thrown
    try {
      proxy.greet(null);
      fail("the local exception must come through");
    } catch (IOException e) {
      // The very same instance arrives, so a checked exception from the target is not wrapped in a
      // reflection exception on its way out.
      assertSame(refused, e);
    }
  }
}
