/*
 * Supplies Gson adapters for classes registered with a type name, building one adapter per class
 * on first request and caching it for later requests. Callers register classes with
 * addMagnetTypeMap and supply a Gson with setGson before the factory is consulted. create matches
 * the raw class of each requested type and returns null for unregistered classes, so Gson falls
 * back to its other factories.
 */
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
 * Gson type adapter factory for classes registered with a Magnet type name.
 *
 */
public class MagnetTypeAdapterFactory implements TypeAdapterFactory {
	/**
	 * Serializes any non-null value as an object whose only member is "foo-type" holding the
	 * registered type name; none of the value's own fields are written, and read returns null for
	 * every input without consuming the reader.
	 */
	static public class MagnetTypeAdapter<E> extends TypeAdapter<E>
	{
	    private String magnetTypeName;
	    private Gson gson;
	    private Class<E> magnetClass;
	    
		public MagnetTypeAdapter(String typeName, Class<E> magnetClass, Gson gson) {
		    this.magnetTypeName = typeName;		    
		    this.magnetClass = magnetClass;
		    this.gson = gson;
		}
		
        @Override
        public E read(JsonReader jreader) throws IOException {
            return null;
        }


        @Override
        public void write(JsonWriter jwriter, E magnetObj) throws IOException {
            if (magnetObj == null)
            {
                jwriter.nullValue();
            }
            else
            {
                jwriter.beginObject();
                jwriter.name("foo-type").value(magnetTypeName);
                jwriter.endObject();
            }
        }
	}
	
	/**
	 * Handed to each adapter created after setGson is called; create uses this field rather than
	 * its own Gson argument.
	 */
	private Gson gson;
    private HashMap<Class<?>, String> magnetTypeMap = new HashMap<Class<?>, String>();
	/**
	 * Keyed by raw class; once an adapter is cached, it keeps the name it was built with even if
	 * magnetTypeMap is later changed for that class.
	 */
	private HashMap<Class<?>, MagnetTypeAdapter<?>> magnetTypeAdapters = new HashMap<Class<?>, MagnetTypeAdapter<?>>();
	
    public void setGson(Gson gson) {
        this.gson = gson;
    }

    /**
     * Registering the same class again replaces its name in the map.
     */
    public void addMagnetTypeMap(Class<?> clazz, String magnetTypeName) {
        magnetTypeMap.put(clazz, magnetTypeName);
    }
    
    @Override
	@SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    	Class<?> rawType = type.getRawType();

        // Find out what kind of type we have. If we have Collection<Bean>, then we
        // need to figure out what kind of Bean it is.
        Type srcType = type.getType();
        if (srcType instanceof ParameterizedType) {
            ParameterizedType ptype = ((ParameterizedType)srcType);
            // this assumes we only have one <type>, so not checking for length > 1
            Type [] ptEncaps =  ptype.getActualTypeArguments();
            Type encapType = ptEncaps[0];
            
            // we do nothing for now.
        }
        
        // Only the raw class is matched, so a parameterized type such as List<X> is looked up as
        // List itself.
        if (magnetTypeMap.containsKey(rawType)) {
            if (magnetTypeAdapters.containsKey(rawType)) {
                return (TypeAdapter<T>)magnetTypeAdapters.get(rawType);
            }
            else {
                MagnetTypeAdapter<T> magnetAdapter = 
                               new MagnetTypeAdapter(magnetTypeMap.get(rawType), rawType, gson);
                magnetTypeAdapters.put(rawType, magnetAdapter);
                return magnetAdapter;
            }
        }
    
        return null;
	}
}
