package com.priraro.android.mms.request.mime;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME multi-part is described by a header and a body.  MIME headers have to have a MIME
 * type and can optionally have Content-Transfer-Encoding and Content-Id fields (which are useful
 * when referring to parts in a multipart MIME message).
 *
 * The body of a MIME multi-part message is populated by a {@link MimePartWriter}.
 *
 */
public class MimePart {
    private String mediaType;
    /**
     * NONE means writePart emits no Content-Transfer-Encoding header.
     */
    private MimeMessageBuilder.MIME_ENCODING transferEncoding = MimeMessageBuilder.MIME_ENCODING.NONE;
    private MimePartWriter partWriter;
    private String contentId = null;

    public MimePart(String mediaType, MimePartWriter partWriter) {
        this.mediaType = mediaType;
        this.partWriter = partWriter;
    }

    /**
     * The parser uses this constructor. partWriter stays null, so writePart needs the other
     * constructor.
     */
    public MimePart() {}

    public String getMediaType() {
        return mediaType;
    }

    /**
     * mediaType must contain '/'. For example "image/png" gives "png", while parameters after the
     * subtype stay in the result.
     */
    public String getMediaSubType() {
        String[] typeAndSubType = this.mediaType.split("/");
        return typeAndSubType[1];
    }

    public MimeMessageBuilder.MIME_ENCODING getTransferEncoding() {
        return transferEncoding;
    }

    public String getContentId() {
        return contentId;
    }

    public MimePart transferEncoding(MimeMessageBuilder.MIME_ENCODING encoding) {
        this.transferEncoding = encoding;
        return this;
    }

    public MimePart contentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public MimePart mediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    void writePart(OutputStream entityStream) throws IOException {
        // Each part opens with CRLF before its boundary, which also closes the previous part's
        // body.
        StringBuilder headers = new StringBuilder("\r\n--" + MimeMessageBuilder.BOUNDARY_TOKEN + "\r\n")
                .append("Content-Type: ").append(mediaType);

        if (transferEncoding != MimeMessageBuilder.MIME_ENCODING.NONE) {
            headers.append("\r\nContent-Transfer-Encoding: ").append(transferEncoding.toString());
        }
        if (contentId != null) {   // Users can specify any format for contentId.
            headers.append("\r\nContent-Id: ").append(contentId);
        }
        // The blank line ends the headers, and the body bytes follow immediately.
        headers.append("\r\n\r\n"); // end of headers (but data should start immediately, no CR)

        // Header text is encoded with the platform default charset.
        entityStream.write(headers.toString().getBytes());
        partWriter.writeContents(entityStream);
        // Flush the data stored in the local buffer when switching to the next part
        entityStream.flush();
    }
}
