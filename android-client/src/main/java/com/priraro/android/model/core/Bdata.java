package com.priraro.android.model.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Binary data and its media type, held either as a stream of a known length or as bytes.
 */
public class Bdata {
  private final InputStream mStream;
  private final byte[] mBytes;
  private final String mMimeType;
  private final long mLength;

  /**
   * Data read from a stream.
   *
   * @param stream the data; it is handed out as is by {@link #getInputStream()}
   * @param mimeType the media type of the data, e.g. "image/png"
   * @param length the length of the data in bytes, as the caller knows it
   */
  public Bdata(InputStream stream, String mimeType, long length) {
    mStream = stream;
    mBytes = null;
    mMimeType = mimeType;
    mLength = length;
  }

  /**
   * Data held in memory.
   *
   * @param bytes the data
   * @param mimeType the media type of the data
   */
  public Bdata(byte[] bytes, String mimeType) {
    mStream = null;
    mBytes = bytes;
    mMimeType = mimeType;
    mLength = bytes.length;
  }

  /**
   * @return the data as a stream: the stream given at construction, or a new stream over the bytes
   */
  public InputStream getInputStream() {
    if (mBytes != null) {
      return new ByteArrayInputStream(mBytes);
    }
    return mStream;
  }

  /**
   * @return the media type of the data
   */
  public String getMimeType() {
    return mMimeType;
  }

  /**
   * @return the length of the data in bytes, as given at construction
   */
  public long getLength() {
    return mLength;
  }
}
