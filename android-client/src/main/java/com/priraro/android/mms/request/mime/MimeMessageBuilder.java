package com.priraro.android.mms.request.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A MimeMessageBuilder is used to produce a multi-part/mime message.
 * Each part of the MIME message is written as follows:
 * <pre>
 * MULTIPART_CONTENT_BASE;  boundary=XXX
 * --XXX
 * Optional-part-header-fields
 * CRLF
 * part-body
 * CRLF
 * --XXX
 * Optional-part-header-fields
 * CRLF
 * part-body
 * CRLF
 * --XXX--
 * </pre>
 */
public class MimeMessageBuilder {
  /**
   * The boundary is a fixed literal that MimeMessageParser also hard-codes. Part bodies must not
   * contain "--BOUNDARY", or the parser will split them there.
   */
  public static final String MULTIPART_CONTENT_BASE = "multipart/related";
  public static final String BOUNDARY_TOKEN = "BOUNDARY";
  public static final String MULTIPART_CONTENT_HEADER = MULTIPART_CONTENT_BASE + "; boundary=" + BOUNDARY_TOKEN;

  /**
   * The footer starts with CRLF so that it closes the last part's body on its own line.
   */
  private static final byte [] MULTIPART_CONTENT_FOOTER = ("\r\n--" + BOUNDARY_TOKEN + "--").getBytes();

  /**
   * toString gives the header text; the parser compares incoming Content-Transfer-Encoding values
   * against it.
   */
  public enum MIME_ENCODING {
    NONE(0, "none"),
    BASE64(1, "base64");

    private final int id;
    private final String value;

    MIME_ENCODING(int id, String value) {
      this.id = id;
      this.value = value;
    }

    public int getId() {
      return id;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /** The list of parts stored in the list. */
  LinkedList<MimePart> parts = new LinkedList<MimePart>();

  /**
   * Insert the part at the specified position.
   * @param mimePart a {@link MimePart} to add to the message.
   * @param position the index in the list of parts at which to insert the part.
   */
  public void insertPart(MimePart mimePart, int position) {
    // Throws IndexOutOfBoundsException if position is negative or greater than size().
    parts.add(position, mimePart);
  }

  /**
   * Remove the specified <code>mimePart</code> from this message
   * @param mimePart a {@link MimePart} to remove from the message.
   */
  public void removePart(MimePart mimePart) {
    // MimePart does not override equals, so this removes that exact instance.
    parts.remove(mimePart);
  }

  /**
   * Add a part to this message.
   * @param mediaType a media type (i.e. text/plain) of the message
   * @param partWriter a {@link MimePartWriter} which will write the part's contents.
   */
  public MimePart addPart(String mediaType, MimePartWriter partWriter) {
    MimePart mimePart = new MimePart(mediaType, partWriter);
    parts.add(mimePart);
    return mimePart;
  }

  /**
   * Write out the contents of the MIME parts to the specified <code>entityStream</code>. The parts
   * are removed from this message as they are written.
   * @param entityStream
   * @throws IOException
   */
  public void writeTo(OutputStream entityStream) throws IOException {
    // write out the contents of each part, moving contents to the stream.
    for (MimePart nextPart; (nextPart = parts.poll()) != null;) {
      // poll removes each part. A second writeTo call therefore writes only the footer.
      nextPart.writePart(entityStream);
    }
    // Finish .. the footer terminates the mime.
    entityStream.write(MULTIPART_CONTENT_FOOTER);
    // Flush the contents of the footer to the stream
    entityStream.flush();
  }


  /**
   * Generate a contentId for an attachment part.
   * @param contentId
   * @return formatted content id
   */
  public static String formatContentId(int contentId) {
    // For example 7 gives "DATA_00007". Values over five digits simply get wider.
    return String.format("DATA_%05d", contentId);
  }

  public int size() {
    return parts.size();
  }

  public List<MimePart> getParts() {
    // This is a read-only view, so it reflects later adds and the removals made by writeTo.
    return Collections.unmodifiableList(parts);
  }
}
