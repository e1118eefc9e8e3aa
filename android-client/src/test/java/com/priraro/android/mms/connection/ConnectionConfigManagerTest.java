/*
 * Checks that ConnectionConfigManager is one shared instance per application and exposes, by name,
 * the connection configs declared in the app's resources. A second test drives
 * ConnectionConfigParser directly on an inline XML stream to show that a parser reads its input
 * only once.
 */
package com.priraro.android.mms.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionConfigManagerTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void loadsTheAppsConfigsByName() {
    ConnectionConfigManager manager = ConnectionConfigManager.getInstance(app);
    // Repeated getInstance calls return the same manager, so configs and their services are shared
    // by all callers.
    assertSame(manager, ConnectionConfigManager.getInstance(app));

    ConnectionConfig test = manager.getConnectionConfig("test");
    assertEquals("test", test.getName());
    assertEquals("http://127.0.0.1:1/rest", test.getUri().toString());
    assertEquals("WEBSERVICE", test.getType());
    assertEquals("user", test.getRealm());
    // names no handler class: the default one
    assertEquals(MagnetRestAuthHandler.class, test.getAuthHandlerClass());
    assertTrue(test.getConnectionService() instanceof MagnetRestConnectionService);
    // The connection service is created once per config and then returned again on later calls.
    assertSame(test.getConnectionService(), test.getConnectionService());

    ConnectionConfig generic = manager.getConnectionConfig("generic");
    // The generic config names its own realm and handler class, unlike the test config, which
    // falls back to the default handler.
    assertEquals("admin", generic.getRealm());
    assertEquals(GenericRestAuthHandler.class, generic.getAuthHandlerClass());

    // a config whose handler class can't be loaded is dropped, the others kept
    assertNull(manager.getConnectionConfig("missingHandler"));
  }

  @Test
  public void parseConfigsASecondTimeIsRefused() throws Exception {
    // A config with only name, uri and type is enough for the parser to produce an entry.
    String xml = "<configs><connection-config><name>a</name><uri>http://h/p</uri>"
        + "<type>WEBSERVICE</type></connection-config></configs>";
    ConnectionConfigParser parser = new ConnectionConfigParser(
        ConnectionConfigManager.getInstance(app),
        new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    assertEquals("http://h/p", parser.parseConfigs().get("a").getUri().toString());
    // The parser's stream has already been consumed, so a second parseConfigs must throw
    // IllegalStateException.
    try {
      parser.parseConfigs();
      fail("second parseConfigs() accepted");
    } catch (IllegalStateException expected) {
      // refused
    }
  }
}
