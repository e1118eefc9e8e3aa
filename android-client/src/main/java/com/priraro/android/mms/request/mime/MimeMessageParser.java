package com.priraro.android.mms.request.mime;

import android.util.Base64;
import android.util.Base64InputStream;

import com.priraro.android.mms.exception.MobileRuntimeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The MIME Message Parser parses the incoming response stream in a preset state machine.
 * It accepts a Handler to deal with each MIME message part.
 *
 */
public class MimeMessageParser {
    InputStream mimeStream;
    MimePartHandler partHandler;
    byte [] boundaryBytes;

    // Hard limit for the number of characters you can mark before resetting to the beginning of the mark
    private static final int MARK_COUNT = 512;
    /**
     * A value of -1 turns off the mark-limit check in nextByte until the next doMark.
     */
    int markCount = 0;

    /**
     * The parser depends on mark/reset to look ahead, so streams without mark support are
     * buffered.
     */
    public MimeMessageParser(InputStream mimeStream, MimePartHandler handler) {
        // BufferedInputStream defines MarkSupport
        if (!mimeStream.markSupported()) {
            this.mimeStream = new BufferedInputStream(mimeStream);
        } else {
            this.mimeStream = mimeStream;
        }

        this.partHandler = handler;
    }

    class MimeHeader {
        String key;
        String value;
        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public MimeHeader(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public void parse() throws IOException {
        boundaryBytes = ("--" + MimeMessageBuilder.BOUNDARY_TOKEN).getBytes();
        // advance to the start of the next MIME part
        while(advanceToPart())  {
            MimeHeader mimeHeader = readNextHeader();
            MimePart thisPart = new MimePart();
            boolean isEncoded = false;
            while (mimeHeader != null) {
                if (mimeHeader.getKey().equals("Content-Type")) {
                    thisPart.mediaType(mimeHeader.getValue());
                    mimeHeader = readNextHeader();
                } else if (mimeHeader.getKey().equals("Content-Transfer-Encoding")) {
                    // Only base64 is accepted; any other encoding value throws. The builder writes
                    // no such header for NONE.
                    if (mimeHeader.getValue().equals(MimeMessageBuilder.MIME_ENCODING.BASE64.toString())) {
                        thisPart.transferEncoding(MimeMessageBuilder.MIME_ENCODING.BASE64);
                        isEncoded = true;
                        mimeHeader = readNextHeader();
                    } else {
                        throw new MobileRuntimeException("Unsupported encoding type" + mimeHeader.getValue());
                    }
                } else if (mimeHeader.getKey().equals("Content-Id")) {
                    thisPart.contentId(mimeHeader.getValue());
                    mimeHeader = readNextHeader();
                } else {
                    // Skip headers that are not handled
                    mimeHeader = readNextHeader();
                }
            }

            // The whole part body is buffered in memory before the handler sees it.
            InputStream partStream = getPartStream();
            if (isEncoded) {
                this.partHandler.handlePart(thisPart, new Base64InputStream(partStream, Base64.CRLF));
            } else {
                this.partHandler.handlePart(thisPart, partStream);
            }
        }
    }

    private InputStream getPartStream() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The body runs up to the next "--BOUNDARY". The CRLF that precedes it belongs to the
        // boundary, so it is left out of the part bytes.
        while (!peekBytes(boundaryBytes, false)) {
            byte b = nextByte();
            baos.write(b);
        }
        byte[] body = baos.toByteArray();
        int len = body.length;
        if (len >= 2 && body[len - 2] == '\r' && body[len - 1] == '\n') {
            len -= 2;
        }
        return new ByteArrayInputStream(body, 0, len);
    }

    private void doMark() {
        markCount = 0;
        mimeStream.mark(MARK_COUNT);
    }

    /**
     * Turning off the mark limit lets skip/read after a rewind run without counting.
     */
    private void doReset() throws IOException {
        markCount = -1;
        mimeStream.reset();
    }

