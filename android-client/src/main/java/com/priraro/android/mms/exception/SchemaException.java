/*
 * A checked exception extending MobileException whose four constructors pass a message, a cause,
 * both or neither unchanged to the superclass.
 */
package com.priraro.android.mms.exception;

public class SchemaException extends MobileException {

  public SchemaException() {
    super();
  }

  public SchemaException(Exception cause) {
    super(cause);
  }

  public SchemaException(String message, Exception cause) {
    super(message, cause);
  }

  public SchemaException(String message) {
    super(message);
  }
}
