/*
 * A checked ExecutionException subclass built from a message alone or from a message plus a
 * Throwable cause, both passed unchanged to the superclass.
 */
package com.priraro.android.mms.exception;

import java.util.concurrent.ExecutionException;

/**
 * Auth exception amongst execution. Takes cause.
 */
public class OAuthException extends ExecutionException {

  private static final long serialVersionUID = 7621683769530216822L;

  public OAuthException(String msg, Throwable t) {
    super(msg, t);
  }

  public OAuthException(String msg) {
    super(msg);
  }
}