    /**
     * A line starting with CR ends the headers. That CR and its LF are consumed here.
     */
    private MimeHeader readNextHeader() throws IOException {
        doMark();
        byte next = nextByte();
        if (next == '\r') {
            nextByte();
            return null;
        } else {
            //Next is not CR - so the previous line was a header
            doReset();
        }
        // For "Content-Id: DATA_00001", the name is read up to ':' and the value after leading
        // spaces up to CR.
        String name = tokenize(':', false);
        String value = tokenize('\r', true);

        return new MimeHeader(name, value);
    }

    private boolean advanceToPart() throws IOException {
        // Any preamble is skipped byte by byte until the boundary has been consumed.
        while (!peekBytes(boundaryBytes, true)) {
            nextByte();
        }

        // If the peek succeeded, 2 bytes after the boundary either indicate another part or the closing definition
        doMark();
        byte c1 = nextByte();
        byte c2 = nextByte();

        if (c1 == '-' && c2 == '-') {
            // Found the end marker - no data and hence false
            return false;
        } else if (c1 == '\r' && c2 == '\n') {
            // Found another part with no trailing fields
            return true;
        } else {
            // There was no '\r\n' after the boundary, so reset and move to the next line
            doReset();
            finishLine();
            return true;
        }
    }

    /**
     * On a match, consume leaves the stream after the pattern; otherwise it rewinds to the start.
     * expected must not be empty.
     */
    boolean peekBytes(byte[] expected, boolean consume) throws IOException {
        doMark();
        byte next = nextByte();
        int i = 0;
        while (expected[i++] == next) {
            if (i == expected.length) {
                if (!consume) {
                    mimeStream.reset();
                }
                return true;
            }
            next = nextByte();
        }
        mimeStream.reset();
        return false;
    }

    /**
     * Throws MobileRuntimeException unless the next bytes, after optional spaces, equal expected.
     */
    void expectBytes(byte [] expected, boolean ignoreSpaces) throws IOException {
        byte next = nextByte();
        if (ignoreSpaces) {
            //Skip whitespace while looking for the boundary
            while (next == ' ') {
                next = nextByte();
            }
        }
        int i = 0;
        while (expected[i++] == next) {
            if (i == expected.length) {
                return;
            }
            next = nextByte();
        }
        throw new MobileRuntimeException("Unexpected token");
    }

    /**
     * Stops at the first byte that is neither CR nor LF and leaves it unread.
     */
    void finishLine() throws IOException {
        byte chr;
        do {
            doMark();
            chr = nextByte();
        } while (chr == '\r' || chr == '\n');
        doReset();
    }

    /**
     * Scans ahead under a mark to measure the token, then rewinds and reads exactly that many
     * bytes. For " DATA_00001\r" this gives offset 1 and len 10. A token longer than the mark
     * limit fails.
     */
    String tokenize(char token, boolean stripWhiteSpace) throws IOException {
        int len = 0;
        int offset = 0;
        byte next;
        doMark();
        next = nextByte();

        // Find the length of the token
        if (stripWhiteSpace) {
            while (next == ' ') {
                next = nextByte();
                offset++;
            }
        }
        while (next != token) {
            next = nextByte();
            len++;
        }

        //Go back and read the value
        byte [] toRead = new byte[len];
        doReset();
        mimeStream.skip(offset);
        int read = mimeStream.read(toRead);
        if (read != toRead.length) {
            throw new AssertionError("we should never read fewer than the expected bytes.");
        } else {
            // Clear out the token
            mimeStream.skip(1);
            // A following LF is consumed too, so the next header read starts on a fresh line.
            if (token == '\r') {
                doMark();
                byte lf = nextByte();
                //If this was a '\r\n' make the forced extra nextByte() stick
                if (lf != '\n') {
                    doReset();
                }
            }

            //Convert the byte value of the token into a String
            return new String(toRead);
        }
    }

    /**
     * The counter limits reads since the last doMark: the 514th read after one mark throws.
     */
    private byte nextByte() throws IOException {
        // Make sure that we are not reading more than the defined mark limit
        if (markCount != -1 && markCount++ > MARK_COUNT) {
            throw new IOException("Read past he end of the mark buffer");
        }
        int b = mimeStream.read();
        // End of stream always throws, so input without the closing boundary fails instead of
        // returning.
        if (b == -1) {
            throw new IOException("Unexpected end of stream");
        }
        return (byte)b;
    }
}
