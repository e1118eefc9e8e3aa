package com.priraro.android.mms.connection;

import com.priraro.android.mms.connection.ConnectionService.Response;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the {@link Response}s: keeps the status, headers, content type, transfer encoding and
 * payload that the request sets. Header names are looked up ignoring case, as HTTP has them.
 */
public abstract class AbstractResponse implements Response {
  /**
   * Orders header names ignoring case, with the null name (the status line) first.
   */
  private static final Comparator<String> HEADER_NAME_ORDER = new Comparator<String>() {
    @Override
    public int compare(String a, String b) {
      if (a == null || b == null) {
        return (a == null) ? ((b == null) ? 0 : -1) : 1;
      }
      return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }
  };

  private final Map<String, List<String>> mHeaders;
  private Status mStatus;
  private String mContentType;
  private String mContentTransferEncoding;
  private InputStream mPayload;

  /**
   * @param headers the response headers; the status line is under the null key, as
   *        {@link java.net.HttpURLConnection#getHeaderFields()} gives it
   */
  protected AbstractResponse(Map<String, List<String>> headers) {
    mHeaders = new TreeMap<String, List<String>>(HEADER_NAME_ORDER);
    mHeaders.putAll(headers);
  }

  @Override
  public Status getStatus() {
    return mStatus;
  }

  /**
   * @param status the status of the response
   */
  protected void setStatus(Status status) {
    mStatus = status;
  }

  /**
   * Reads the code from the status line, e.g. 401 from "HTTP/1.1 401 Unauthorized".
   *
   * @return the HTTP response code, or -1 if the headers hold no valid status line
   */
  @Override
  public int getResponseCode() {
    List<String> statusLine = mHeaders.get(null);
    if (statusLine == null || statusLine.isEmpty()) {
      return -1;
    }
    String[] parts = statusLine.get(0).trim().split(" +");
    try {
      return (parts.length > 1) ? Integer.parseInt(parts[1]) : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * @return the response headers, by name ignoring case
   */
  @Override
  public Map<String, List<String>> getHeaders() {
    return mHeaders;
  }

  @Override
  public String getContentType() {
    return mContentType;
  }

  /**
   * @param contentType the content type of the payload
   */
  protected void setContentType(String contentType) {
    mContentType = contentType;
  }

  @Override
  public String getContentTransferEncoding() {
    return mContentTransferEncoding;
  }

  /**
   * @param contentTransferEncoding the transfer encoding of the payload
   */
  protected void setContentTransferEncoding(String contentTransferEncoding) {
    mContentTransferEncoding = contentTransferEncoding;
  }

  @Override
  public InputStream getPayload() {
    return mPayload;
  }

  /**
   * @param payload the body of the response
   */
  protected void setPayload(InputStream payload) {
    mPayload = payload;
  }
}
