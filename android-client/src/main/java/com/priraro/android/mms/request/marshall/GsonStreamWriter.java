package com.priraro.android.mms.request.marshall;

import com.google.gson.stream.JsonWriter;
import com.priraro.android.mms.request.ByteArrayHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * A {@link JsonWriterAdapter} over Gson's {@link JsonWriter}, writing UTF-8 JSON to a stream.
 */
public class GsonStreamWriter implements JsonWriterAdapter {
  private final JsonWriter mWriter;

  /**
   * @param os the JSON output
   */
  public GsonStreamWriter(OutputStream os) {
    mWriter = new JsonWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
  }

  /**
   * @return the underlying Gson writer; closing it flushes and closes the output stream
   */
  public JsonWriter getJsonWriter() {
    return mWriter;
  }

  /** Begins an object. */
  public void startObject() throws MarshallingException {
    try {
      mWriter.beginObject();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /** Ends the current object. */
  public void endObject() throws MarshallingException {
    try {
      mWriter.endObject();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  @Override
  public void startArray(String name) throws MarshallingException {
    writeFieldName(name);
    beginArray();
  }

  /** Begins an array with no name, e.g. a top-level array or an array element. */
  public void beginArray() throws MarshallingException {
    try {
      mWriter.beginArray();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  @Override
  public void endArray() throws MarshallingException {
    try {
      mWriter.endArray();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  @Override
  public void writeFieldName(String name) throws MarshallingException {
    try {
      mWriter.name(name);
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  @Override
  public void writeFieldValue(Object value) throws MarshallingException {
    try {
      if (value == null) {
        mWriter.nullValue();
      } else if (value instanceof Number) {
        mWriter.value((Number) value);
      } else if (value instanceof Boolean) {
        mWriter.value(((Boolean) value).booleanValue());
      } else {
        mWriter.value(String.valueOf(value));
      }
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  @Override
  public void writeNullValue() throws MarshallingException {
    writeFieldValue(null);
  }

  @Override
  public void writeField(String name, Object value) throws MarshallingException {
    writeFieldName(name);
    writeFieldValue(value);
  }

  /**
   * Writes a property whose string value is the text of a stream, read in UTF-8.
   *
   * @param name the property name
   * @param is the stream
   * @param closeStream whether to close the stream once read
   */
  public void writeFromInputStream(String name, InputStream is, boolean closeStream) throws MarshallingException {
    try {
      byte[] text = ByteArrayHelper.toByteArray(is);
      if (closeStream) {
        is.close();
      }
      writeField(name, new String(text, StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /** Flushes what is written to the underlying stream. */
  public void finishDocument() throws MarshallingException {
    try {
      mWriter.flush();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }
}
