package com.priraro.android.mms.request.marshall;

/**
 * Writes a JSON document. Inside an object, each value follows its name.
 */
public interface JsonWriterAdapter {

  /**
   * Begins an array that is the value of the named property.
   *
   * @param name the property name
   */
  void startArray(String name) throws MarshallingException;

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
}
