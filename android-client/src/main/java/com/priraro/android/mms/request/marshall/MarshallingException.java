package com.priraro.android.mms.request.marshall;

import com.priraro.android.mms.exception.MobileException;

/**
 * A marshalling exception is thrown when there is an error trying to marshall an object.
 *
 */
public class MarshallingException extends MobileException {
  /**
   * A fixed serialVersionUID keeps serialized instances readable after the class is recompiled.
   */
  private static final long serialVersionUID = 624599124193950100L;
  
  public MarshallingException() {
    super();
  }

  public MarshallingException(String msg) {
    super(msg);
  }
  /**
   * Wraps another exception as the cause.
   */
  public MarshallingException(Exception e) {
    super(e);
  }
}
