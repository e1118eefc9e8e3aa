package com.priraro.android.mms.exception;

/**
 * Superclass of all unchecked exceptions thrown by the client side Mobile back end SDK
 */
public class MobileRuntimeException extends RuntimeException {

  /**
   * Unchecked counterpart of MobileException. A cause must be an Exception, not any Throwable.
   */
  public MobileRuntimeException() {
    super();
  }

  public MobileRuntimeException(String message) {
    super(message);
  }

  public MobileRuntimeException(Exception cause) {
    super(cause);
  }

  public MobileRuntimeException(String message, Exception cause) {
    super(message, cause);
  }
}
