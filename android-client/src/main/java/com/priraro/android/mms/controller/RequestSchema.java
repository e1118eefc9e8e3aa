package com.priraro.android.mms.controller;

import com.priraro.android.mms.exception.MobileRuntimeException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The schema of a controller: its methods, each with its parameters, return type and meta info.
 * It is parsed from JSON by {@link #fromJson(JSONObject)}:
 *
 * <pre>
 * {"methods": [
 *   {"name": "addTags",
 *    "consumes": "application/json",
 *    "returnType": "java.util.List", "returnComponentTypes": ["java.lang.String"],
 *    "params": [
 *      {"name": "id", "type": "long"},
 *      {"name": "tags", "type": "java.util.List", "componentTypes": ["java.lang.String"],
 *       "optional": true}]}]}
 * </pre>
 *
 * Type names are Java class names, primitive names ("int", "void") or either followed by "[]".
 * "consumes" (default "application/json"), "returnType" (default "void"), "returnComponentTypes",
 * "params", "componentTypes" and "optional" (default false) may be left out.
 */
public class RequestSchema {

  private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
  static {
    Class<?>[] primitives = {boolean.class, byte.class, char.class, short.class, int.class,
        long.class, float.class, double.class, void.class};
    for (Class<?> c : primitives) {
      PRIMITIVES.put(c.getName(), c);
    }
  }

  private final Map<String, JMethod> methods;

  private RequestSchema(Map<String, JMethod> methods) {
    this.methods = methods;
  }

  /**
   * Parses a controller schema.
   *
   * @param json the schema, in the format of the class comment
   * @return the schema
   * @throws MobileRuntimeException if the JSON is not such a schema or names an unknown class
   */
  public static RequestSchema fromJson(JSONObject json) {
    try {
      Map<String, JMethod> methods = new LinkedHashMap<String, JMethod>();
      JSONArray jmethods = json.getJSONArray("methods");
      for (int i = 0; i < jmethods.length(); i++) {
        JMethod method = JMethod.fromJson(jmethods.getJSONObject(i));
        methods.put(method.getName(), method);
      }
      return new RequestSchema(methods);
    } catch (JSONException e) {
      throw new MobileRuntimeException("invalid controller schema", e);
    } catch (ClassNotFoundException e) {
      throw new MobileRuntimeException("unknown class in controller schema", e);
    }
  }

  /**
   * @param name the Java method name
   * @return the method of that name, or null if the schema has none
   */
  public JMethod getMethod(String name) {
    return methods.get(name);
  }

  /**
   * @param consumes a media type, as {@link MetaInfo#getConsumes()} gives it; may be null
   * @return whether the media type is a multipart one ("multipart/...")
   */
  public static boolean isMultiPart(String consumes) {
    return consumes != null && consumes.trim().toLowerCase(Locale.ROOT).startsWith("multipart/");
  }

  /**
   * Resolves a type name of the schema to its class.
   */
  static Class<?> toClass(String name) throws ClassNotFoundException {
    if (name.endsWith("[]")) {
      Class<?> component = toClass(name.substring(0, name.length() - 2));
      return Array.newInstance(component, 0).getClass();
    }
    Class<?> primitive = PRIMITIVES.get(name);
    return primitive != null ? primitive : Class.forName(name);
  }

  private static Class<?>[] toClasses(JSONArray names) throws JSONException, ClassNotFoundException {
    if (names == null) {
      return new Class<?>[0];
    }
    Class<?>[] result = new Class<?>[names.length()];
    for (int i = 0; i < result.length; i++) {
      result[i] = toClass(names.getString(i));
    }
    return result;
  }

  /**
   * Meta information of a method: the media type its request body is sent as.
   */
  public static class MetaInfo {
    private final String consumes;

    MetaInfo(String consumes) {
      this.consumes = consumes;
    }

    /**
     * @return the media type of the request body, for example "application/json" or
     *         "multipart/related"
     */
    public String getConsumes() {
      return consumes;
    }
  }

  /**
   * A method of the controller.
   */
  public static class JMethod {
    private final String name;
    private final MetaInfo metaInfo;
    private final JParam[] params;
    private final Class<?> returnType;
    private final Class<?>[] returnComponentTypes;

    JMethod(String name, MetaInfo metaInfo, JParam[] params, Class<?> returnType, Class<?>[] returnComponentTypes) {
      this.name = name;
      this.metaInfo = metaInfo;
      this.params = params;
      this.returnType = returnType;
      this.returnComponentTypes = returnComponentTypes;
    }

    static JMethod fromJson(JSONObject json) throws JSONException, ClassNotFoundException {
      JSONArray jparams = json.optJSONArray("params");
      JParam[] params = new JParam[jparams == null ? 0 : jparams.length()];
      for (int i = 0; i < params.length; i++) {
        JSONObject jp = jparams.getJSONObject(i);
        params[i] = new JParam(jp.getString("name"), jp.optBoolean("optional", false), jp.getString("type"),
            toClasses(jp.optJSONArray("componentTypes")));
      }
      return new JMethod(json.getString("name"), new MetaInfo(json.optString("consumes", "application/json")),
          params, toClass(json.optString("returnType", "void")), toClasses(json.optJSONArray("returnComponentTypes")));
    }

    /**
     * @return the Java method name
     */
    public String getName() {
      return name;
    }

    /**
     * @return the meta information of the method
     */
    public MetaInfo getMetaInfo() {
      return metaInfo;
    }

    /**
     * @return the parameters, in call order
     */
    public JParam[] getParams() {
      return params;
    }

    /**
     * @return the class the result is parsed into (void.class when there is none)
     */
    public Class<?> getReturnType() {
      return returnType;
    }

    /**
     * @return the element types of a collection or ObjectRefWrapper return type; empty otherwise
     */
    public Class<?>[] getReturnComponentTypes() {
      return returnComponentTypes;
    }
  }

  /**
   * A parameter of a method.
   */
  public static class JParam {
    /**
     * The name of the parameter, which is its field name in the request body.
     */
    public final String name;
    /**
     * Whether the parameter may be null; a null optional parameter is left out of the body.
     */
    public final boolean optional;
    private final String typeName;
    private final Class<?> paramType;
    private final Class<?>[] componentTypes;

    JParam(String name, boolean optional, String typeName, Class<?>... componentTypes)
        throws ClassNotFoundException {
      this.name = name;
      this.optional = optional;
      this.typeName = typeName;
      this.paramType = toClass(typeName);
      this.componentTypes = componentTypes;
    }

    /**
     * @return the declared type name
     */
    public String getTypeName() {
      return typeName;
    }

    /**
     * @return the declared class
     */
    public Class<?> getParamType() {
      return paramType;
    }

    /**
     * @return the element class of a collection parameter; the declared class otherwise
     */
    public Class<?> getActualTypeAsClass() {
      if (Collection.class.isAssignableFrom(paramType) && componentTypes.length > 0) {
        return componentTypes[0];
      }
      return paramType;
    }
  }
}
