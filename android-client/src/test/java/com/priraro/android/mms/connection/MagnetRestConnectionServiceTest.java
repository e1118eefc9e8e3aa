/*
 * Exercises MagnetRestConnectionService against a local BackendStub that knows a single user. Each
 * test reads the test config, rewrites its private URI to the stub's port, and uses the config's
 * service to build requests, log in and read responses. BackendStub.lastRequest shows what
 * actually reached the server. Session state lives in cookies in the manager's cookie store, so
 * login, logout and clearSessionId are checked through getSessionId and the Cookie header on the
 * next request.
 */
package com.priraro.android.mms.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler.TokenType;
import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;
import com.priraro.android.mms.connection.ConnectionService.AuthResult;
import com.priraro.android.mms.connection.ConnectionService.Request;
import com.priraro.android.mms.connection.ConnectionService.Response;
import com.priraro.android.mms.connection.ConnectionService.Response.Status;
import com.priraro.android.mms.settings.BuildInfo;
import com.priraro.android.mms.settings.MagnetDefaultSettings;
import com.priraro.android.mms.utils.DeviceIdGenerator;
import com.priraro.stubs.BackendStub;
import com.priraro.stubs.BackendStub.Received;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MagnetRestConnectionServiceTest {
  /**
   * The space and the ampersand test how credentials are form-encoded in the login body.
   */
  private static final String PASSWORD = "s3cret p&ss";

  private final Application app = RuntimeEnvironment.getApplication();
  private int port;
  private ConnectionConfig config;
  private ConnectionService service;

  @Before
  public void startStub() throws IOException {
    // The stub accepts only alice with PASSWORD; start returns the port it listens on, which every
    // URI is built from.
    port = BackendStub.start(0, Collections.singletonMap("alice", PASSWORD));
    config = pointAtStub("test", "/rest");
    service = config.getConnectionService();
  }

  @After
  public void stopStub() {
    BackendStub.stop();
  }

  private ConnectionConfig pointAtStub(String name, String path) {
    ConnectionConfig c = ConnectionConfigManager.getInstance(app).getConnectionConfig(name);
    // The URI is a private field, so reflection points the config at the stub's host, port and the
    // given path.
    ReflectionHelpers.setField(c, "mUri", Uri.parse("http://127.0.0.1:" + port + path));
    return c;
  }

  private void login() {
    config.setToken(TokenType.USERNAME, "alice");
    config.setToken(TokenType.PASSWORD, PASSWORD);
    // Both tokens are set first, because authenticateWithResult without them reports
    // INVALID_CREDENTIALS and sends nothing.
    assertEquals(AuthResult.SUCCESS, service.authenticateWithResult());
  }

  private static Response post(ConnectionService service, String path, String json)
      throws IOException {
    Request request = service.createRequest();
    request.setMethod(Request.Method.POST);
    request.setPath(path);
    request.setContentType("application/json");
    request.setPayload(json);
    return request.execute();
  }

  /**
   * Reads the whole payload as UTF-8 and then releases the response, after which the payload can
   * no longer be read.
   */
  private static String read(Response response) throws IOException {
    InputStream in = response.getPayload();
    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    response.release();
    return text;
  }

  @Test
  public void requestSendsHeadersCookiesAndPayload() throws IOException {
    // Logging in first gives a session cookie whose id the request headers are checked against.
    login();
    Request request = service.createRequest();
    request.setMethod(Request.Method.PUT);
    request.setPath("calc/echo");
    request.setContentType("text/x-test");
    request.setContentTransferEncoding("8bit");
    request.setHeader("X-Caller", "one");
    request.setPayload("hello");
    Response response = request.execute();

    Received got = BackendStub.lastRequest();
    assertEquals("PUT", got.method);
    assertEquals("/rest/calc/echo", got.path);
    String userAgent = got.header("User-Agent");
    // Only the prefix is compared: fixed app and SDK parts, the platform release, then an opening
    // parenthesis; the rest is not checked.
    assertTrue(userAgent, userAgent.startsWith("com.priraro.android/0 Test_Project/1.2_beta com.priraro/"
        + BuildInfo.getSdkVersion() + " android/" + Build.VERSION.RELEASE + " ("));
    // X-Magnet-Base carries the config's base URI, not the request path.
    assertEquals("http://127.0.0.1:" + port + "/rest", got.header("X-Magnet-Base"));
    String deviceId = got.header("X-Magnet-Device-Id");
    assertEquals(DeviceIdGenerator.getUniqueDeviceId(app), deviceId);
    assertEquals("text/x-test", got.header("Content-Type"));
    assertEquals("8bit", got.header("Content-Transfer-Encoding"));
    assertEquals("one", got.header("X-Caller"));
    // The Cookie header holds the same id that getSessionId returns.
    assertEquals("jsessionid=" + service.getSessionId(), got.header("Cookie"));
    assertEquals("hello", got.bodyText());

    assertEquals(Status.SUCCESS, response.getStatus());
    assertEquals(200, response.getResponseCode());
    assertEquals("text/x-test", response.getContentType());
    assertEquals("8bit", response.getContentTransferEncoding());
    // Header names are looked up in lower case; 5 is the byte length of hello.
    assertEquals("5", response.getHeaders().get("content-length").get(0));
    assertEquals("hello", read(response));
    // After release the payload stream must fail with IOException instead of returning data.
    try {
      response.getPayload().read();
      fail("payload still open after release()");
    } catch (IOException expected) {
      // released
    }

    // a stream payload, then a slice of bytes; the device id stays the same
    request = service.createRequest();
    request.setMethod(Request.Method.POST);
    request.setPath("calc/echo");
    // A stream payload is sent as the bytes it yields.
    request.setPayload(new ByteArrayInputStream("from a stream".getBytes(StandardCharsets.UTF_8)));
    assertEquals("from a stream", read(request.execute()));
    request = service.createRequest();
    request.setMethod(Request.Method.POST);
    request.setPath("/calc/echo");
    // Offset 1 and length 3 of abcdef select bytes b, c, d, so the stub echoes bcd.
    request.setPayload("abcdef".getBytes(StandardCharsets.UTF_8), 1, 3);
    assertEquals("bcd", read(request.execute()));
    // Both calc/echo and /calc/echo resolve to /rest/calc/echo, without a doubled slash.
    assertEquals("/rest/calc/echo", BackendStub.lastRequest().path);
    // The device id header is the same on every request from this service.
    assertEquals(deviceId, BackendStub.lastRequest().header("X-Magnet-Device-Id"));
  }

  @Test
  public void statusFollowsTheResponseCode() throws IOException {
    // 401: AUTH_REQUIRED, once the config's handler was told USERNAME and PASSWORD are needed
    Response response = post(service, "calc/add", "{}");
    assertEquals(Status.AUTH_REQUIRED, response.getStatus());
    assertEquals(401, response.getResponseCode());
    assertTrue(read(response).contains("\"statusCode\":401"));
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(MagnetRestAuthHandler.ACTION_LAUNCH_LOGIN_ACTIVITY, intent.getAction());
    assertEquals("test", intent.getStringExtra(MagnetRestAuthHandler.EXTRA_CONNECTION_CONFIG));
    // a config that names GenericRestAuthHandler: it only logs
    ConnectionService generic = pointAtStub("generic", "/api/v1").getConnectionService();
    assertEquals(Status.AUTH_REQUIRED, post(generic, "calc/add", "{}").getStatus());
    assertNull(shadowOf(app).getNextStartedActivity());

    login();
    // The expected mapping, pair by pair: 201 SUCCESS; 403 and 500 SERVER_ERROR; 400, 418 and 503
    // ERROR.
    int[] codes = {201, 403, 500, 400, 418, 503};
    Status[] statuses = {Status.SUCCESS, Status.SERVER_ERROR, Status.SERVER_ERROR, Status.ERROR,
        Status.ERROR, Status.ERROR};
    for (int i = 0; i < codes.length; i++) {
      response = post(service, "calc/status", "{\"code\":" + codes[i] + "}");
      assertEquals("code " + codes[i], statuses[i], response.getStatus());
      assertEquals(codes[i], response.getResponseCode());
      // Error responses come back as JSON as well, with the status code in the body.
      assertEquals("application/json", response.getContentType());
      // error codes give the error body
      assertTrue(read(response).contains((codes[i] == 201 ? "\"result\":" : "\"statusCode\":")
          + codes[i]));
    }
  }

  @Test
  public void readTimeoutComesFromTheSettings() throws IOException {
    // The connect timeout is 30000 ms and the stub sleeps 8000 ms, so only a shorter read timeout
    // can end this call early.
    assertEquals(30000, MagnetDefaultSettings.getInstance(app).getHttpConnectTimeoutMillis());
    login();
    long start = System.nanoTime();
    try {
      post(service, "calc/sleep", "{\"millis\":8000}");
      fail("no read timeout");
    } catch (IOException e) {
      // The timeout reaches the caller as an IOException whose cause is a SocketTimeoutException.
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SocketTimeoutException);
    }
    long millis = (System.nanoTime() - start) / 1000000;
    // The 2900 to 7000 ms window rules out both waiting for the 8000 ms sleep to finish and the
    // 30000 ms connect timeout.
    assertTrue("timed out after " + millis, millis >= 2900 && millis < 7000);
  }

  @Test
  public void loginKeepsTheSessionUntilLogout() throws IOException {
    // missing credentials: nothing sent
    assertEquals(AuthResult.INVALID_CREDENTIALS, service.authenticateWithResult());
    // lastRequest is null because no request has reached the stub in this test.
    assertNull(BackendStub.lastRequest());

    config.setToken(TokenType.USERNAME, "alice");
    config.setToken(TokenType.PASSWORD, "wrong");
    assertEquals(AuthResult.INVALID_CREDENTIALS, service.authenticateWithResult());
    // A rejected login leaves no session id behind.
    assertNull(service.getSessionId());
    // The service logs each setToken on its config under this tag, showing it is notified of token
    // changes.
    String log = ShadowLog.getLogsForTag("MagnetRestConnectionSer").toString();
    assertTrue(log, log.contains("onTokenUpdated(): tokenType = USERNAME"));
    assertTrue(log, log.contains("onTokenUpdated(): tokenType = PASSWORD"));

    config.setToken(TokenType.PASSWORD, PASSWORD);
    assertTrue(service.authenticate());
    // The form body sends the realm as authority; the space becomes + and the ampersand becomes
    // %26.
    assertEquals("authority=user&name=alice&password=s3cret+p%26ss",
        BackendStub.lastRequest().bodyText());
    String sessionId = service.getSessionId();
    assertNotNull(sessionId);
    // 2 plus 3 gives result 5, and the request carries the new session cookie.
    assertEquals("{\"result\":5}", read(post(service, "calc/add", "{\"a\":2,\"b\":3}")));
    assertEquals("jsessionid=" + sessionId, BackendStub.lastRequest().header("Cookie"));

    // logout: the server ends the session and the client forgets it
    assertTrue(service.authenticate(true));
    // authenticate(true) takes the logout path and posts to logout under the config's base path.
    assertEquals("/rest/logout", BackendStub.lastRequest().path);
    assertNull(service.getSessionId());
    assertEquals(Status.AUTH_REQUIRED, post(service, "calc/add", "{}").getStatus());
    // After logout the client sends no Cookie header, and the stub answers 401 again.
    assertNull(BackendStub.lastRequest().header("Cookie"));

    // a new login gives a new session; clearSessionId() forgets it locally
    assertEquals(AuthResult.SUCCESS, service.authenticateWithResult());
    // Logging in again with the tokens still set on the config gives a different session id.
    assertFalse(sessionId.equals(service.getSessionId()));
    service.clearSessionId();
    assertNull(service.getSessionId());

    BackendStub.stop();
    // With the stub stopped, the connection failure is reported as NETWORK_ERROR rather than
    // INVALID_CREDENTIALS.
    assertEquals(AuthResult.NETWORK_ERROR, service.authenticateWithResult());
  }

  @Test
  public void sessionIdIsTheCookieOfTheConfigsHostAndLongestPath() {
    // The config's path becomes /api/v1, so the stored cookie paths can be compared against it.
    ReflectionHelpers.setField(config, "mUri", Uri.parse("http://127.0.0.1:" + port + "/api/v1"));
    CookieStore store = ConnectionConfigManager.getInstance(app).getCookieManager().getCookieStore();
    store.add(null, cookie("jsessionid", "root", "127.0.0.1", "/"));
    store.add(null, cookie("jsessionid", "api", "127.0.0.1", "/api"));
    store.add(null, cookie("jsessionid", "other-path", "127.0.0.1", "/other/path/long"));
    store.add(null, cookie("jsessionid", "other-host", "example.org", "/api/v1"));
    store.add(null, cookie("session", "other-name", "127.0.0.1", "/api/v1"));
    assertEquals("api", service.getSessionId());
    service.clearSessionId();
    // clearSessionId removed only the api cookie, so root now matches, and four of the five
    // cookies remain.
    assertEquals("root", service.getSessionId());
    assertEquals(4, store.getCookies().size());
  }

  /**
   * Builds a cookie with an explicit domain and path, since session lookup compares both against
   * the config's URI.
   */
  private static HttpCookie cookie(String name, String value, String domain, String path) {
    HttpCookie cookie = new HttpCookie(name, value);
    cookie.setDomain(domain);
    cookie.setPath(path);
    return cookie;
  }
}
