/*
 * Checks MimeMessageBuilder against MimeMessageParser. Parts added to a builder, each with a media
 * type and a writer callback for its body, are written to a byte stream and parsed back. The
 * handler receives them one by one in order, each with a stream of the decoded body. A Base64 part
 * is written as encoded text and must come back as the original bytes, while an unencoded part
 * comes back unchanged. A quoted-printable part makes parse throw before any part reaches the
 * handler.
 */
package com.priraro.android.mms.request.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.request.ByteArrayHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeMessageTest {

  /**
   * Writes the data as Base64 text and marks the part so, leaving the decoding to the parser;
   * formatContentId turns 1 into DATA_00001.
   */
  private static MimePart addBase64Part(MimeMessageBuilder builder, String mediaType, final byte[] data, int idx) {
    return builder.addPart(mediaType, new MimePartWriter() {
      @Override
      public void writeContents(OutputStream os) throws IOException {
        os.write(ByteArrayHelper.toBase64(data).getBytes(StandardCharsets.US_ASCII));
      }
    }).contentId(MimeMessageBuilder.formatContentId(idx)).transferEncoding(MimeMessageBuilder.MIME_ENCODING.BASE64);
  }

  @Test
  public void partsWrittenByBuilderAreReadBackByParser() throws IOException {
    byte[] image = new byte[700];
    for (int i = 0; i < image.length; i++) {
      // The int product wraps when cast to byte, and since 7 and 256 share no factor, the first
      // 256 values already cover every byte value, high bytes included.
      image[i] = (byte) (i * 7);
    }
    // Non-ASCII text checks that the part carries raw UTF-8 bytes and that they survive the Base64
    // round trip.
    byte[] text = "héllo, parts".getBytes(StandardCharsets.UTF_8);
    MimeMessageBuilder builder = new MimeMessageBuilder();
    addBase64Part(builder, "image/png", image, 1);
    addBase64Part(builder, "text/plain", text, 2);
    builder.addPart("application/json", new MimePartWriter() {
      @Override
      public void writeContents(OutputStream os) throws IOException {
        os.write("{\"a\":1}\r\n".getBytes(StandardCharsets.US_ASCII));
      }
    });
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    builder.writeTo(body);

    final List<MimePart> parts = new ArrayList<MimePart>();
    final List<byte[]> contents = new ArrayList<byte[]>();
    new MimeMessageParser(new ByteArrayInputStream(body.toByteArray()), new MimePartHandler() {
      @Override
      public void handlePart(MimePart part, InputStream partStream) throws IOException {
        parts.add(part);
        // The part stream is read to its end inside the callback.
        contents.add(ByteArrayHelper.toByteArray(partStream));
      }
    }).parse();

    assertEquals(3, parts.size());
    assertEquals("image/png", parts.get(0).getMediaType());
    assertEquals("DATA_00001", parts.get(0).getContentId());
    assertEquals(MimeMessageBuilder.MIME_ENCODING.BASE64, parts.get(0).getTransferEncoding());
    assertTrue(java.util.Arrays.equals(image, contents.get(0)));
    assertEquals("text/plain", parts.get(1).getMediaType());
    assertEquals("DATA_00002", parts.get(1).getContentId());
    assertEquals("héllo, parts", new String(contents.get(1), StandardCharsets.UTF_8));
    // not encoded: the body exactly as written, without the blank line's LF or the boundary's CRLF
    assertEquals(MimeMessageBuilder.MIME_ENCODING.NONE, parts.get(2).getTransferEncoding());
    // A part added without contentId has none after parsing.
    assertNull(parts.get(2).getContentId());
    assertEquals("{\"a\":1}\r\n", new String(contents.get(2), StandardCharsets.US_ASCII));
  }

  @Test
  public void unsupportedTransferEncodingIsRefused() throws IOException {
    // A hand-written message whose only part uses quoted-printable.
    String body = "\r\n--BOUNDARY\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: quoted-printable\r\n"
        + "\r\nhello=20world\r\n--BOUNDARY--";
    MimeMessageParser parser = new MimeMessageParser(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)),
        new MimePartHandler() {
          @Override
          public void handlePart(MimePart part, InputStream partStream) {
            fail("no part may reach the handler");
          }
        });
    try {
      parser.parse();
      fail("quoted-printable must be refused");
    } catch (MobileRuntimeException expected) {
      // The exception message names the refused encoding.
      assertTrue(expected.getMessage().contains("quoted-printable"));
    }
  }
}
