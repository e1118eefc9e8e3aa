package com.priraro.android.mms.request.marshall;

import com.priraro.android.core.MagnetRestRequestType.ParamType;
import com.priraro.android.mms.request.ByteArrayHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Rules for values marshalled as JSON primitives: Java primitives, their wrappers and String.
 * Their string forms are the usual Java ones; byte[] and Byte[] take the Base64 form.
 */
public class SimpleParamHelper {
  private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();

  static {
    WRAPPERS.put(boolean.class, Boolean.class);
    WRAPPERS.put(byte.class, Byte.class);
    WRAPPERS.put(char.class, Character.class);
    WRAPPERS.put(short.class, Short.class);
    WRAPPERS.put(int.class, Integer.class);
    WRAPPERS.put(long.class, Long.class);
    WRAPPERS.put(float.class, Float.class);
    WRAPPERS.put(double.class, Double.class);
  }

  private SimpleParamHelper() {
  }

  /**
   * @param clazz a class
   * @return true for a Java primitive other than void, its wrapper, or String
   */
  public static boolean isMarshalledAsPrimitiveType(Class<?> clazz) {
    return clazz != null
        && (WRAPPERS.containsKey(clazz) || WRAPPERS.containsValue(clazz) || String.class.equals(clazz));
  }

  /**
   * @param obj an object
   * @return true if it is a Collection
   */
  public static boolean isCollection(Object obj) {
    return obj instanceof Collection;
  }

  /**
   * @param clazz a class
   * @return true if it is a Collection class
   */
  public static boolean isCollectionClass(Class<?> clazz) {
    return clazz != null && Collection.class.isAssignableFrom(clazz);
  }

  /**
   * @param value a primitive value, a byte[] or a Byte[]
   * @return its string form: Base64 for byte[] and Byte[], String.valueOf otherwise; null for null
   */
  public static String getPrimitiveParamValueAsString(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof byte[]) {
      return ByteArrayHelper.toBase64((byte[]) value);
    }
    if (value instanceof Byte[]) {
      return ByteArrayHelper.toBase64(ByteArrayHelper.toByteArrayFromByteWrapperArray((Byte[]) value));
    }
    return String.valueOf(value);
  }

  /**
   * Converts a string form back into a value.
   *
   * @param value the string form; null gives the default value of a Java primitive, else null
   * @param clazz a class marshalled as a primitive, byte[] or Byte[]
   * @return the value; the string itself for any other class
   * @throws NumberFormatException if a number class is given text that is not a number
   */
  public static Object getPrimitiveAnyFromString(String value, Class<?> clazz) {
    if (value == null) {
      if (clazz.isPrimitive()) {
        return getPrimitiveAnyFromString(char.class.equals(clazz) ? "\0" : boolean.class.equals(clazz) ? "false" : "0", clazz);
      }
      return null;
    }
    Class<?> boxed = WRAPPERS.containsKey(clazz) ? WRAPPERS.get(clazz) : clazz;
    if (Boolean.class.equals(boxed)) {
      return Boolean.valueOf(value);
    } else if (Byte.class.equals(boxed)) {
      return Byte.valueOf(value);
    } else if (Character.class.equals(boxed)) {
      return value.charAt(0);
    } else if (Short.class.equals(boxed)) {
      return Short.valueOf(value);
    } else if (Integer.class.equals(boxed)) {
      return Integer.valueOf(value);
    } else if (Long.class.equals(boxed)) {
      return Long.valueOf(value);
    } else if (Float.class.equals(boxed)) {
      return Float.valueOf(value);
    } else if (Double.class.equals(boxed)) {
      return Double.valueOf(value);
    } else if (byte[].class.equals(boxed)) {
      return ByteArrayHelper.fromBase64(value);
    } else if (Byte[].class.equals(boxed)) {
      return ByteArrayHelper.toByteWrapperArray(ByteArrayHelper.fromBase64(value));
    }
    return value;
  }

  /**
   * @param name a JSON key
   * @return true if it is the marshalled name of a {@link ParamType}
   */
  public static boolean isPrimitiveTypeName(String name) {
    for (ParamType type : ParamType.values()) {
      if (type.getMarshalledName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The name a list of primitive values is marshalled under.
   *
   * @param elemClass the class of the elements
   * @param obj the list: a collection of elemClass, or an array, whose component class then counts
   * @return the marshalled name of the list type, e.g. "int-list"
   * @throws IllegalArgumentException if the elements are not marshalled as primitives
   */
  public static String getMagnetPrimitiveMarshalledName(Class<?> elemClass, Object obj) {
    Class<?> clazz = (obj != null && obj.getClass().isArray()) ? obj.getClass().getComponentType() : elemClass;
    Class<?> boxed = WRAPPERS.containsKey(clazz) ? WRAPPERS.get(clazz) : clazz;
    for (ParamType type : ParamType.values()) {
      if (type.isList() && type != ParamType.STRING_LIST_V1 && type.getValueClass().equals(boxed)) {
        return type.getMarshalledName();
      }
    }
    throw new IllegalArgumentException("not a primitive type: " + clazz);
  }
}
