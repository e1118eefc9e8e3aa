package com.priraro.android.mms.request.marshall;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A {@link JsonReaderAdapter} over Gson's {@link JsonReader}, reading UTF-8 JSON from a stream.
 * Nothing is read from the stream before the first token is asked for.
 */
public class GsonStreamReader implements JsonReaderAdapter {
  private final JsonReader mReader;

  /**
   * @param is the JSON input
   */
  public GsonStreamReader(InputStream is) {
    mReader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
  }

  /**
   * @return the underlying Gson reader, positioned where this adapter left it
   */
  public JsonReader getReader() {
    return mReader;
  }

  /**
   * @return the code of the next token, which is not consumed: 0 value, 1 begin object, 2 end
   *     object, 3 begin array, 4 end array, 5 name, 6 null, 7 end of document
   * @throws MarshallingException if the input cannot be read
   */
  public int getTokenType() throws MarshallingException {
    JsonToken token;
    try {
      token = mReader.peek();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
    switch (token) {
      case BEGIN_OBJECT:
        return 1;
      case END_OBJECT:
        return 2;
      case BEGIN_ARRAY:
        return 3;
      case END_ARRAY:
        return 4;
      case NAME:
        return 5;
      case NULL:
        return 6;
      case END_DOCUMENT:
        return 7;
      default:
        return 0;
    }
  }

  /** Consumes the beginning of an object. */
  public void consumeStart() throws MarshallingException {
    try {
      mReader.beginObject();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /** Consumes the end of an object. */
  public void consumeEnd() throws MarshallingException {
    try {
      mReader.endObject();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /** Consumes the beginning of an array. */
  public void consumeStartArray() throws MarshallingException {
    try {
      mReader.beginArray();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /** Consumes the end of an array. */
  public void consumeEndArray() throws MarshallingException {
    try {
      mReader.endArray();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /** Consumes a null. */
  public void consumeNull() throws MarshallingException {
    try {
      mReader.nextNull();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /**
   * @return the name of the next property, which is consumed
   */
  public String getAttributeName() throws MarshallingException {
    try {
      return mReader.nextName();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /**
   * Consumes the next value.
   *
   * @return its text: a string, a number or boolean as written, or null for a JSON null
   */
  public String getAttributeContent() throws MarshallingException {
    try {
      switch (mReader.peek()) {
        case NULL:
          mReader.nextNull();
          return null;
        case BOOLEAN:
          return String.valueOf(mReader.nextBoolean());
        default:
          return mReader.nextString();
      }
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /**
   * Consumes the next value, to be converted by the caller into the given class.
   *
   * @param targetClass the class the caller converts the text into
   * @return its text, as {@link #getAttributeContent()} gives it
   */
  public String getAttributeContent(Class<?> targetClass) throws MarshallingException {
    return getAttributeContent();
  }

  /**
   * Consumes the content of a binary data object: its Base64 text.
   *
   * @return the Base64 text
   */
  public String getBdataContent() throws MarshallingException {
    return getAttributeContent();
  }
}
