/*
 * Checks the request body written by both writers from a one-method schema built with method() and
 * an argument array, compared against literal JSON. body() runs both writers and requires equal
 * output. magnet() also returns the marshaller's content type, and old() gives the transformer's
 * body alone for cases where the two differ. Cases cover protocol versions 1 to 3, beans versus
 * plain objects, binary data inline or as multipart parts, and null or wrapped arguments.
 */
package com.priraro.android.mms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.priraro.android.mms.controller.RequestSchema;
import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.request.marshall.MarshallingException;
import com.priraro.android.mms.request.mime.MimeMessageBuilder;
import com.priraro.android.model.core.Bdata;
import com.priraro.android.model.core.ObjectRefWrapper;
import com.priraro.model.beans.ObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON body of a controller call, as MagnetJsonRequestMarshaller and JsonRequestTransformer
 * write it from a method's schema and arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestBodyTest {
  /**
   * Prefix for a parameter of type java.util.List; the caller appends the element class as a
   * one-item componentTypes array.
   */
  private static final String LIST = "'type': 'java.util.List', 'componentTypes': ";

  /** A bean, in no type dictionary. */
  static class Item {
    String label;
    int qty;
    /**
     * A property of the bean's own type, so a nested bean is written with its own magnet-type.
     */
    Item part;
  }

  /** A plain object: no ObjectFactory. */
  static class Point {
    int x;
    int y;

    Point(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  @BeforeClass
  public static void registerBeans() {
    // Registering Item with ObjectFactory makes it a bean in these bodies; Point, never
    // registered, is written by Gson instead.
    ObjectFactory.register(Item.class);
  }

  private static RequestSchema.JMethod method(String json) throws Exception {
    // org.json accepts single-quoted strings, which keeps the schema literals readable; the schema
    // holds one method named m.
    return RequestSchema.fromJson(new JSONObject("{'methods': [{'name': 'm', " + json + "}]}")).getMethod("m");
  }

  /** The body MagnetJsonRequestMarshaller writes, checked to be the one JsonRequestTransformer writes. */
  private static String body(int version, RequestSchema.JMethod m, Object... args) throws Exception {
    // Index 1 is the body; the content type at index 0 is not compared here.
    String body = magnet(version, m, args)[1];
    assertEquals(body, old(version, m, args));
    return body;
  }

  /** The body of JsonRequestTransformer.createRequest. */
  private static String old(int version, RequestSchema.JMethod m, Object... args) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The transformer gets the protocol version through its constructor, as the marshaller does.
    new JsonRequestTransformer(version).createRequest(m, m.getParams(), args, os);
    return new String(os.toByteArray(), StandardCharsets.UTF_8);
  }

  /** {content type, body} of MagnetJsonRequestMarshaller.serializeRequest. */
  private static String[] magnet(int version, RequestSchema.JMethod m, Object... args) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // serializeRequest writes the body into the stream and returns the content type.
    String type = new MagnetJsonRequestMarshaller(version).serializeRequest(m, m.getParams(), args, os);
    return new String[] {type, new String(os.toByteArray(), StandardCharsets.UTF_8)};
  }

  private static Item item(String label, int qty, Item part) {
    Item i = new Item();
    i.label = label;
    i.qty = qty;
    i.part = part;
    return i;
  }

  @Test
  public void primitivesTheirArraysAndCollectionsByVersion() throws Exception {
    RequestSchema.JMethod m = method("'params': [{'name': 'n', 'type': 'long'}, {'name': 'ok', 'type': 'boolean'},"
        + " {'name': 'ids', 'type': 'int[]'}, {'name': 'nums', " + LIST + "['java.lang.Integer']},"
        + " {'name': 'tags', " + LIST + "['java.lang.String']}, {'name': 'data', 'type': 'byte[]'},"
        + " {'name': 'boxed', 'type': 'java.lang.Byte[]'}]");
    Object[] args = {7L, true, new int[] {1, 2}, Arrays.asList(3, 4), Arrays.asList("a", "b"),
        new byte[] {1, 2, 3}, new Byte[] {4, 5}};
    // Primitive byte[] and boxed Byte[] both become Base64 text, e.g. {1,2,3} gives "AQID", while
    // int[] and integer lists stay JSON arrays.
    String v3 = "{\"n\":7,\"ok\":true,\"ids\":[1,2],\"nums\":[3,4],\"tags\":[\"a\",\"b\"],\"data\":\"AQID\",\"boxed\":\"BAU=\"}";
    // Only version 3 adds magnet-type=controller-params to the content type.
    assertEquals("application/json; magnet-type=controller-params", magnet(3, m, args)[0]);
    assertEquals(v3, body(3, m, args));
    // version 2: the same body, sent as plain JSON
    assertEquals("application/json", magnet(2, m, args)[0]);
    assertEquals(v3, body(2, m, args));
    // version 1: a string list is wrapped under "stringList", any other list is left out
    assertEquals("application/json", magnet(1, m, args)[0]);
    // Here nums is gone and tags sits under a stringList object; scalar and array parameters are
    // as in version 3.
    assertEquals("{\"n\":7,\"ok\":true,\"ids\":[1,2],\"stringList\":{\"tags\":[\"a\",\"b\"]},\"data\":\"AQID\",\"boxed\":\"BAU=\"}",
        body(1, m, args));
  }

  @Test
  public void beansAndPlainObjectsAndTheirCollections() throws Exception {
    RequestSchema.JMethod m = method("'params': [{'name': 'item', 'type': '" + Item.class.getName() + "'},"
        + " {'name': 'items', " + LIST + "['" + Item.class.getName() + "']},"
        + " {'name': 'p', 'type': '" + Point.class.getName() + "'},"
        + " {'name': 'pts', " + LIST + "['" + Point.class.getName() + "']}]");
    // beans through JsonBeanWriter (magnet-type: the lowercased class name; null properties left
    // out, null elements kept), plain objects through Gson, each under its parameter name
    assertEquals("{\"item\":{\"magnet-type\":\"item\",\"label\":\"a\",\"qty\":2,"
        + "\"part\":{\"magnet-type\":\"item\",\"label\":\"b\",\"qty\":0}},"
        + "\"items\":[{\"magnet-type\":\"item\",\"qty\":1},null],"
        + "\"p\":{\"x\":1,\"y\":2},\"pts\":[{\"x\":3,\"y\":4}]}",
        body(3, m, item("a", 2, item("b", 0, null)), Arrays.asList(item(null, 1, null), null),
            new Point(1, 2), Arrays.asList(new Point(3, 4))));
    // a plain object list, given its element class
    assertEquals("[{\"x\":3,\"y\":4}]",
        new JsonRequestTransformer().toJsonFromPojoArray(Arrays.asList(new Point(3, 4)), Point.class).toString());
  }

  @Test
  public void binaryDataInlineOrAsMimePart() throws Exception {
    String params = "'params': [{'name': 'doc', 'type': '" + Bdata.class.getName() + "'},"
        + " {'name': 'raw', 'type': 'java.io.InputStream'}, {'name': 'note', 'type': 'java.lang.String'}]";
    // A Supplier gives each call fresh arguments, because the ByteArrayInputStream is used up by
    // the first writer that reads it.
    Supplier<Object[]> args = () -> new Object[] {new Bdata("hi".getBytes(StandardCharsets.US_ASCII), "text/plain"),
        new ByteArrayInputStream(new byte[] {1, 2, 3}), "n"};
    // inline: Base64 content, its size the length of that text; a bare stream is octet-stream
    RequestSchema.JMethod inline = method("'consumes': 'application/json', " + params);
    // Worked sizes: "hi" is 2 bytes whose Base64 text "aGk=" has 4 characters, and the 3 stream
    // bytes give "AQID", also 4 characters, so both size fields read 4.
    String json = "{\"doc\":{\"size\":4,\"mediaType\":\"text/plain\",\"content\":\"aGk=\"},"
        + "\"raw\":{\"size\":4,\"mediaType\":\"application/octet-stream\",\"content\":\"AQID\"},\"note\":\"n\"}";
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    // Matches the Base64 copy files in the temp directory; they are counted before the inline
    // writes and again after the failing one.
    FilenameFilter copies = (dir, name) -> name.startsWith("bdata-") && name.endsWith("b64");
    int kept = tmp.list(copies).length;
    assertEquals(json, magnet(3, inline, args.get())[1]);
    assertEquals(json, old(3, inline, args.get()));
    // data that can't be read fails the request
    InputStream unreadable = new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("unreadable");
      }
    };
    try {
      // The Bdata stream throws on its first read though it declares a length of 2; the read
      // failure must surface as MarshallingException.
      magnet(3, inline, new Bdata(unreadable, "text/plain", 2L), new ByteArrayInputStream(new byte[0]), "n");
      fail("unreadable data must fail the request");
    } catch (MarshallingException expected) {
      // refused
    }
    assertEquals("the Base64 copies are deleted", kept, tmp.list(copies).length);

    // multipart: the JSON part first, each datum a Base64 part that the JSON names by content id
    RequestSchema.JMethod multi = method("'consumes': 'multipart/related', " + params);
    // In multipart mode the JSON holds content ids numbered from DATA_00000 in parameter order,
    // while note, a String, stays inline.
    String parts = "{\"doc\":\"DATA_00000\",\"raw\":\"DATA_00001\",\"note\":\"n\"}"
        + "\r\n--BOUNDARY\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\nContent-Id: DATA_00000\r\n\r\naGk="
        + "\r\n--BOUNDARY\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\nContent-Id: DATA_00001\r\n\r\nAQID"
        + "\r\n--BOUNDARY--";
    String[] request = magnet(3, multi, args.get());
    // The two writers agree on the parts but not on the JSON part's content type, which only the
    // marshaller tags, so body() is not used here.
    assertEquals(MimeMessageBuilder.MULTIPART_CONTENT_HEADER, request[0]);
    assertEquals("\r\n--BOUNDARY\r\nContent-Type: application/json; magnet-type=controller-params\r\n\r\n" + parts, request[1]);
    assertEquals("\r\n--BOUNDARY\r\nContent-Type: application/json\r\n\r\n" + parts, old(3, multi, args.get()));
  }

  @Test
  public void nullArgumentsAndReferenceWrappers() throws Exception {
    RequestSchema.JMethod m = method("'params': [{'name': 'a', 'type': 'java.lang.Integer', 'optional': true},"
        + " {'name': 'b', 'type': 'java.lang.Integer'}, {'name': 'c', 'type': 'java.lang.Integer'}]");
    // a null optional argument is left out; a wrapped null is written; a wrapped value unwrapped
    assertEquals("{\"b\":null,\"c\":5}",
        body(3, m, null, ObjectRefWrapper.createFromNullObject(), ObjectRefWrapper.createFromObject(5)));
    // a null required argument is refused
    try {
      // Only b is null while a and c are set; the message names the parameter in brackets.
      magnet(3, m, 1, null, 2);
      fail("a null required argument must be refused");
    } catch (MobileRuntimeException expected) {
      assertEquals("required parameter [b] is null!", expected.getMessage());
    }
    try {
      // The transformer must refuse the same arguments with the identical message.
      old(3, m, 1, null, 2);
      fail("a null required argument must be refused");
    } catch (MobileRuntimeException expected) {
      assertEquals("required parameter [b] is null!", expected.getMessage());
    }
  }
}
