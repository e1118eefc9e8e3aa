/*
 * A checked ExecutionException subclass that carries only a message and has a fixed serial version
 * id for serialization.
 */
package com.priraro.android.mms.exception;

import java.util.concurrent.ExecutionException;

/**
 * Server side constraint up-hold exception.
 */
public class ConstraintException extends ExecutionException {

  private static final long serialVersionUID = -222622062690639889L;

  public ConstraintException(String msg) {
    super(msg);
  }
}
