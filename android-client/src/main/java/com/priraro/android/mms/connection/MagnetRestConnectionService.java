/*
 * Sends HTTP requests from the Android client to the configured base URI and keeps a cookie-based
 * login session for it. authenticateWithResult posts form-encoded credentials to the "login" path
 * and decides the outcome by scanning the response body. removeAuthentication posts to "logout"
 * and drops the local session cookie. MagnetRequest.execute builds each HttpURLConnection with
 * timeouts, identity headers, caller headers, stored cookies and an optional body, then maps the
 * status code to a Status and saves returned cookies in the shared CookieManager. findCookie then
 * reads the session cookie from that manager. Each returned MagnetResponse owns its connection,
 * and release must be called to close the payload and disconnect.
 */
package com.priraro.android.mms.connection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;

import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler;
import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler.Action;
import com.priraro.android.mms.connection.ConnectionConfigManager.AuthHandler.TokenType;
import com.priraro.android.mms.connection.ConnectionConfigManager.ConnectionConfig;
import com.priraro.android.mms.connection.ConnectionService.AuthResult;
import com.priraro.android.mms.connection.ConnectionService.Request;
import com.priraro.android.mms.connection.ConnectionService.Response;
import com.priraro.android.mms.connection.ConnectionService.Response.Status;
import com.priraro.android.mms.settings.BuildInfo;
import com.priraro.android.mms.settings.MagnetDefaultSettings;
import com.priraro.android.mms.utils.DeviceIdGenerator;
import com.priraro.android.mms.utils.logger.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * A {@link ConnectionService} implementation used to send REST style requests
 * between the Magnet Service Platform and the Android client device.
 */
