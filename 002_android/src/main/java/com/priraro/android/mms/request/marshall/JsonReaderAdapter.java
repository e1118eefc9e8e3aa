package com.priraro.android.mms.request.marshall;

/**
 * Reads a JSON document token by token. Token codes: 0 value, 1 begin object, 2 end object,
 * 3 begin array, 4 end array, 5 name, 6 null, 7 end of document.
 */
public interface JsonReaderAdapter {

  /**
   * @return the code of the next token, which is not consumed
   * @throws MarshallingException if the input cannot be read
   */
  int getTokenType() throws MarshallingException;

  /** Consumes the beginning of an object. */
  void consumeStart() throws MarshallingException;

  /** Consumes the end of an object. */
  void consumeEnd() throws MarshallingException;

  /** Consumes the beginning of an array. */
  void consumeStartArray() throws MarshallingException;

  /** Consumes the end of an array. */
  void consumeEndArray() throws MarshallingException;

  /** Consumes a null. */
  void consumeNull() throws MarshallingException;

  /**
   * @return the name of the next property, which is consumed
   */
  String getAttributeName() throws MarshallingException;

  /**
   * Consumes the next value.
   *
   * @return its text: a string, a number or boolean as written, or null for a JSON null
   */
  String getAttributeContent() throws MarshallingException;

  /**
   * Consumes the next value, to be converted by the caller into the given class.
   *
   * @param targetClass the class the caller converts the text into
   * @return its text, as {@link #getAttributeContent()} gives it
   */
  String getAttributeContent(Class<?> targetClass) throws MarshallingException;

  /**
   * Consumes the content of a binary data object: its Base64 text.
   *
   * @return the Base64 text
   */
  String getBdataContent() throws MarshallingException;
}
