/*
 * Checks that a bean written by JsonBeanWriter is restored by JsonBeanReader, with
 * GsonStreamWriter and GsonStreamReader over byte arrays. The client is constructed first so the
 * type dictionary gives Person its configured type name, while Address falls back to its
 * lowercased simple name. One bean with nested, array, set, reference, binary and untyped
 * properties is written, compared with exact JSON, and read back.
 */
package com.priraro.android.mms.request.marshall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priraro.android.mms.MagnetMobileClient;
import com.priraro.android.model.core.ObjectRefWrapper;
import com.priraro.model.beans.ObjectFactory;
import com.priraro.model.beans.ValueReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonBeanMarshallTest {

  /** Mapped to "app-person" in res/xml/magnet_type_mapper.xml. */
  static class Person {
    String name;
    int age;
    Address home;
    Address[] past;
    Set<Integer> codes;
    char[] initials;
    ValueReference<String> nick;
    ValueReference<String> alias;
    ObjectRefWrapper<Integer> score;
    byte[] photo;
    String note;
    Object extra;
  }

  /** Not in the type dictionary. */
  static class Address {
    String city;
    ObjectRefWrapper<String> zip;
  }

  @BeforeClass
  public static void registerBeans() {
    // Both classes are registered so the writer and reader treat them as beans, the nested Address
    // included.
    ObjectFactory.register(Person.class);
    ObjectFactory.register(Address.class);
  }

  private static Address address(String city, ObjectRefWrapper<String> zip) {
    Address a = new Address();
    a.city = city;
    a.zip = zip;
    return a;
  }

  private static String write(Object bean) throws MarshallingException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    GsonStreamWriter writer = new GsonStreamWriter(os);
    new JsonBeanWriter().write(writer, bean);
    // finishDocument is called before the bytes are taken, so the whole document is in the buffer.
    writer.finishDocument();
    return new String(os.toByteArray(), StandardCharsets.UTF_8);
  }

  private static Object read(String json, Class<?> beanClass) throws MarshallingException {
    GsonStreamReader reader = new GsonStreamReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    return new JsonBeanReader().read(reader, beanClass);
  }

  @Test
  public void beanIsWrittenAndReadBack() throws Exception {
    // The client is built only for this side effect; without the dictionary Person would be
    // written under its lowercased simple name instead of app-person.
    new MagnetMobileClient(RuntimeEnvironment.getApplication()); // loads the type dictionary
    Person p = new Person();
    p.name = "Ann";
    p.age = 31;
    p.home = address("Oslo", ObjectRefWrapper.<String>createFromNullObject());
    // A null array element is kept as JSON null, unlike a null property.
    p.past = new Address[] {address("Rome", null), null};
    p.codes = Collections.singleton(7);
    p.initials = new char[] {'A', 'B'};
    p.nick = ValueReference.create(String.class, "Annie");
    // An unset ValueReference is left out of the JSON like the null note.
    p.alias = new ValueReference<String>();
    p.score = ObjectRefWrapper.createFromObject(5);
    p.photo = new byte[] {1, 2, 3};
    p.extra = "x"; // a property of a general type

    String json = write(p);
    // magnet-type first: from the dictionary, else the lowercased simple name; null, and unset
    // references, left out; a wrapped null written; byte[] as Base64, chars as strings.
    assertEquals("{\"magnet-type\":\"app-person\",\"name\":\"Ann\",\"age\":31,"
        + "\"home\":{\"magnet-type\":\"address\",\"city\":\"Oslo\",\"zip\":null},"
        + "\"past\":[{\"magnet-type\":\"address\",\"city\":\"Rome\"},null],"
        + "\"codes\":[7],\"initials\":[\"A\",\"B\"],\"nick\":\"Annie\",\"score\":5,\"photo\":\"AQID\",\"extra\":\"x\"}", json);

    // read back (the other property rules of the reader: ResponseParsingTest)
    Person back = (Person) read(json, Person.class);
    assertNull(back.home.zip); // a JSON null leaves the property unset
    assertEquals("Rome", back.past[0].city);
    assertNull(back.past[1]);
    assertArrayEquals(new char[] {'A', 'B'}, back.initials);
    assertArrayEquals(new byte[] {1, 2, 3}, back.photo);
    // extra is declared Object, and the JSON string comes back as a String.
    assertEquals("x", back.extra);
  }
}
