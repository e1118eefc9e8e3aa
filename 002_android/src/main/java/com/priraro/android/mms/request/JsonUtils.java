package com.priraro.android.mms.request;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Probes for JSON content in streams.
 */
public class JsonUtils {

  private JsonUtils() {
  }

  /**
   * Tells whether a stream holds a JSON object or array: its first byte other than white space is
   * '{' or '['. The bytes read up to that one are consumed.
   *
   * @param is the stream
   * @param markAndReset whether to mark the stream first and reset it after the probe (the stream
   *     must then support mark); with false the caller rewinds it if needed
   * @return true for a JSON object or array
   */
  public static boolean isInputStreamJson(InputStream is, boolean markAndReset) throws IOException {
    if (markAndReset) {
      is.mark(Integer.MAX_VALUE);
    }
    int c;
    do {
      c = is.read();
    } while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
    if (markAndReset) {
      is.reset();
    }
    return c == '{' || c == '[';
  }

  /**
   * Skips what precedes the JSON content of a stream: every byte before its first '{' or '['.
   *
   * @param is the stream, read in UTF-8
   * @return a Gson reader positioned at the start of the JSON content, or null if the stream has
   *     no '{' or '['
   */
  public static JsonReader seekToMagnetJsonStart(InputStream is) throws IOException {
    PushbackInputStream pis = new PushbackInputStream(is, 1);
    int c;
    do {
      c = pis.read();
    } while (c >= 0 && c != '{' && c != '[');
    if (c < 0) {
      return null;
    }
    pis.unread(c);
    return new JsonReader(new InputStreamReader(pis, StandardCharsets.UTF_8));
  }
}
