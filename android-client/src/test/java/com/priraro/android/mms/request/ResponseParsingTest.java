/*
 * Checks that response bodies become the declared return type. Most cases loop over a magnet flag,
 * so MagnetResponseParser and ResponseParser must give the same result. The parse helpers take the
 * return class, optional element types for lists and wrappers, a content type and a transfer
 * encoding. Cases cover primitives, beans with nested and reference properties, binary data held
 * in memory or spooled to a file, plain objects, bodies that cannot be the type, and bodies read
 * from streams or files.
 */
package com.priraro.android.mms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priraro.android.mms.exception.MobileException;
import com.priraro.android.model.core.Bdata;
import com.priraro.android.model.core.ObjectRefWrapper;
import com.priraro.model.beans.ObjectFactory;
import com.priraro.model.beans.ValueReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A response body turned into a method's return type by MagnetResponseParser (with
 * MagnetJsonResponseParser) and by ResponseParser (with JsonResponseParser).
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {
  /**
   * The JSON content type carries magnet-type=controller-result; TEXT is the non-JSON case.
   */
  private static final String JSON = "application/json; magnet-type=controller-result";
  private static final String TEXT = "text/plain";

  /** A bean. */
  static class Item {
    String label;
    Item part;
    /**
     * Array, set and the two reference kinds exercise the bean reader's property handling beyond
     * plain fields.
     */
    int[] sizes;
    Set<String> tags;
    ValueReference<String> nick;
    ObjectRefWrapper<Integer> score;
  }

  /** A plain object: no ObjectFactory. */
  static class Point {
    int x;
    int y;
  }

  @BeforeClass
  public static void registerBeans() {
    // Item is registered so the parsers build it as a bean; Point is left unregistered as the
    // plain-object case.
    ObjectFactory.register(Item.class);
  }

  /** Parses a body with MagnetResponseParser (magnet) or ResponseParser. */
  private static Object parse(boolean magnet, Class<?> type, Type[] components, String contentType, String encoding,
      String body) throws Exception {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // Both parsers take the same constructor arguments; only the class differs.
    return magnet ? new MagnetResponseParser<Object>(type, components, contentType, encoding).parseResponse(bytes)
        : new ResponseParser<Object>(type, components, contentType, encoding).parseResponse(bytes);
  }

  private static Object parse(boolean magnet, Class<?> type, String contentType, String body) throws Exception {
    // Short form with no element types and no transfer encoding.
    return parse(magnet, type, null, contentType, null, body);
  }

  private static byte[] bytes(InputStream is) throws Exception {
    return ByteArrayHelper.toByteArray(is);
  }

  private static File file(String content) throws Exception {
    // A temp file removed on JVM exit, used to feed the File overload of parseResponse.
    File f = File.createTempFile("rsp", ".json");
    f.deleteOnExit();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  @Test
  public void primitivesAndTheirLists() throws Exception {
    Type[] strings = {String.class};
    for (boolean magnet : new boolean[] {true, false}) {
      assertEquals("x", parse(magnet, String.class, JSON, "{\"type\":\"string\",\"result\":\"x\"}"));
      assertEquals(3, parse(magnet, int.class, JSON, "{\"int\":3}")); // keyed by its type name
      assertEquals(42L, parse(magnet, Long.class, TEXT, "42")); // not JSON: the text itself
      // List.class alone says nothing of its elements, so the String component type tells the
      // parser what to build.
      assertEquals(Arrays.asList("a", "b"), parse(magnet, List.class, strings, JSON, null, "{\"result\":[\"a\",\"b\"]}"));
      assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) parse(magnet, byte[].class, JSON, "{\"result\":\"AQID\"}"));
      // Base64: a byte[] sent as text, or any body sent in the base64 encoding
      assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) parse(magnet, byte[].class, TEXT, "AQID"));
      assertEquals(9, parse(magnet, int.class, null, JSON, "base64", "eyJyZXN1bHQiOjl9")); // {"result":9}
      // void: null, whatever the body
      assertNull(parse(magnet, void.class, JSON, "{\"result\":1}"));
      assertNull(parse(magnet, Void.class, TEXT, "?"));
    }
    // JSON read by content type: a bare value or array
    assertEquals(7, parse(true, int.class, JSON, "7"));
    // A bare array with Integer elements and no result wrapper; this and the bare 7 above are
    // checked for MagnetResponseParser only.
    assertEquals(Arrays.asList(1, 2), parse(true, List.class, new Type[] {Integer.class}, JSON, null, "[1,2]"));
  }

  @Test
  public void beansAndBeanLists() throws Exception {
    // magnet-type names the bean type; nick and score, a ValueReference and an ObjectRefWrapper,
    // are filled from plain values, and the repeated "t" collapses into one Set element.
    String item = "{\"magnet-type\":\"item\",\"label\":\"a\",\"part\":{\"magnet-type\":\"item\",\"label\":\"b\"},"
        + "\"sizes\":[1,2],\"tags\":[\"t\",\"t\"],\"nick\":\"n\",\"score\":4}";
    for (boolean magnet : new boolean[] {true, false}) {
      Item i = (Item) parse(magnet, Item.class, JSON, "{\"type\":\"item\",\"result\":" + item + "}");
      assertEquals("a", i.label);
      assertEquals("b", i.part.label);
      assertArrayEquals(new int[] {1, 2}, i.sizes);
      assertEquals(new HashSet<String>(Collections.singleton("t")), i.tags);
      assertEquals("n", i.nick.get());
      assertEquals(Integer.valueOf(4), i.score.getObject());

      // The second element has no magnet-type and is still read as Item, the declared component
      // type.
      List<?> list = (List<?>) parse(magnet, List.class, new Type[] {Item.class}, JSON, null,
          "{\"result\":[" + item + ",{\"label\":\"c\"}]}");
      assertEquals(2, list.size());
      assertEquals("c", ((Item) list.get(1)).label);

      try {
        // colour is no property of Item, so parsing must fail with the checked MobileException
        // instead of ignoring the key.
        parse(magnet, Item.class, JSON, "{\"result\":{\"label\":\"a\",\"colour\":\"red\"}}");
        fail("an unknown property must be refused");
      } catch (MobileException expected) {
        // refused
      }
    }
  }

  @Test
  public void binaryDataAndStreams() throws Exception {
    String data = "{\"mediaType\":\"text/plain\",\"checksum\":\"abc\",\"content\":\"aGk=\"}"; // a key to skip
    // 900000 bytes make 1200000 Base64 characters (4 for every 3 bytes), above the 1048576 of 1
    // MiB, so this element takes the spooled path.
    byte[] big = new byte[900000]; // Base64 text over 1 MiB: spooled to a file
    Arrays.fill(big, (byte) 7);
    String bigData = "{\"mediaType\":\"image/png\",\"size\":900000,\"content\":\"" + ByteArrayHelper.toBase64(big) + "\"}";
    for (boolean magnet : new boolean[] {true, false}) {
      Bdata one = (Bdata) parse(magnet, Bdata.class, JSON, "{\"result\":" + data + "}");
      assertEquals("text/plain", one.getMimeType());
      assertArrayEquals("hi".getBytes(StandardCharsets.US_ASCII), bytes(one.getInputStream()));

      List<?> list = (List<?>) parse(magnet, List.class, new Type[] {Bdata.class}, JSON, null,
          "{\"result\":[" + data + "," + bigData + "]}");
      Bdata spooled = (Bdata) list.get(1);
      // getLength matches the size field, and the bytes read back equal the original array, so the
      // spool yields the decoded data.
      assertEquals(900000, spooled.getLength());
      assertArrayEquals(big, bytes(spooled.getInputStream()));

      // not JSON: the body itself, as data of the response's media type or as a stream
      Bdata raw = (Bdata) parse(magnet, Bdata.class, "image/png", "PNG");
      assertEquals("image/png", raw.getMimeType());
      assertArrayEquals("PNG".getBytes(StandardCharsets.US_ASCII), bytes(raw.getInputStream()));
      File f = file("stream");
      // With InputStream as the return type, parsing a File hands back the file's contents as a
      // stream.
      InputStream is = magnet ? new MagnetResponseParser<InputStream>(InputStream.class, TEXT, null).parseResponse(f)
          : new ResponseParser<InputStream>(InputStream.class, TEXT, null).parseResponse(f);
      assertArrayEquals("stream".getBytes(StandardCharsets.US_ASCII), bytes(is));
    }
  }

  @Test
  public void plainObjectsAndReferenceWrappers() throws Exception {
    for (boolean magnet : new boolean[] {true, false}) {
      // A bare JSON object with no result wrapper is read straight into the unregistered Point.
      Point p = (Point) parse(magnet, Point.class, JSON, "{\"x\":1,\"y\":2}");
      assertEquals(2, p.y);
      // The Integer component type says what goes in the wrapper; a JSON null gives a wrapper
      // marked null, not a null return.
      ObjectRefWrapper<?> w = (ObjectRefWrapper<?>) parse(magnet, ObjectRefWrapper.class, new Type[] {Integer.class},
          JSON, null, "{\"result\":5}");
      assertEquals(5, w.getObject());
      w = (ObjectRefWrapper<?>) parse(magnet, ObjectRefWrapper.class, new Type[] {Integer.class}, JSON, null,
          "{\"result\":null}");
      assertTrue(w.isObjectNull());
    }
    // A bare array of plain objects, checked for MagnetResponseParser only, then the same list
    // under result.
    List<?> points = (List<?>) parse(true, List.class, new Type[] {Point.class}, JSON, null, "[{\"x\":1},{\"x\":3}]");
    assertEquals(3, ((Point) points.get(1)).x);
    // under a result wrapper (a single object: RemoteControllerFactoryTest)
    points = (List<?>) parse(true, List.class, new Type[] {Point.class}, JSON, null, "{\"result\":[{\"x\":1},{\"x\":3}]}");
    assertEquals(3, ((Point) points.get(1)).x);
  }

  @Test
  public void bodyThatCannotBeTheTypeIsRefused() throws Exception {
    // an object sent as text, a number that is not one, JSON cut short
    Object[][] cases = {{Point.class, TEXT, "x=1"}, {int.class, JSON, "{\"result\":\"abc\"}"}, {Item.class, JSON, "{\"result\":"}};
    for (boolean magnet : new boolean[] {true, false}) {
      for (Object[] c : cases) {
        try {
          parse(magnet, (Class<?>) c[0], (String) c[1], (String) c[2]);
          fail(c[2] + " must be refused");
        } catch (MobileException expected) {
          // refused
        }
      }
    }
  }

  @Test
  public void bodyFromAStream() throws Exception {
    // (bytes: the tests above; a file: binaryDataAndStreams)
    byte[] body = "{\"result\":[\"a\"]}".getBytes(StandardCharsets.UTF_8);
    Type[] strings = {String.class};
    // MagnetResponseParser's stream overload takes just the stream, while ResponseParser's takes
    // an extra boolean.
    assertEquals(Collections.singletonList("a"),
        new MagnetResponseParser<Object>(List.class, strings, JSON, null).parseResponse(new ByteArrayInputStream(body)));
    assertEquals(Collections.singletonList("a"),
        new ResponseParser<Object>(List.class, strings, JSON, null).parseResponse(new ByteArrayInputStream(body), true));
  }
}