public class MagnetRestConnectionService
   extends AbstractConnectionService
{
   /**
    * Keeps only the first 23 characters of the simple class name; substring would throw if the
    * name were shorter than 23.
    */
   private static final String TAG = MagnetRestConnectionService.class.getSimpleName().substring(0,
         23);

   /**
    * Chunk size used both for reading the login response body and for copying InputStream request
    * payloads.
    */
   private static final int BUFFER_SIZE = 1024;

   /**
    * Read-only lookup consulted in execute to rename caller-supplied header keys; a key with no
    * entry is sent unchanged.
    */
   private static final Map<String, String> HEADER_MAP;

   /**
    * Built lazily by getUserAgent and reused for every later request from this service instance;
    * guarded by the instance lock.
    */
   private String mUserAgent = null;

  /**
   * HTTP header values referenced by Magnet-specific code.
   */
  public static final class Header
  {
    //standard HTTP headers
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String ACCEPT = "Accept";
    public static final String USER_AGENT = "User-Agent";
    public static final String LOCATION = "Location";

    //Magnet-specific HTTP headers
    public static final String MAGNET_BASE = "X-Magnet-Base";
    public static final String MAGNET_DEVICE_ID = "X-Magnet-Device-Id";
    public static final String MAGNET_CORRELATION_ID = "X-Magnet-Correlation-id";
    public static final String MAGNET_RESULT_TIMEOUT = "X-Magnet-Result-Timeout";

    /**
     * Lower-case response header name; COOKIE below is the key read from the CookieManager result
     * map in execute.
     */
    public static final String SET_COOKIE = "set-cookie";
    public static final String COOKIE = "Cookie";

    /**
     * Exact, case-sensitive cookie name that findCookie matches to locate the session cookie.
     */
    public static final String SESSION_ID = "jsessionid";
  }

  static
  {
    final HashMap<String, String> headerMap = new HashMap<String, String>();

    // Wrapping the map keeps the shared static lookup read-only for every instance and thread.
    HEADER_MAP = Collections.unmodifiableMap(headerMap);
  }

  /**
   *
   * Protected constructor.
   *
   * @param context
   *           a Context
   *
   * @param connectionConfig
   *           the connection configuration
   *
   * @param connectionConfigManager
   *           a owner {@link ConnectionConfigManager} instance
   *
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  protected MagnetRestConnectionService(
      final Context context,
      final ConnectionConfig connectionConfig,
      final ConnectionConfigManager connectionConfigManager)
          throws InstantiationException, IllegalAccessException
  {
    super(context, connectionConfig, connectionConfigManager);
  }

  /**
   * Any existing session cookie is removed before login, so a failed login leaves no stale session
   * behind. Missing tokens return INVALID_CREDENTIALS without any network call.
   */
  @Override
  public AuthResult authenticateWithResult()
  {
    // Clear the old cookies.
    clearSessionId();

    final ConnectionConfig config = getConnectionConfig();

    final String username = config.getToken(AuthHandler.TokenType.USERNAME);
    final String password = config.getToken(AuthHandler.TokenType.PASSWORD);

    if ((username == null) || (password == null))
    {
      Log.d(
          TAG,
          "authenticateWithResult(): One of the required credentials was null. Returning INVALID_CREDENTIALS.");
      return AuthResult.INVALID_CREDENTIALS;
    }

    final Request request = createRequest();
    request.setMethod(Request.Method.POST);
    // execute appends this path to the configuration's base URI.
    request.setPath("login");

    final StringBuilder sb = new StringBuilder();
    Response response = null;
    try
    {
      // The realm is appended as is, while name and password are URL-encoded as UTF-8; for example
      // a user "a b" becomes "name=a+b".
      sb.append("authority=").append(config.getRealm()).append('&').append("name=")
          .append(URLEncoder.encode(username, "UTF-8")).append('&').append("password=")
          .append(URLEncoder.encode(password, "UTF-8"));

      request.setPayload(sb.toString());

      // execute wraps every failure in an IOException, which the catch below maps to
      // NETWORK_ERROR.
      response = request.execute();

      final String contentType = response.getContentType();

      final InputStream resultPayload = response.getPayload();
      int nbytes = 0;
      final StringBuffer resultBuffer = new StringBuffer();
      final byte[] buffer = new byte[BUFFER_SIZE];

      // read returns -1 at end of stream, so the loop drains the whole body before classifying it.
      while ((nbytes = resultPayload.read(buffer)) >= 0)
      {
        resultBuffer.append(new String(buffer, 0, nbytes));
      }

      Log.d(
          TAG,
          "authenticateWithResult(): response: " + response.getStatus() + ", contentType="
          + contentType + ", result=" + resultBuffer);

      // The outcome comes from substring matches in the body, not from the HTTP status. SUCCESS is
      // tested first. A body with neither keyword falls through to INTERNAL_ERROR below.
      if (resultBuffer.indexOf("SUCCESS") >= 0)
      {
        return AuthResult.SUCCESS;
      }
      else if (resultBuffer.indexOf("INCORRECT_USERNAME_PASSWORD") >= 0)
      {
        return AuthResult.INVALID_CREDENTIALS;
      }
    }
    catch (final UnsupportedEncodingException uex)
    {
      // UnsupportedEncodingException extends IOException, so this catch must come first to yield
      // INTERNAL_ERROR rather than NETWORK_ERROR.
      Log.i(TAG, "authenticateWithResult(): Caught exception", uex);
      return AuthResult.INTERNAL_ERROR;
    }
    catch (final IOException e)
    {
      Log.i(TAG, "authenticateWithResult(): Caught exception", e);
      return AuthResult.NETWORK_ERROR;
    }
    finally
    {
      // The finally block runs on every return path, so the payload stream is closed and the
      // connection dropped even after a successful match.
      if (response != null)
      {
        response.release();
      }
    }

    // Reached only when the body contained neither keyword and no exception occurred.
    Log.e(
        TAG,
        "authenticateWithResult(): Internal error occurred. Response status="
        + (response != null ? response.getStatus() : "null"));

    return AuthResult.INTERNAL_ERROR;
  }

  /**
   * Server or network errors are only logged. The finally block always clears the local session
   * cookie, even when the logout request failed.
   */
  @Override
  public void removeAuthentication()
  {
    Response response = null;

    try
    {
      final Request request = createRequest();
      request.setMethod(Request.Method.POST);
      request.setPath("logout");

      response = request.execute();

      final Status status = response.getStatus();

      Log.i(TAG, "removeAuthentication(): Logout completed Response status=" + status);
    }
    catch (final IOException e)
    {
      Log.e(TAG, "removeAuthentication(): Caught exception.", e);
    }
    finally
    {
      if (response != null)
      {
        response.release();
      }

      clearSessionId();
    }

  }

  @Override
  public boolean authenticate() throws IOException
  {
    // Delegates with isLogout false, so this performs a login.
    return authenticate(false);
  }

  @Override
  public boolean authenticate(final boolean isLogout) throws IOException
  {
    // Logout always reports true, because removeAuthentication never signals failure.
    if (isLogout)
    {
      removeAuthentication();
      return true;
    }
    else
    {
      final AuthResult result = authenticateWithResult();
      return result == AuthResult.SUCCESS;
    }
  }

  @Override
  public void onTokenUpdated(final TokenType tokenType)
  {
    // Only logs the token type; no request or session state changes here.
    Log.d(TAG, "onTokenUpdated(): tokenType = " + tokenType);

    if ((tokenType != TokenType.USERNAME) && (tokenType != TokenType.PASSWORD)
        && (tokenType == TokenType.OAUTH_TOKEN))
    {
      // nothing is done for an updated OAuth token
    }
  }

  @Override
  public Request createRequest()
  {
    // Each call returns a fresh request. The inner class reads this service's config, context and
    // cookie manager when executed.
    return new MagnetRequest();
  }

  /**
   * One HTTP exchange per execute call; the method, path, headers and payload come from
   * AbstractRequest setters called beforehand.
   */
  public final class MagnetRequest
  extends AbstractRequest
  {

    public MagnetRequest()
    {
      // no-op
    }

    /**
     * Any exception, including runtime ones, is rethrown as an IOException. The caller owns the
     * returned response and must release it.
     */
    @Override
    public Response execute()
    throws IOException
    {
      try
      {
        final ConnectionConfig config = getConnectionConfig();
        final Context context = getContext();

        // The URI we use here is the concatenation of the fixed portion of the URI and the
        // portion composed into the request URI, if any.
        //
        final Uri uri = withAppendedPath(config.getUri(), getPath());

        // The URL is the base URI with the request path appended, e.g. base ".../rest" plus path
        // "login".
        final URL url = new URL(uri.toString());
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

       // Set the HTTPS validation.
       if (connection instanceof HttpsURLConnection) {
          // For HTTPS only, the hostname verifier supplied by the SslManager singleton replaces
          // the connection's default.
          final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
          final SslManager manager = SslManager.getInstance(context);
          httpsConnection.setHostnameVerifier(manager.getHostnameVerifier());
       }

        final MagnetDefaultSettings mms = MagnetDefaultSettings.getInstance(context);

        // Both timeouts come from the settings in milliseconds and apply to this connection only.
        connection.setConnectTimeout(mms.getHttpConnectTimeoutMillis());
        connection.setReadTimeout(mms.getHttpReadTimeoutMillis());

        connection.setDoInput(true);

        final Request.Method methodObj = getMethod();
        final String method = methodObj.name();

        Log.d(TAG, "MagnetRequest.execute(): request method=" + method);

        // The enum constant name is the HTTP verb, e.g. Request.Method.POST sends "POST".
        connection.setRequestMethod(method);

        final String userAgent = getUserAgent();
        connection.setRequestProperty(Header.USER_AGENT, userAgent);

        // Carries the base URI without the per-request path.
        connection.setRequestProperty(Header.MAGNET_BASE, config.getUri().toString());

        final String deviceId = DeviceIdGenerator.getUniqueDeviceId(context);

        connection.setRequestProperty(Header.MAGNET_DEVICE_ID, deviceId);

        final String requestContentType = getContentType();
        final String requestContentTransferEncoding = getContentTransferEncoding();

        // Content-Type and Content-Transfer-Encoding are sent only when set on the request.
        if (requestContentType != null)
        {
          connection.setRequestProperty(Header.CONTENT_TYPE, requestContentType);
        }

        if (requestContentTransferEncoding != null)
        {
          connection.setRequestProperty(Header.CONTENT_TRANSFER_ENCODING,
              requestContentTransferEncoding);
        }

        // Caller headers are applied after the defaults above. setRequestProperty replaces earlier
        // values, so a caller header with the same name, such as User-Agent, wins.
        final HashMap<String, String> headerMap = getHeaders();

        // Map the headers into the request.
        //
        final Set<Entry<String, String>> entrySet = headerMap.entrySet();

        for (final Entry<String, String> entry : entrySet)
        {
          String key = entry.getKey();
          final String value = entry.getValue();

          // A key with a mapping is renamed; otherwise the caller's key is kept as given.
          final String mappedKey = HEADER_MAP.get(key);

          if (mappedKey != null)
          {
            key = mappedKey;
          }

          connection.setRequestProperty(key, value);
        }

        // Add cookies to the request, if any.
        //
        final Uri baseUri = config.getUri();
        // Cookies are looked up by the base URI, not the full request URL, so every path under
        // this service sees the same cookie set.
        final URI bigUri = URI.create(baseUri.toString());
        final CookieManager cookieManager = getConnectionConfigManager().getCookieManager();

        final Map<String, List<String>> cookieMap = cookieManager.get(bigUri,
            connection.getRequestProperties());
        // CookieManager returns the applicable cookies under the "Cookie" key; a null or empty
        // list means nothing is added.
        final List<String> cookies = cookieMap.get(Header.COOKIE);

        if ((cookies != null) && (cookies.size() > 0))
        {
          Log.d(TAG, "MagnetRequest.execute() adding cookies to request.");
          // only the first cookie value is sent
          connection.setRequestProperty(Header.COOKIE, cookies.get(0));
        }

        // Verbose logging also dumps the request headers, the payload text and the response
        // headers.
        final boolean isDetailedLogging = Log.isLoggable(android.util.Log.VERBOSE);

        if (isDetailedLogging)
        {
          final Map<String, List<String>> requestHeaderMap = connection.getRequestProperties();
          final StringBuffer sb = new StringBuffer(
              "MagnetRequest.execute():\n    HTTP Request Headers: \n");

          final Set<Entry<String, List<String>>> requestHeaderEntrySet = requestHeaderMap.entrySet();

          for (final Entry<String, List<String>> entry : requestHeaderEntrySet)
          {
            sb.append("    ").append(entry.getKey()).append('=').append(entry.getValue())
            .append('\n');
          }

          Log.v(TAG, sb.toString());
        }

        // A body is written only when some payload form is set. If several are set, the string
        // wins, then the InputStream, then the byte array.
        if ((getPayloadString() != null) || (getPayloadBytes() != null) || (getPayloadInputStream() != null))
        {
          // Output must be enabled before getOutputStream is called below.
          connection.setDoOutput(true);
          OutputStream out = null;

          try
          {
            int bytesSent = 0;
            byte[] payloadBytes;
            String payloadBufferForDebug = null;

            if (getPayloadString() != null)
            {
              Log.d(TAG, "MagnetRequest.execute(): sending the request string payload");
              // Content-Length is set before the output stream is opened, because request headers
              // can't be changed once writing begins.
              payloadBytes = getPayloadString().getBytes();
              bytesSent = payloadBytes.length;
              connection.setRequestProperty("Content-Length", String.valueOf(bytesSent));
              out = new BufferedOutputStream(connection.getOutputStream());
              out.write(payloadBytes);
              if (isDetailedLogging)
              {
                 payloadBufferForDebug = getPayloadString();
              }
            }
            else if (getPayloadInputStream() != null)
            {
              /*
               * Handle the input streams by byte chunks.
               */
              Log.d(TAG, "MagnetRequest.execute(): sending the request InputStream payload");
              // No Content-Length is set for stream payloads, since their size is unknown until
              // the copy finishes.
              out = new BufferedOutputStream(connection.getOutputStream());
              final InputStream sourceIS = getPayloadInputStream();
              final BufferedInputStream bis = new BufferedInputStream(sourceIS);
              byte[] buffer;

              StringBuilder payloadStringBuilder = null;

              try
              {
                 buffer = new byte[BUFFER_SIZE];

                 if (isDetailedLogging)
                 {
                    payloadStringBuilder = new StringBuilder();
                 }

                 int count = 0;

                 // Copies in chunks of up to BUFFER_SIZE until read returns -1. bytesSent
                 // accumulates the total for the log line.
                 while ((count = bis.read(buffer)) >= 0)
                 {
                    out.write(buffer, 0, count);
                    bytesSent += count;

                    if (payloadStringBuilder != null)
                    {
                       payloadStringBuilder.append(new String(buffer, 0, count));
                    }
                 }

              }
              finally
              {
                  // Closing the buffered wrapper also closes the caller's source stream.
                  bis.close();
              }

              if (payloadStringBuilder != null)
              {
                  payloadBufferForDebug = payloadStringBuilder.toString();
              }

            }
            else if (getPayloadBytes() != null)
            {
              Log.d(TAG, "MagnetRequest.execute(): sending the request byte[] payload");
              payloadBytes = getPayloadBytes();
              // Only the configured window is sent; e.g. offset 4 and length 10 send bytes 4
              // through 13.
              bytesSent = getPayloadBytesLength();
              connection.setRequestProperty("Content-Length", String.valueOf(bytesSent));
              out = new BufferedOutputStream(connection.getOutputStream());
              out.write(payloadBytes, getPayloadBytesOffset(), bytesSent);
              if (isDetailedLogging)
              {
                 payloadBufferForDebug = new String(payloadBytes, getPayloadBytesOffset(), bytesSent);
              }
            }

            if(payloadBufferForDebug != null)
            {
               Log.v(
                     TAG,
                     "MagnetRequest.execute():\n    HTTP Request Payload: \n    "
                           + payloadBufferForDebug);
            }

            Log.d(TAG, "MagnetRequest.execute(): request bytes sent=" + bytesSent);
          }
          finally
          {
            // Flushing and closing here guarantees the full body is written before getResponseCode
            // is called.
            if (out != null)
            {
              out.flush();
              out.close();
            }
          }
        }

        // Sends the request if it isn't sent yet and blocks until the status line arrives.
        final int responseCode = connection.getResponseCode();

        Log.d(TAG, "MagnetRequest.execute(): response code = " + responseCode);

        // Integer division gives the status class; e.g. 404 / 100 = 4 and 201 / 100 = 2.
        final int httpCodeRange = responseCode / 100;

        // Stays ERROR for 1xx, 3xx, 5xx other than 500, and 4xx other than 401 and 403; a 418 is
        // only logged and also stays ERROR.
        Status status = Status.ERROR;

        if (httpCodeRange == 2)
        { // 200 -> 2??
          status = Status.SUCCESS;
        }
        else if (httpCodeRange == 4)
        {
          HashSet<TokenType> requiredTokens = null;

          final String extra = null;

          if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
          {
            // On 401 the AuthHandler is told that USERNAME and PASSWORD are needed, with a null
            // extra. The returned Action is only logged, and the request is not retried here.
            status = Status.AUTH_REQUIRED;

            requiredTokens = new HashSet<TokenType>();

            requiredTokens.add(TokenType.USERNAME);
            requiredTokens.add(TokenType.PASSWORD);

            final AuthHandler authHandler = getAuthHandler();

            final Action action = authHandler.onAuthRequired(getContext(), config, requiredTokens,
                extra);

            Log.d(TAG, "MagnetRequest.execute(): AuthHandler callback complete.  Action=" + action);
          }
          else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
          {
            // A 403 is reported as SERVER_ERROR, not AUTH_REQUIRED.
            status = Status.SERVER_ERROR;
          }
          else if (responseCode == 418)
          {
            // Version errors are unsupported in this client, only log a warning.
            Log.w(TAG, "MagnetRequest.execute(): Version issue detected but version error handling isn't supported on this client.");
          }

        }
        else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
          // Only exactly 500 is mapped here; other 5xx codes keep ERROR.
          status = Status.SERVER_ERROR;
        }

        final Map<String, List<String>> responseHeaderMap = connection.getHeaderFields();

        if (isDetailedLogging) {
          final StringBuffer sb = new StringBuffer(
          "MagnetRequest.execute():\n    HTTP Response Headers: \n");

          final Set<Entry<String, List<String>>> headerEntrySet = responseHeaderMap.entrySet();

          for (final Entry<String, List<String>> entry : headerEntrySet)
          {
            sb.append("    ").append(entry.getKey()).append('=').append(entry.getValue())
            .append('\n');
          }

          Log.v(TAG, sb.toString());
        }

        // Saves response cookies, such as the session cookie set by login, under the base URI so
        // that later requests and findCookie can see them.
        cookieManager.put(bigUri, responseHeaderMap);

        // The response keeps the connection so that release can disconnect it.
        MagnetResponse response = new MagnetResponse(responseHeaderMap,connection);

        response.setStatus(status);

        // The first Content-Type value replaces the constructor's "text/plain" default; if the
        // header is absent, the default stays.
        List<String> cTypes = response.getHeaders().get(Header.CONTENT_TYPE);

        if (cTypes != null)
        {
          response.setContentType(cTypes.get(0));
        }

        List<String> cTxEnc = response.getHeaders().get(Header.CONTENT_TRANSFER_ENCODING);

        if (cTxEnc != null)
        {
          response.setContentTransferEncoding(cTxEnc.get(0));
        }

        InputStream input = null;

        try
        {
          // getInputStream throws for error statuses, so the error stream is used for the payload
          // instead.
          input = new BufferedInputStream(connection.getInputStream());
        }
        catch (final Exception ex)
        {
          input = new BufferedInputStream(connection.getErrorStream());
        }

        response.setPayload(input);

        return response;
      }
      catch (final Exception ex)
      {
        // Wrapping keeps the cause, so callers can still inspect the original exception.
        throw new IOException(ex);
      }
    }

  }

  /**
   * Pairs the response headers and payload with the live connection they came from.
   */
  public final class MagnetResponse
  extends AbstractResponse
  {
    private HttpURLConnection mConnection;

    MagnetResponse(final Map<String, List<String>> headers, final HttpURLConnection connection)
    {
      super(headers);
      mConnection = connection;

      // Default content type that execute overrides when the server sends a Content-Type header.
      setContentType("text/plain");
    }

    @Override
    public void release()
    {
      // Closes the payload first and ignores close errors, then disconnects the connection in
      // every case.
      final InputStream is = getPayload();

      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (final IOException e)
        {
          // ignored
        }
      }

      mConnection.disconnect();
    }

  }

  /**
   * The result is built once and cached under the instance lock. An example value is "pkg/12
   * My_Project/1.0 com.priraro/2.0 android/<release> (<vm>/<vmver>;<sdk>;<maker>;<model>)
   * <os>/<osver> (<arch>)".
   */
  private synchronized String getUserAgent()
  {
    // The check and the build run under the instance lock, so concurrent first calls build the
    // string once.
    if (mUserAgent == null)
    {
      // Get Application info first to format User-Agent
      final Context context = getContext();

      try
      {
        final StringBuilder userAgent = new StringBuilder();

        final String packageName = context.getPackageName();

        final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

        final MagnetDefaultSettings mms = MagnetDefaultSettings.getInstance(context);

        final int versionCode = packageInfo.versionCode;

        // Start with packageName/versionCode
        //
        userAgent.append(packageName).append('/').append(versionCode).append(" ");

        // Spaces become underscores so that each name/version pair stays a single token; e.g. "My
        // Project" becomes "My_Project".
        userAgent.append(mms.getProjectName().trim().replace(' ', '_')).append('/')
        .append(mms.getProjectVersion().trim().replace(' ', '_')).append(' ');

        userAgent.append("com.priraro/").append(BuildInfo.getSdkVersion().trim().replace(' ', '_'))
        .append(' ');

        // Device values from Build are appended raw, without the underscore normalisation used for
        // the system properties.
        userAgent.append("android/").append(Build.VERSION.RELEASE).append(" (")
        .append(getNormalizedSystemProperty("java.vm.name")).append('/')
        .append(getNormalizedSystemProperty("java.vm.version")).append(';')
        .append(Build.VERSION.SDK_INT).append(';').append(Build.MANUFACTURER).append(';')
        .append(Build.MODEL).append(") ");

        userAgent.append(getNormalizedSystemProperty("os.name")).append('/')
        .append(getNormalizedSystemProperty("os.version")).append(" (")
        .append(getNormalizedSystemProperty("os.arch")).append(')');

        mUserAgent = userAgent.toString();

        Log.d(TAG, "getUserAgent(): User-Agent: " + mUserAgent);
      }
      catch (final NameNotFoundException e)
      {
        Log.e(TAG, "getUserAgent(): Unable to find package info for package: "
            + context.getPackageName(), e);

        // The fallback is not cached, so the next call tries to build the string again.
        return "UNKNOWN";
      }

    }

    return mUserAgent;
  }

  /**
   * Get system property.
   *
   * @param key
   *        the system property key
   *
   * @return a String, whitespace trimmed and spaces replaced by '_', or the key followed by
   *         "_not_found" if the property is missing or blank. Never null.
   */
  private String getNormalizedSystemProperty(final String key)
  {
    final String property = System.getProperty(key);

    if ((property == null) || property.trim().isEmpty())
    {
      // A missing or blank property yields a marker, e.g. "os.arch_not_found", so the User-Agent
      // never contains "null".
      return key + "_not_found";
    }

    return property.trim().replace(' ', '_');
  }

  @Override
  public String getSessionId()
  {
    // Returns the value of the cookie chosen by findCookie, or null when no session cookie matches
    // this service's host and path.
    final HttpCookie cookie = findCookie();
    String sessionId = null;
    if (cookie != null)
    {
      sessionId = cookie.getValue();
    }
    return sessionId;
  }

  @Override
  public void clearSessionId()
  {
    // Removes only the session cookie, under the same base URI used to store it; any other cookies
    // stay in the store.
    final Uri baseUri = getConnectionConfig().getUri();
    final URI bigUri = URI.create(baseUri.toString());
    final HttpCookie cookie = findCookie();
    if (cookie != null)
    {
      final CookieManager cookieManager = getConnectionConfigManager().getCookieManager();
      cookieManager.getCookieStore().remove(bigUri, cookie);
    }
  }

  /**
   * Finds the {@link MagnetRestConnectionService.Header#SESSION_ID} cookie applicable for this
   * {@link ConnectionService}. If multiple apply, the one with the longest matching path is used. Note
   * that the path matching algorithm may be incorrect, but it works for most web servers.
   *
   * @return an {@link HttpCookie} with the {@link MagnetRestConnectionService.Header#SESSION_ID} name
   *         key. May be null.
   */
  private HttpCookie findCookie()
  {
    final CookieManager cookieManager = getConnectionConfigManager().getCookieManager();
    final List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();

    // Starting at 0 with a strict greater-than test means a cookie with an empty path is never
    // chosen, and on equal path lengths the first cookie found is kept.
    int bestMatchLen = 0;
    HttpCookie result = null;
    for (final HttpCookie cookie : cookies)
    {
      if (cookie.getName().equals(Header.SESSION_ID))
      {
        // The domain must equal the base host exactly, ignoring case; a parent-domain cookie with
        // a leading dot does not match.
        final String domain = cookie.getDomain();
        final String path = cookie.getPath();
        final Uri baseUri = getConnectionConfig().getUri();
        if (domain.equalsIgnoreCase(baseUri.getHost()))
        {
          // Longest prefix wins; e.g. for base path "/mms/api", a cookie with path "/mms" (length
          // 4) beats one with "/" (length 1).
          if ((path.length() > bestMatchLen) && baseUri.getPath().startsWith(path))
          {
            bestMatchLen = path.length();

            result = cookie;
          }
        }
      }
    }

    return result;
  }
}
