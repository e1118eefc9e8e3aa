/*
 * Checks RemoteControllerFactory end to end against BackendStub. An interface is turned into a
 * client whose methods post JSON to the paths in the URL mapper resource and decode the answers
 * into the declared return types. The method schema supplies parameter names and return types,
 * setUp points the client's config at the stub, and most tests log in before calling. Failures
 * come out as CloudRuntimeException carrying the server's status, and a method returning Call runs
 * as a reliable call.
 */
package com.priraro.android.mms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.priraro.android.mms.MagnetMobileClient;
import com.priraro.android.mms.async.AsyncTestSupport;
import com.priraro.android.mms.async.Call;
import com.priraro.android.mms.async.ReliableCallOptions;
import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler.TokenType;
import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;
import com.priraro.android.mms.connection.MagnetRestAuthHandler;
import com.priraro.android.mms.exception.CloudRuntimeException;
import com.priraro.model.beans.ObjectFactory;
import com.priraro.stubs.BackendStub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteControllerFactoryTest {
  /** Its paths are in res/xml/magnet_url_mapper.xml. */
  interface Calc {
    double add(int a, double b);
    /**
     * Returning Call and taking ReliableCallOptions makes this a reliable call; the schema gives
     * its result type as double, not Call.
     */
    Call<Double> addLater(int a, double b, ReliableCallOptions options);
    List<String> echoTags(List<String> result);
    Point echoPoint(Point result);
    /**
     * status asks the stub to answer with the given HTTP code.
     */
    int status(int code);
    Mark make(int x, int y, String label);
  }

  /** A bean, mapped to "calc-point" in res/xml/magnet_type_mapper.xml. */
  static class Point {
    /**
     * Point is registered with ObjectFactory in setUp; Mark is not, so it is handled as a plain
     * object.
     */
    int x;
    int y;
  }

  /** A plain object: no ObjectFactory. */
  static class Mark {
    int x;
    int y;
    String label;
  }

  private static final String POINT = Point.class.getName();
  private static final String MARK = Mark.class.getName();
  /**
   * The schema uses single quotes, which the org.json parser accepts. Each method's params give
   * the JSON field names, and list types carry component types so elements decode as String; the
   * options parameter of addLater is not listed.
   */
  private static final String SCHEMA = "{'methods': ["
      + "{'name': 'add', 'returnType': 'double', 'params': [{'name': 'a', 'type': 'int'}, {'name': 'b', 'type': 'double'}]},"
      + "{'name': 'addLater', 'returnType': 'double', 'params': [{'name': 'a', 'type': 'int'}, {'name': 'b', 'type': 'double'}]},"
      + "{'name': 'echoTags', 'returnType': 'java.util.List', 'returnComponentTypes': ['java.lang.String'],"
      + " 'params': [{'name': 'result', 'type': 'java.util.List', 'componentTypes': ['java.lang.String']}]},"
      + "{'name': 'echoPoint', 'returnType': '" + POINT + "', 'params': [{'name': 'result', 'type': '" + POINT + "'}]},"
      + "{'name': 'make', 'returnType': '" + MARK + "', 'params': [{'name': 'x', 'type': 'int'}, {'name': 'y', 'type': 'int'},"
      + " {'name': 'label', 'type': 'java.lang.String'}]},"
      + "{'name': 'status', 'returnType': 'int', 'params': [{'name': 'code', 'type': 'int'}]}]}";

  private final Application app = RuntimeEnvironment.getApplication();
  private ConnectionConfig config;
  private Calc calc;

  @Before
  public void setUp() throws Exception {
    // Registering Point lets it be written with its magnet type from the type mapper.
    ObjectFactory.register(Point.class);
    int port = BackendStub.start(0, Collections.singletonMap("alice", "pw"));
    MagnetMobileClient client = new MagnetMobileClient(app);
    client.setConnectionConfigName("test");
    config = client.getConnectionConfig();
    // The stub's port is only known at run time, so the private URI is replaced after the client
    // has read the config.
    ReflectionHelpers.setField(config, "mUri", Uri.parse("http://127.0.0.1:" + port + "/rest"));
    // The client must already point at the stub here, since the proxy sends its calls through that
    // client.
    calc = new RemoteControllerFactory<Calc>(Calc.class, new JSONObject(SCHEMA), client).obtainInstance();
  }

  @After
  public void tearDown() {
    BackendStub.stop();
  }

  private void login() throws Exception {
    config.setToken(TokenType.USERNAME, "alice");
    config.setToken(TokenType.PASSWORD, "pw");
    assertTrue(config.getConnectionService().authenticate());
  }

  @Test
  public void callsReachTheBackEndAndAnswersComeBackTyped() throws Exception {
    login();
    // a primitive: the path from the URL mapper, the arguments as the schema's params
    assertEquals(5.5, calc.add(2, 3.5), 0);
    assertEquals("/rest/calc/add", BackendStub.lastRequest().path);
    // The arguments go as a JSON object keyed by the schema's param names; 2 plus 3.5 gives 5.5.
    assertEquals("{\"a\":2,\"b\":3.5}", new String(BackendStub.lastRequest().body, StandardCharsets.UTF_8));
    // a list
    assertEquals(Arrays.asList("x", "y"), calc.echoTags(Arrays.asList("x", "y")));
    // a bean, written under the magnet type of the client's type dictionary
    Point p = new Point();
    p.x = 3;
    p.y = -4;
    Point back = calc.echoPoint(p);
    assertTrue(new String(BackendStub.lastRequest().body, StandardCharsets.UTF_8)
        .contains("\"magnet-type\":\"calc-point\""));
    // The bean makes the round trip with both fields intact, including the negative one.
    assertEquals(3, back.x);
    assertEquals(-4, back.y);
    // a plain object, read from under "result"
    Mark m = calc.make(1, 2, "a");
    // Only y and label are checked; both come from the object under result.
    assertEquals(2, m.y);
    assertEquals("a", m.label);
  }

  @Test
  public void errorsComeOutAsCloudRuntimeException() throws Exception {
    // 401: the connection's AuthHandler is told (the default one starts the login activity)
    try {
      // No login has happened, so the stub answers 401.
      calc.add(1, 1);
      fail("a call without a session must fail");
    } catch (CloudRuntimeException e) {
      assertEquals(401, e.getStatusCode());
    }
    assertEquals(MagnetRestAuthHandler.ACTION_LAUNCH_LOGIN_ACTIVITY,
        shadowOf(app).getNextStartedActivity().getAction());

    login();
    try {
      calc.status(503);
      fail("a server error must fail");
    } catch (CloudRuntimeException e) {
      assertEquals(503, e.getStatusCode());
      // The message and the exception class come from the error body the stub sends for status
      // 503.
      assertEquals("status 503", e.getMessage());
      assertEquals("com.priraro.stubs.StatusRequested", e.getExceptionClass());
    }
  }

  @Test
  public void callReturningCallRunsAsReliableCall() throws Exception {
    login();
    Call<Double> call = calc.addLater(2, 0.25, new ReliableCallOptions().setQueueName("calc"));
    // get waits up to 10 seconds for the queued call; 2 plus 0.25 gives 2.25, and the body holds
    // only the two schema params.
    assertEquals(2.25, call.get(10, TimeUnit.SECONDS), 0);
    assertEquals("{\"a\":2,\"b\":0.25}", new String(BackendStub.lastRequest().body, StandardCharsets.UTF_8));
    AsyncTestSupport.drain(app);
  }
}
