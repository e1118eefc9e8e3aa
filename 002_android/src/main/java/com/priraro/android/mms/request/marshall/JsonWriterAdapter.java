package com.priraro.android.mms.request.marshall;

import java.io.InputStream;

/**
 * Writes a JSON document. Inside an object, each value follows its name.
 */
public interface JsonWriterAdapter {

  /** Begins an object. */
  void startObject() throws MarshallingException;

  /** Ends the current object. */
  void endObject() throws MarshallingException;

  /**
   * Begins an array that is the value of the named property.
   *
   * @param name the property name
   */
  void startArray(String name) throws MarshallingException;

  /** Begins an array with no name, e.g. a top-level array or an array element. */
  void beginArray() throws MarshallingException;

  /** Ends the current array. */
  void endArray() throws MarshallingException;

  /**
   * Writes a property name; its value must follow.
   *
   * @param name the property name
   */
  void writeFieldName(String name) throws MarshallingException;

  /**
   * Writes a value: a number or boolean as such, null as null, anything else as its string.
   *
   * @param value the value
   */
  void writeFieldValue(Object value) throws MarshallingException;

  /** Writes a null value. */
  void writeNullValue() throws MarshallingException;

  /**
   * Writes a property: its name, then its value as {@link #writeFieldValue(Object)} does.
   *
   * @param name the property name
   * @param value the value
   */
  void writeField(String name, Object value) throws MarshallingException;

  /**
   * Writes a property whose string value is the text of a stream, read in UTF-8.
   *
   * @param name the property name
   * @param is the stream
   * @param closeStream whether to close the stream once read
   */
  void writeFromInputStream(String name, InputStream is, boolean closeStream) throws MarshallingException;

  /** Flushes what is written to the underlying stream. */
  void finishDocument() throws MarshallingException;
}
