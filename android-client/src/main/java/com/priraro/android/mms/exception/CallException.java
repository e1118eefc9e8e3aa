/*
 * A package-private unchecked exception built from a message, a cause and an int status.
 */
package com.priraro.android.mms.exception;

class CallException extends MobileRuntimeException {

  public CallException(String message, Exception cause, int status) {
    super(message, cause);    
  }
}
