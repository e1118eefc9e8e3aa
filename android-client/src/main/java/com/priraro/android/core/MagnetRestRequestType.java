package com.priraro.android.core;

/**
 * Types of the values of a REST request.
 */
public class MagnetRestRequestType {

  /**
   * The primitive value types, single and in lists, with the names they are marshalled under.
   */
  public enum ParamType {
    BOOLEAN("boolean", Boolean.class, false),
    BYTE("byte", Byte.class, false),
    CHAR("char", Character.class, false),
    SHORT("short", Short.class, false),
    INT("int", Integer.class, false),
    LONG("long", Long.class, false),
    FLOAT("float", Float.class, false),
    DOUBLE("double", Double.class, false),
    STRING("string", String.class, false),
    BOOLEAN_LIST("boolean-list", Boolean.class, true),
    BYTE_LIST("byte-list", Byte.class, true),
    CHAR_LIST("char-list", Character.class, true),
    SHORT_LIST("short-list", Short.class, true),
    INT_LIST("int-list", Integer.class, true),
    LONG_LIST("long-list", Long.class, true),
    FLOAT_LIST("float-list", Float.class, true),
    DOUBLE_LIST("double-list", Double.class, true),
    STRING_LIST("string-list", String.class, true),
    /** A list of strings as version 1 of the marshalling wraps it. */
    STRING_LIST_V1("stringList", String.class, true);

    private final String mMarshalledName;
    private final Class<?> mValueClass;
    private final boolean mList;

    ParamType(String marshalledName, Class<?> valueClass, boolean list) {
      mMarshalledName = marshalledName;
      mValueClass = valueClass;
      mList = list;
    }

    /**
     * @return the name the type is marshalled under, e.g. "int" or "int-list"
     */
    public String getMarshalledName() {
      return mMarshalledName;
    }

    /**
     * @return the class (boxed for a Java primitive) of the value or of each list element
     */
    public Class<?> getValueClass() {
      return mValueClass;
    }

    /**
     * @return true for a list type
     */
    public boolean isList() {
      return mList;
    }
  }
}
