/*
 * A checked ExecutionException subclass that has only a serial version id and the default
 * constructor.
 */
package com.priraro.android.mms.exception;

import java.util.concurrent.ExecutionException;

/**
 * Server side authentication exception.
 */
public class AuthenticationException extends ExecutionException {

  private static final long serialVersionUID = 3240637215886192138L;

}
