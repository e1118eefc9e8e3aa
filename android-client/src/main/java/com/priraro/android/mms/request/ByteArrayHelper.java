package com.priraro.android.mms.request;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte array, stream and Base64 helpers. Base64 text is written on one line, with padding.
 */
public class ByteArrayHelper {
  private static final int BUFFER_SIZE = 8192;

  private ByteArrayHelper() {
  }

  /**
   * @param bytes the data
   * @return its Base64 text
   */
  public static String toBase64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  /**
   * @param base64 Base64 text, which may hold line breaks
   * @return the decoded data
   * @throws IllegalArgumentException if the text is not Base64
   */
  public static byte[] fromBase64(String base64) {
    return Base64.decode(base64, Base64.DEFAULT);
  }

  /**
   * @param is a stream of Base64 text
   * @return a stream of the decoded data
   */
  public static InputStream getBase64InputStream(InputStream is) {
    return new Base64InputStream(is, Base64.DEFAULT);
  }

  /**
   * Encodes a stream into Base64 text, then closes the output (which writes the last group).
   *
   * @param is the data
   * @param os where the Base64 text goes
   */
  public static void toBase64OutputStream(InputStream is, OutputStream os) throws IOException {
    toOutputStream(is, new Base64OutputStream(os, Base64.NO_WRAP));
  }

  /**
   * Copies a stream to its end into an output stream, then closes the output.
   *
   * @param is the input
   * @param os the output
   */
  public static void toOutputStream(InputStream is, OutputStream os) throws IOException {
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      int count;
      while ((count = is.read(buffer)) >= 0) {
        os.write(buffer, 0, count);
      }
    } finally {
      os.close();
    }
  }

  /**
   * @param is a stream, read to its end
   * @return its bytes
   */
  public static byte[] toByteArray(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    toOutputStream(is, bos);
    return bos.toByteArray();
  }

  /**
   * @param bytes boxed bytes, none null
   * @return the same bytes unboxed
   */
  public static byte[] toByteArrayFromByteWrapperArray(Byte[] bytes) {
    byte[] result = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      result[i] = bytes[i];
    }
    return result;
  }

  /**
   * @param bytes bytes
   * @return the same bytes boxed
   */
  public static Byte[] toByteWrapperArray(byte[] bytes) {
    Byte[] result = new Byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      result[i] = bytes[i];
    }
    return result;
  }
}
