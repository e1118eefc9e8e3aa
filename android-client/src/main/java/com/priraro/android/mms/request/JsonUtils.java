package com.priraro.android.mms.request;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
   * Skips what precedes the JSON content of a stream: every byte before its first '{' or '['. When
   * that content is a result wrapper, an object whose first key is "result", the reader is
   * positioned at the value of "result" instead.
   *
   * @param is the stream, read in UTF-8
   * @return a Gson reader positioned at the start of the JSON content, or at the value of its
   *     "result", or null if the stream has no '{' or '['
   */
  public static JsonReader seekToMagnetJsonStart(InputStream is) throws IOException {
    BufferedInputStream bis = new BufferedInputStream(is);
    int c;
    do {
      bis.mark(Integer.MAX_VALUE);
      c = bis.read();
    } while (c >= 0 && c != '{' && c != '[');
    if (c < 0) {
      return null;
    }
    bis.reset();
    JsonReader reader = new JsonReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
    if (c == '{') {
      reader.beginObject();
      if (reader.hasNext() && "result".equals(reader.nextName())) {
        return reader;
      }
      // not a wrapper: read the object from its start
      bis.reset();
      reader = new JsonReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
    }
    return reader;
  }
}
