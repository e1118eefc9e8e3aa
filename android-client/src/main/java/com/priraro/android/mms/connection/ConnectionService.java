package com.priraro.android.mms.connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service provides the capability to make HTTP request against a specified backend.
 * User can take advantage of the underlying authentication, token refresh capabilities etc. which are by default provided by
 * the service.
 *
 */
public interface ConnectionService {

  /**
   * Result from the authentication call.
   */
  public enum AuthResult {
    /**
     * Authenticated successfully and tokens are available for making requests via this service.
     */
    SUCCESS,
    /**
     * Username/password provided were incorrect.
     */
    INVALID_CREDENTIALS,
    /**
     * Auth request couldn't be made due to network error.
     */
    NETWORK_ERROR,
    /**
     * Auth request was rejected due to internal errors.
     */
    INTERNAL_ERROR
  }

  /**
   * Request represents the desired HTTP request.
   * Instances of this can be obtained via {@link ConnectionService#createRequest()}.
   */
  public interface Request {

    /**
     * HTTP request methods
     */
    public enum Method {
      /**
       * Only these seven verbs can be passed to setMethod. A verb with no constant here, such as
       * PATCH or CONNECT, cannot be requested through a Request, and a new constant reaches every
       * Request implementation through setMethod.
       */
      GET, POST, PUT, DELETE, OPTIONS, HEAD, TRACE
    };

    /**
     * Sets the path to the resource.
     *
     * @param path - path to backend resource
     */
    public void setPath(String path);

    /**
     * Sets the HTTP method this request will use.
     *
     * @param method  - HTTP method.
     */
    public void setMethod(Method method);

    /**
     * Sets a header.
     *
     * @param header - name of the header
     * @param value - value of the header
     */
    public void setHeader(String header, String value);

    /**
     * Adds a group of headers.
     *
     * @param headers - headers to add
     */
    public void addHeaders(HashMap<String, String> headers);

    /**
     * Sets a group of headers.
     *
     * @param headers - headers to set
     */
    public void setHeaders(HashMap<String, String> headers);

    /**
     * Removes a header.
     *
     * @param header - header to be removed.
     */
    public void removeHeader(String header);

    /**
     * Sets the content type.
     *
     * @param contentType
     */
    public void setContentType(String contentType);

    /***
     * Sets the encoding type of the payload
     *
     * @param encodingType
     */
    public void setContentTransferEncoding(String encodingType);

    /***
     * Sets the payload.
     *
     * @param payload
     */
    public void setPayload(InputStream payload);

    /**
     * Sets the payload.
     *
     * @param payload - sets the payload string
     */
    public void setPayload(String payload);

    /**
     * Sets the payload.
     *
     * @param bytes
     * @param off
     * @param len
     */
    public void setPayload(byte[] bytes, int off, int len);

    /**
     * Executes the request.
     * @return {@link Response} object containing the response from the HTTP request.
     * @throws java.io.IOException
     */
    public Response execute() throws IOException;

  }

  /**
   * Response represents the result from a call to {@link Request#execute()} HTTP request.
   */
  public interface Response {

    /**
     * Defines status of the response.
     */
    public enum Status {
      /**
       * Request was successful.
       */
      SUCCESS,
      /**
       * Authentication was required
       */
      AUTH_REQUIRED,
      /**
       * Request resulted in an error.
       */
      ERROR,
      /**
       * Request reached the server, but server encountered an error trying to fulfill a valid request.
       */
      SERVER_ERROR
    };

    /**
     * Get the status of the HTTP request.
     *
     * @return the status of the response.
     */
    public Status getStatus();

    /**
     * Get response code received.
     *
     * @return the HTTP response code.
     */
    public int getResponseCode();

    /**
     * Get the list of headers supplied in response.
     *
     * @return a set of headers.
     */
    public Map<String, List<String>> getHeaders();

    /**
     * Get the content type of the response
     *
     * @return The full content type string as returned in response or null.
     */
    public String getContentType();

    /**
     * Get the content transfer encoding type if any
     *
     * @return The full content transfer encoding type string as returned in response or null.
     */
    public String getContentTransferEncoding();

    /**
     * Get content payload as returned in response
     *
     * @return the content stream
     */
    public InputStream getPayload();

    /**
     * Clean up any resources associated with the request.
     */
    public void release();
  }

  /**
   * Triggers authentication with the server.
   * Users may invoke this method if they want to authenticate
   * the user separately via UI or upfront based on application settings.
   *
   * Developer will need to customize the action against response code 401 in the {@link ConnectionConfigManager.AuthHandler}.
   *
   * @return true - if authentication was successful and tokens are available for subsequent requests, false otherwise.
   * @throws java.io.IOException
   */
  public boolean authenticate() throws IOException;

  /**
   * Authenticates with the server, or logs out of it.
   *
   * @param isLogout if true, logs out of the server and removes the authentication; otherwise
   *                 authenticates with the saved tokens.
   * @return true if authentication (or logout) was successful, false otherwise.
   * @throws java.io.IOException
   * @see #authenticate()
   */
  public boolean authenticate(boolean isLogout) throws IOException;

  /**
   * Similar to {@link #authenticate()} but provides result of authentication.
   *
   * @see #authenticate()
   * @return {@link ConnectionService.AuthResult} containing result of authentication.
   */
  public AuthResult authenticateWithResult();

  /**
   * Removes authentication tokens (Synonymous with logout).
   * Users of this service maybe required to authenticate again via {@link #authenticate()}
   * or {@link #authenticateWithResult()} calls.
   *
   * @see #authenticate()
   */
  public void removeAuthentication();

  /**
   * Creates a request to be invoked against the backend.
   */
  public Request createRequest();

  /**
   * Invoked when a token changes
   *
   * @param type type of the token
   */
  public void onTokenUpdated(ConnectionConfigManager.AuthHandler.TokenType type);

  /**
   * Get the current session id
   *
   * @return current session id.
   */
  public String getSessionId();

  /**
   * Clear the current session Id
   */
  public void clearSessionId();
}
