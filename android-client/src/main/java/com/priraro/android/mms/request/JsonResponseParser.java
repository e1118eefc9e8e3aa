package com.priraro.android.mms.request;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.request.marshall.GsonStreamReader;
import com.priraro.android.mms.request.marshall.JsonBdataReader;
import com.priraro.android.mms.request.marshall.JsonBeanReader;
import com.priraro.android.mms.request.marshall.MarshallingException;
import com.priraro.android.mms.request.marshall.SimpleParamHelper;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.android.model.core.Bdata;
import com.priraro.model.beans.ObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Converts JSON string to POJOs
 * 
 */
public class JsonResponseParser {
  private static final String TAG = JsonResponseParser.class.getSimpleName();
  private Gson genericGson = new Gson();

  /**
   * convert a JSONObject to a Magnet bean
   * 
   * @param objType - the class of the bean
   * @param json - a valid JSON representation of the bean
   * @return - the bean translated from the input JSON
   */
  protected Object fromJsonToMagnetBean(final Class<?> objType, JSONObject json) throws MarshallingException {
    // The JSON text is turned into bytes with the platform default charset so it can feed the same
    // stream reader used for network responses.
    ByteArrayInputStream byteStream = new ByteArrayInputStream(json.toString().getBytes());
    try {
      GsonStreamReader streamReader = new GsonStreamReader(byteStream);
      return readMagnetObjectFromJson(streamReader,objType);
    } finally {
      // Closing happens even when parsing throws. A failure to close is only logged, so it never
      // hides the parse result or the MarshallingException.
      try {
        byteStream.close();
      } catch (IOException e) {
        Log.e(TAG, "unexpected IOException closing inputstream");
      }
    }
  }




