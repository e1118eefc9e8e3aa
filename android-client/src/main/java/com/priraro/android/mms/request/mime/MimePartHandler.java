package com.priraro.android.mms.request.mime;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface through which application code handles parts in the MIME Message.
 *
 */
public interface MimePartHandler {
  /**
   * Called once per part with that part's body, already Base64-decoded when the part was marked
   * base64.
   */
  void handlePart(MimePart mimePart, InputStream partStream) throws IOException;
}
