package com.priraro.android.mms.async;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.priraro.android.mms.async.constraint.Constraint;
import com.priraro.android.mms.connection.ConnectionConfigManager;
import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler.TokenType;
import com.priraro.android.mms.connection.ConnectionService;
import com.priraro.stubs.BackendStub;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the async tests share: the stub back end, network states, requests and executors.
 */
public final class AsyncTestSupport {

  /** Starts the stub, points the "test" connection at it and logs in. */
  public static ConnectionService startBackend(Context context) throws Exception {
    int port = BackendStub.start(0, Collections.singletonMap("ann", "pw"));
    ConnectionConfigManager.ConnectionConfig config =
        ConnectionConfigManager.getInstance(context).getConnectionConfig("test");
    ReflectionHelpers.setField(config, "mUri", Uri.parse("http://127.0.0.1:" + port + "/rest"));
    config.setToken(TokenType.USERNAME, "ann");
    config.setToken(TokenType.PASSWORD, "pw");
    ConnectionService service = config.getConnectionService();
    if (!service.authenticate()) {
      throw new IllegalStateException("login failed");
    }
    return service;
  }

  /** A POST of a JSON body to calc/{op}. */
  public static AsyncService.CallRequest request(String op, String json,
      ReliableCallOptions options) {
    return new AsyncService.CallRequest("test", ConnectionService.Request.Method.POST,
        "calc/" + op, null, "application/json", json.getBytes(StandardCharsets.UTF_8),
        Double.class, null, options);
  }

  /** Makes the active network of that type and subtype (with their names); null type: none. */
  public static NetworkInfo setNetwork(Context context, Integer type, int subtype,
      boolean connected) {
    NetworkInfo info = null;
    if (type != null) {
      info = ShadowNetworkInfo.newInstance(
          connected ? DetailedState.CONNECTED : DetailedState.CONNECTING, type, subtype, true,
          connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
      // the shadow keeps no names: set the real ones
      ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
      ReflectionHelpers.setField(info, "mSubtypeName",
          TelephonyManager.getNetworkTypeName(subtype));
    }
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(info);
    return info;
  }

  /** Waits until the app's AsyncManager executor has run what it was given, then idles main. */
  public static void drain(Context context) throws Exception {
    AsyncManager.getInstance(context).getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs each task at once, in the calling thread. */
  public static class DirectExecutor extends AbstractExecutorService {
    public void execute(Runnable command) { command.run(); }
    public void shutdown() { }
    public List<Runnable> shutdownNow() { return Collections.emptyList(); }
    public boolean isShutdown() { return false; }
    public boolean isTerminated() { return false; }
    public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
  }

  /** A constraint the test switches, counting its checks and stops. */
  public static class TestConstraint implements Constraint {
    private static final long serialVersionUID = 1L;
    public static volatile boolean sAllowed;
    public static volatile int sChecks;
    public static volatile int sStops;

    public boolean isAllowed(Context appContext) {
      sChecks++;
      return sAllowed;
    }

    public void stopInBackground(Context appContext) {
      sStops++;
    }

    public void startInBackground(Context appContext) {
    }
  }
}
