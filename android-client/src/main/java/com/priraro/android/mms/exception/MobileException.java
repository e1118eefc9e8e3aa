package com.priraro.android.mms.exception;

/**
 * Superclass for all checked exceptions thrown on the client Mobile Backend SDK.
 */
public class MobileException extends Exception {
  /**
   * Root of the SDK's checked exceptions. A cause must be an Exception, not any Throwable.
   */
  public MobileException() {
    super();
  }

  public MobileException(String message) {
    super(message);
  }

  public MobileException(Exception cause) {
    super(cause);
  }

  public MobileException(String message, Exception cause) {
    super(message, cause);
  }
}
