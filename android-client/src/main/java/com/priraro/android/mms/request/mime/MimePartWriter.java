package com.priraro.android.mms.request.mime;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for subclasses that will write their contents to an <code>OutputStream</code>
 */
public interface MimePartWriter {
  /**
   * Writes only the body bytes, which must not contain the boundary line.
   */
  public void writeContents(OutputStream entityStream) throws IOException;
}