  /**
   * Reads a Bdata or a list of Bdata from JSON. Type keys are skipped,
   * unrecognized keys are ignored and the "result" value is read.
   * 
   *  E.g. { "component-type":"data","result":{ comp-object } } 
   *  E.g. { "result":[{ comp-object },{ comp-object },{ comp-object }] } 
   * 
   * @param streamReader
   *
   * @returns either a Bdata or a List of Bdata
   * @throws MarshallingException 
   */
  protected Object readMagnetDataFromJson(GsonStreamReader streamReader) throws MarshallingException {
    // Stays null when the object is empty or holds no "result" key.
    Object result = null;  

    try {
      JsonBdataReader bdataReader = new JsonBdataReader();
      int tokenType;
      streamReader.consumeStart();
  
      // 2: end of object, 7: end of input
      while( (tokenType = streamReader.getTokenType()) != 2
          && tokenType != 7 ) {
        // 5: attribute name
        if (tokenType == 5) {
          String fname = streamReader.getAttributeName();
          if("type".equals(fname) || "component-type".equals(fname)) {
            // Reading the content consumes the value, so the next pass of the loop starts at the
            // following key.
            String value = streamReader.getAttributeContent();
            if(Log.isLoggable(android.util.Log.DEBUG)) Log.d(TAG, "ignoring type key/value:" + fname + "/" + value);
            continue;
          }
          if(!"result".equals(fname)) {
            String value = streamReader.getAttributeContent();
            Log.w(TAG, "ignoring unrecognized key/value:" + fname + "/" + value);
            continue;
          }
          // Re-read after the "result" name so the check below sees whether its value is an array
          // or a single object.
          tokenType = streamReader.getTokenType();  
        }

        // 3: start of array
        if (tokenType == 3) {
          // result: [ { "component-type":"data"} , { } ]
          result = new ArrayList<Bdata>();          
          // An empty array gives an empty list, not null.
          streamReader.consumeStartArray();
          // 4: end of array
          while (streamReader.getTokenType() != 4) {
            Bdata bdata = bdataReader.read(streamReader);
            ((ArrayList<Bdata>) result).add(bdata);
          }
          streamReader.consumeEndArray();
          return result;
        }

        // Any value that is not an array is read as one Bdata.
        result = bdataReader.read(streamReader);
        return result;
      }
    } finally {
      // The closing brace is consumed only when the reader is on it. After an early return from
      // inside the loop, this eats the outer object's end.
      if(streamReader.getTokenType()==2) {
        streamReader.consumeEnd(); 
      }
    }
    return result;
  }
  
  
  
  
  /**
   * Convert a JSON Object to a Magnet Bean object.
   * Response can either be or contain a simple bean or an ArrayList<Bean>.
   * {
   *   "foo":[{
   *       "component-type":"data",
   *       "result":{...
   *     },
   *     {
   *       "component-type":"data",
   *       "result":{...      
   *     }],
   *    "component-type": "data",
   *   } 
   *    
   */
  protected Object readMagnetObjectFromJson(GsonStreamReader streamReader,Class<?> beanClass) throws MarshallingException {
    Object result=null;
    try {
      JsonBeanReader beanReader = new JsonBeanReader();
      int tokenType;
      streamReader.consumeStart();
        
      // 2: end of object, 7: end of input
      while( (tokenType = streamReader.getTokenType()) != 2
          && tokenType != 7 ) {
        // 5: attribute name
        if (tokenType == 5) {
          // Unlike readMagnetDataFromJson, a key that is not listed below is not skipped. Its
          // value is dispatched as the bean, as with "foo" in the example above.
          String fname = streamReader.getAttributeName();
          if("type".equals(fname) || "component-type".equals(fname)) {
            String value = streamReader.getAttributeContent();
            if(Log.isLoggable(android.util.Log.DEBUG)) Log.d(TAG, "ignoring type key/value:" + fname + "/" + value);
            continue;
          }
          if("magnet-type".equals(fname)) {
            // legacy payload: read the bean directly
            String value = streamReader.getAttributeContent();
            Log.w(TAG, "Defaulting to old parsing. Detected magnet-type field:" + value);
            // The loop goes on after this read, so a later key can still replace the result.
            result = beanReader.read(streamReader,beanClass);
            continue;
          }
          if("result".equals(fname)) {
            // The value is not consumed here, so the next pass sees the value's own token: array,
            // object, scalar or null.
            continue;
          }
          tokenType = streamReader.getTokenType();  
        }

        // 3: start of array
        if (tokenType == 3) {
          result = fromJsonToMagnetBeanList(beanReader, streamReader,beanClass);
          return result;
        }
        // 1: start of object
        if (tokenType == 1) {
          result = beanReader.read(streamReader,beanClass);
          return result;
        }
        // 0: field value
        if (tokenType == 0) {
          // The scalar is consumed and discarded before beanReader reads from the following token.
          streamReader.getAttributeContent();
          result = beanReader.read(streamReader,beanClass);
          return result;
        }
        // 6: null
        if (tokenType == 6) {
          // Null is consumed so that the finally block finds the closing brace.
          streamReader.consumeNull();
          return null;
        }
      }
    } finally {
      if(streamReader.getTokenType()==2) {
        streamReader.consumeEnd(); 
      }
    }
    // Null when the object ends before any value is found.
    return result;
  }
    

  
  /**
   * Reads a list of beans from json
   * 
   * @param beanReader
   * @param streamReader
   * @param beanClass
   * @return a List of objects
   * @throws MarshallingException
   */
  private List fromJsonToMagnetBeanList(JsonBeanReader beanReader, GsonStreamReader streamReader,Class<?> beanClass) throws MarshallingException {
    Object obj;  
    List result = new ArrayList();
    
    streamReader.consumeStartArray();
            
    try { 
      // 4: end of array
      while (streamReader.getTokenType() != 4) {
        obj = beanReader.read(streamReader,beanClass);
        result.add(obj);
      }
    } 
    finally {
      // Runs even when a bean read throws.
      streamReader.consumeEndArray();
    }
    return result;
  }

  
  /**
   * convert a json String to a POJO
   * 
   * @param objectClass - the class of the POJO
   * @param strJson - json string
   * 
   * @return the POJO converted from json
   */
  protected Object fromJsonToPojo(String strJson, final Type objectClass) {
    return genericGson.fromJson(strJson, objectClass);
  }

  /**
   * convert a JsonElement to a POJO
   * 
   * @param objectClass - the class of the POJO
   * @param json - JsonElement
   * 
   * @return the POJO converted from json
   */
  protected Object fromJsonToPojo(JsonElement json, final Type objectClass) { 
    // Goes through the JSON text so that every conversion uses the one genericGson instance.
    return fromJsonToPojo(json.toString(), objectClass);
  }

  /**
   * convert a json array to an array of POJOs
   */
  protected Collection<?> toPojoArrayFromJson(JsonArray jArray, final Class<?> objectClass) {
    int arraySize = jArray.size();
    Object[] objectArray = new Object[arraySize];
    for (int i = 0; i < arraySize; i++) {
      JsonElement element = jArray.get(i);
      Object obj = fromJsonToPojo(element, objectClass);
      objectArray[i] = obj;
    }
    // Order follows the array. The list is fixed-size and backed by the array, so add and remove
    // throw UnsupportedOperationException.
    return Arrays.asList(objectArray);
  }

