package com.priraro.android.mms.connection;

import com.priraro.android.mms.connection.ConnectionService.Request;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Base of the {@link Request}s: keeps what the setters set for {@link #execute()} to send. The
 * method is GET until set.
 */
public abstract class AbstractRequest implements Request {
  private String mPath;
  private Method mMethod = Method.GET;
  private final HashMap<String, String> mHeaders = new HashMap<String, String>();
  private String mContentType;
  private String mContentTransferEncoding;
  private String mPayloadString;
  private InputStream mPayloadInputStream;
  private byte[] mPayloadBytes;
  private int mPayloadBytesOffset;
  private int mPayloadBytesLength;

  @Override
  public void setPath(String path) {
    mPath = path;
  }

  /**
   * @return the path to append to the connection's URI; may be null
   */
  public String getPath() {
    return mPath;
  }

  @Override
  public void setMethod(Method method) {
    mMethod = method;
  }

  /**
   * @return the HTTP method
   */
  public Method getMethod() {
    return mMethod;
  }

  @Override
  public void setHeader(String header, String value) {
    mHeaders.put(header, value);
  }

  @Override
  public void addHeaders(HashMap<String, String> headers) {
    mHeaders.putAll(headers);
  }

  @Override
  public void setHeaders(HashMap<String, String> headers) {
    mHeaders.clear();
    mHeaders.putAll(headers);
  }

  @Override
  public void removeHeader(String header) {
    mHeaders.remove(header);
  }

  /**
   * @return the caller's headers (the map itself)
   */
  public HashMap<String, String> getHeaders() {
    return mHeaders;
  }

  @Override
  public void setContentType(String contentType) {
    mContentType = contentType;
  }

  /**
   * @return the content type of the payload; may be null
   */
  public String getContentType() {
    return mContentType;
  }

  @Override
  public void setContentTransferEncoding(String encodingType) {
    mContentTransferEncoding = encodingType;
  }

  /**
   * @return the transfer encoding of the payload; may be null
   */
  public String getContentTransferEncoding() {
    return mContentTransferEncoding;
  }

  @Override
  public void setPayload(InputStream payload) {
    mPayloadInputStream = payload;
  }

  @Override
  public void setPayload(String payload) {
    mPayloadString = payload;
  }

  @Override
  public void setPayload(byte[] bytes, int off, int len) {
    mPayloadBytes = bytes;
    mPayloadBytesOffset = off;
    mPayloadBytesLength = len;
  }

  /**
   * @return the string payload; may be null
   */
  public String getPayloadString() {
    return mPayloadString;
  }

  /**
   * @return the stream payload; may be null
   */
  public InputStream getPayloadInputStream() {
    return mPayloadInputStream;
  }

  /**
   * @return the byte array of the bytes payload; may be null
   */
  public byte[] getPayloadBytes() {
    return mPayloadBytes;
  }

  /**
   * @return the offset of the bytes payload in its array
   */
  public int getPayloadBytesOffset() {
    return mPayloadBytesOffset;
  }

  /**
   * @return the length of the bytes payload
   */
  public int getPayloadBytesLength() {
    return mPayloadBytesLength;
  }
}
