package com.priraro.android.mms.request;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Gson type adapter factory that writes a type name for registered classes
 *
 */
public class MagnetTypeAdapterFactory implements TypeAdapterFactory {

  private HashMap<Class<?>, String> magnetTypeMap = new HashMap<Class<?>, String>();
  private Gson gson;
  private HashMap<Class<?>, MagnetTypeAdapter<?>> magnetTypeAdapters = new HashMap<Class<?>, MagnetTypeAdapter<?>>();

  /**
   * The adapter for registered classes writes only the type name, none of the object's fields. For
   * example, a class registered as "Order" is written as {"foo-type":"Order"}.
   */
  @SuppressWarnings("unchecked")
  public static class MagnetTypeAdapter<E> extends TypeAdapter<E> {
    private String magnetTypeName;
    private Class<E> magnetClass;
    private Gson gson;
    
    public MagnetTypeAdapter(String magnetTypeName, Class<E> magnetClass, Gson gson) {
      this.magnetTypeName = magnetTypeName;
      this.magnetClass = magnetClass;
      this.gson = gson;
    }

    // reading is not supported; always returns null
    public E read(JsonReader in) throws IOException {
      return null;
    }
    
    public void write(JsonWriter out, E object) throws IOException {
      if (object == null) {
        // Null is written as JSON null, not as an empty object.
        out.nullValue();
        return;
      }
      
      out.beginObject();
      out.name("foo-type").value(magnetTypeName);
      out.endObject();
      
    }    
  }
  
  public void setGson(Gson gson) {
    this.gson = gson;
  }
  /**
   * Registers the magnet type name for a class
   * 
   * @param clazz
   * @param magnetTypeName
   */
  public void addMagnetTypeMap(Class<?> clazz, String magnetTypeName) {
    // Registering the same class again replaces its name, unless its adapter was already created.
    magnetTypeMap.put(clazz, magnetTypeName);
  }
  
  
  /**
   * Returning null lets Gson try its other factories. Lookup uses the exact raw class, so
   * subclasses of a registered class are not matched.
   */
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
    Type type = (Type) token.getType();
    if(type instanceof ParameterizedType) {
      ParameterizedType aType = (ParameterizedType) type;
      Type[] actualTypes = aType.getActualTypeArguments();
      Type type2 = actualTypes[0];
    }
    Class<?> clazz = token.getRawType();
    if (magnetTypeMap.containsKey(clazz)) {
      // Adapters are cached per class, so create always returns the same instance for a class.
      if (magnetTypeAdapters.containsKey(clazz)) {
        return (TypeAdapter<T>) magnetTypeAdapters.get(clazz);
      }
      MagnetTypeAdapter<?> tAdapter = new MagnetTypeAdapter(magnetTypeMap.get(clazz), clazz, gson);
      magnetTypeAdapters.put(clazz, tAdapter);
      return (TypeAdapter<T>) tAdapter;
    }
    return null;
  }

}