  /**
   * Reads a JSON array of primitive values into a List
   * 
   * @throws MarshallingException
   */
  private List fromJsonToPrimitiveList(GsonStreamReader streamReader,Class<?> primitiveClass) throws MarshallingException {
    List result = new ArrayList();
    streamReader.consumeStartArray();
    try {
      // 4: end of array
      while (streamReader.getTokenType() != 4) { 
        // Each element is consumed as text and converted by SimpleParamHelper.
        String strVal = streamReader.getAttributeContent();
        Object pobject = SimpleParamHelper.getPrimitiveAnyFromString(strVal,primitiveClass);
        result.add(pobject);
      }
      return result;
    }
    finally {
      // Runs after the return value is computed and also when a conversion throws.
      streamReader.consumeEndArray();
    }
  }    
  
  
  /**
   * Converts a json single value or an array to a primitive
   * or a list of primitives
   * 
   * @param primitiveClass the expected primitive class
   * @param streamReader
   *
   * @returns a primitive or a List of primitives
   * @throws MarshallingException 
   */  
  protected Object readPrimitiveFromJson(GsonStreamReader streamReader,Class<?> primitiveClass) throws MarshallingException {
    Object result = null;  
    int tokenType;

    try { 
      streamReader.consumeStart();
 
      // 2: end of object, 7: end of input
      while( (tokenType = streamReader.getTokenType()) != 2
          && tokenType != 7 ) {
        // 5: attribute name
        if (tokenType == 5) {
          String fname = streamReader.getAttributeName();
          if("type".equals(fname) || "component-type".equals(fname)) {
            String value = streamReader.getAttributeContent();
            if(Log.isLoggable(android.util.Log.DEBUG)) Log.d(TAG, "ignoring type key/value:" + fname + "/" + value);
            continue;
          }
          // The value holder may be "result" or a primitive type name. Any other key is skipped
          // together with its value.
          if(!"result".equals(fname) && !SimpleParamHelper.isPrimitiveTypeName(fname)) {
            String value = streamReader.getAttributeContent();
            Log.w(TAG, "ignoring unrecognized key/value:" + fname + "/" + value);
            continue;
          }
          tokenType = streamReader.getTokenType();  
        }
                    
        // 3: start of array
        if (tokenType == 3) {
          result = fromJsonToPrimitiveList(streamReader, primitiveClass);
          return result;
        }

        // 0: field value
        if (tokenType == 0) {
          String strVal = streamReader.getAttributeContent();
          result = SimpleParamHelper.getPrimitiveAnyFromString(strVal, primitiveClass);
          return result;
        }
          
        // 6: null
        if (tokenType == 6) {
          streamReader.consumeNull();
          // The null is handed to the helper rather than returned, so the helper decides what a
          // null maps to for primitiveClass.
          result = SimpleParamHelper.getPrimitiveAnyFromString(null, primitiveClass);
          return result;
        }
      }
    } finally {
      if(streamReader.getTokenType()==2) {
        streamReader.consumeEnd(); 
      }
    }
    // Null when no value key is found before the object ends.
    return result;
  }

  
  /**
   * Parses a JSON formatted responseInputStream
   * - Detects return type and dispatches to sub parsing methods
   * 
   * @param responseInputStream
   * @param returnType
   * @return native java that types match returnType
   */
  public Object parseResponse(InputStream responseInputStream, Class<?> returnType) {
    try {
      GsonStreamReader streamReader = new GsonStreamReader(responseInputStream);
      // Order matters: a class matching several tests goes to the first branch that matches. The
      // order is primitives and byte[], then Bdata subtypes, then classes known to ObjectFactory,
      // then plain Gson.
      if (byte[].class.equals(returnType) || SimpleParamHelper.isMarshalledAsPrimitiveType(returnType)) {
        return readPrimitiveFromJson(streamReader, returnType);
      } else if (Bdata.class.isAssignableFrom(returnType)) {
        return readMagnetDataFromJson(streamReader);
      } else if (ObjectFactory.tryGet(returnType)!=null) {
        return readMagnetObjectFromJson(streamReader,returnType);
      } else {
        byte[] jsonBytes = ByteArrayHelper.toByteArray(responseInputStream);
        // The remaining stream is decoded with the platform default charset and passed to Gson.
        return fromJsonToPojo(new String(jsonBytes), returnType);
      }
    } catch (MarshallingException m) {
      // Checked failures are wrapped in an unchecked exception so parseResponse declares none.
      throw new MobileRuntimeException(m);
    } catch (IOException e) {
      throw new MobileRuntimeException(e);
    }
  }


  /**
   * Parses a JSON formatted byte array
   * 
   * @param responseArray
   * @param returnType
   * @return native java that types match returnType
   */
  public Object parseResponse(byte[] responseArray, Class<?> returnType) {
    // A null array throws NullPointerException at responseArray.length.
    return parseResponse(new ByteArrayInputStream(responseArray, 0, responseArray.length),returnType);
  }

}
