package com.priraro.android.mms.connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code ConnectionService} defines the interface for connection services. Implementations of this
 * class should handle any and all authentication and communication with the back-end server.<br>
 * <br>
 * ConnectionService implements support for connections (the {@link ConnectionService} interface) of
 * various types (WebService, XMPP) and use various authentication mechanisms (OAuth, username /
 * password, other attributes like access code, device id, etc). {@link ConnectionService} uses the
 * support provided by the {@link ConnectionConfigManager} to store/retrieve the connection settings
 * and extended authHandler support.
 */
public interface ConnectionService {

    /**
     * Creates an empty {@code Request} instance (according to the connection config which is
     * tied to this instance). The calling client object can then build the complete request and
     * execute it on the server, returning a {@code Response} to the client.
     *
     * @return The request object
     */
    public Request createRequest();

    /**
     * authenticate performs authentication on the connection config tied to this instance. A
     * subclass may implement authentication in its own way.
     *
     * @return boolean If the authentication was successful
     * @throws IOException
     */
    public boolean authenticate() throws IOException;

    /**
     * Returns the SessionId for the connection (after authenticating).
     *
     * @return String A SessionId or {@code null} if not available.
     */
    String getSessionId();

    /**
     * Clears the cache Session Identifier so that on the subsequent create/send requests, the
     * authentication will take place before being made. You may opt to clear out the session id if
     * there is any reason to believe that it is out-of-sync with the backend (appears to not work,
     * login performed on a browser, etc).
     */
    void clearSessionId();

    /**
     * Outcome type returned by authenticateWithResult().
     */
    public static enum AuthResult {
        SUCCESS, INVALID_CREDENTIALS, NETWORK_ERROR, INTERNAL_ERROR
    };

    /**
     * Tries to login with username and password and returns the result
     */
    public AuthResult authenticateWithResult();

    /**
     * Remove all authentication information about this config and return to a "logged out" state.
     */
    public void removeAuthentication();

    /**
     * This method is used to notify the {@code ConnectionService} that one of the tokens has been
     * re-written and the service should invalidate the cached credentials (if cached).
     *
     * @param tokenType
     *            - the incoming token type which has been re-written
     */
    public void onTokenUpdated(ConnectionConfigManager.AuthHandler.TokenType tokenType);

    /**
     * This method is used to perform authentication on a "just in time" situation (on
     * {@code create} or {@code send} calls if there is no actively-cached SessionId for the
     * connection (which is represented by this connectionConfig) or if refresh is {@code true}.
     *
     * @param refresh
     *            - reauthenticate even if our cache session isn't flagged as invalid
     * @return True is authentication was performed successfully, otherwise false
     * @throws IOException
     */
    public boolean authenticate(boolean refresh) throws IOException;

    /**
     * {@code Request} defines the interface for a MBaaS connection request. This interface defines
     * the modification methods. This class is always returned from
     * {@link ConnectionService#createRequest()} call.
     */
    public static interface Request {
        /**
         * Sets the URL path for the request.
         *
         * @param path
         *            - URL path
         */
        public void setPath(String path);

        /**
         * Defines the available HTTP methods to be used with the request.
         */
        public enum Method {
            /**
             * Only these seven verbs can be set on a Request; PATCH and CONNECT have no constant.
             */
            GET, POST, PUT, DELETE, OPTIONS, HEAD, TRACE
        }

        /**
         * Sets the HTTP method to be used for the request.
         *
         * @param method
         *            - HTTP method
         */
        public void setMethod(Method method);

        /**
         * Sets the header for the request.
         *
         * @param name
         *            - header name
         * @param value
         *            - header value
         */
        public void setHeader(String name, String value);

        /**
         * Adds multiple headers to the request.  This merges the headers with the
         * current headers.
         *
         * @param headers
         *            - headers
         */
        public void addHeaders(HashMap<String, String> headers);

        /**
         * Sets multiple headers to the request.  This will clear all existing headers
         * and only use these.
         *
         * @param headers
         *            - headers
         */
        public void setHeaders(HashMap<String, String> headers);

        /**
         * Removes the header for the request with the specified name.
         *
         * @param name
         *            - header name
         */
        public void removeHeader(String name);

        /**
         * Sets the content type for the request.
         *
         * @param contentType
         *            - The application type used for header ("Content-Type");
         */
        public void setContentType(String contentType);

        /**
         * Sets the content transfer encoding type for the request.
         *
         * @param contentTransferEncoding
         *            - The content transfer encoding used for header ("Content-Transfer-Encoding")
         */
        public void setContentTransferEncoding(String contentTransferEncoding);

        /**
         * Sets the request payload for the request as a stream of binary data.
         *
         * @param payloadStream
         *            - payload stream
         */
        public void setPayload(InputStream payloadStream);

        /**
         * Sets the request payload for the request as a string of data.
         *
         * @param payloadString
         *            - payload string
         */
        public void setPayload(String payloadString);

        /**
         * Sets the request payload for the request as a buffer of data. This method is the used for
         * payload (other than those specified through {@link #setPayload(InputStream)} and
         * {@link #setPayload(String)} ). If there have been multiple payload set through setXXX()
         * methods, this one should take the highest precedence, which means the write request
         * should ignore other payload.
         *
         * @param payloadBuffer
         *            - the content of the payload
         * @param offset
         *            - the offset of the payload buffer
         * @param length
         *            - the size of the payload in the buffer
         */
        public void setPayload(byte[] payloadBuffer, int offset, int length);

        /**
         * Executes the request. This will make the request against the server and will in turn, if
         * authorized, return the response. Implementation of this method generally construct the
         * payload and the authentication headers before start making the actual service call.
         *
         * @return The response returned by the service
         * @throws IOException
         */
        public Response execute() throws IOException;
    }

    /**
     * {@code Response} interface defines the connection methods to access the response from a
     * server call. This class is generally returned from {@link Request#execute()} call.
     */
    public static interface Response {

        /**
         * Describes the {@link Status} enum constants that will indicate the outcome status of a
         * server call.
         */
        public enum Status {
            /**
             * Indicates that the server call was successful.
             */
            SUCCESS,

            /**
             * Indicates that the server call failed due to authentication error. This is usually
             * due to invalid credentials specified by user.
             */
            AUTH_REQUIRED,

            /**
             * Indicates that the server call failed due to an error. This could especially be when
             * we couldn't contact the server due to network error.
             */
            ERROR,

            /**
             * Indicates that the server call failed due to some error internal to the server.
             */
            SERVER_ERROR,

        }

        /**
         * Returns the status of the response, indicating the outcome of the server call.
         *
         * @return Status of the server call. This can be one of the {@link Status} enum constants.
         */
        public Status getStatus();

        /**
         * Returns the headers of the response from the server call.
         *
         * @return A {@link Map} object that contains all the response headers.
         */
        public Map<String, List<String>> getHeaders();

        /**
         * Returns the content type of the reponse returned from the server call.
         *
         * @return A string containing the content type.
         */
        public String getContentType();

        /**
         * Returns the content transfer encoding of the reponse returned from the server call.
         *
         * @return A string containing the content transfer encoding.
         */
        public String getContentTransferEncoding();

        /**
         * Returns the payload of the response returned by server call as a stream of binary data.
         *
         * @return An {@link InputStream} that contains the binary data from the reponse
         */
        public InputStream getPayload();

        /**
         * Release any resources taken up by this Response.  Not doing a release on the
         * Response may cause resources to not be cleaned up or result in lingering
         * data that is retrieved.
         */
        void release();

    }

};
