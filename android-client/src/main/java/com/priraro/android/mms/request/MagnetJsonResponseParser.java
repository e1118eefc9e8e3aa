package com.priraro.android.mms.request;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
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
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Parses the JSON response and instantiates the pojo instances with values from
 * the JSON response.
 *
 */
public class MagnetJsonResponseParser {

    private static final String TAG = MagnetJsonResponseParser.class.getSimpleName();
    /**
     * One Gson per parser instance, built by MagnetGsonFactory. Every Gson-based read in this
     * class goes through it.
     */
    private Gson genericGson = MagnetGsonFactory.createMagnetGson();

    /**
     * Turns the JSONObject back into text and streams it through readMagnetObjectFromJson, so it
     * accepts the same wrapper shapes.
     */
    protected Object fromJsonToMagnetBean(Class<?> objType, JSONObject json) throws MarshallingException {
        
        ByteArrayInputStream bufis = new ByteArrayInputStream(json.toString().getBytes());
        try {
            GsonStreamReader gr = new GsonStreamReader(bufis);
            return readMagnetObjectFromJson(gr, objType);
        } finally {
            // Closing a ByteArrayInputStream has no effect. The catch is here only because close
            // declares IOException.
            try {
                bufis.close();
            } catch (IOException ex) {
                Log.e(TAG, "unexpected IOException closing inputstream");
            }
        }
    }
    
    /**
     * Reads a Bdata, or a list of Bdata, from a wrapper object. "type" and "component-type" are
     * consumed and skipped, "result" is read as the value, and any other key is consumed and
     * logged. The first value read ends the method, and an empty object yields null.
     */
    protected Object readMagnetDataFromJson(GsonStreamReader gr) throws MarshallingException {
        Object result = null;
        try {
            JsonBdataReader dreader = new JsonBdataReader();

            int tokenType;
            gr.consumeStart(); // go inside the start tag
            // token 2 is the end of the object
            while ((tokenType = gr.getTokenType()) != 2 && tokenType != 7) {
                if (tokenType == 5) { // attribute name
                    String fname = gr.getAttributeName();
                    // for now we have to ignore this part of tag JSON
                    if ("type".equals(fname) || "component-type".equals(fname)) {
                        String value = gr.getAttributeContent();
                        if (Log.isLoggable(android.util.Log.DEBUG)) {
                            Log.d(TAG, "ignoring type key/value:" + fname + "/" + value);
                        }
                        continue;
                    } else if ("result".equals(fname)) {
                        // we want to read this too, but no reason capture this attribute name
                        tokenType = gr.getTokenType(); // go to next token in stream
                    } else {
                        String value = gr.getAttributeContent();
                        Log.w(TAG, "ignoring unrecognized key/value:" + fname + "/" + value);
                        continue;
                    }
                }
                // An array value becomes an ArrayList of Bdata in stream order. Any other token
                // goes to the Bdata reader as a single item.
                if (tokenType == 3) { // array start
                    result = new ArrayList<Bdata>();
                    Bdata bdata;
                    gr.consumeStartArray();
                    while (gr.getTokenType() != 4) { // array end
                        bdata = dreader.read(gr);
                        ((ArrayList<Bdata>) result).add(bdata);
                    }
                    gr.consumeEndArray();
                    return result;
                } else {
                    result = dreader.read(gr);
                    return result;
                }
            }
            return result;
        } finally {
            // Consumes the closing brace only when the reader is on it. If the value was the last
            // entry, the stream is left after the wrapper; if more keys follow, the reader stays
            // inside the object.
            if (gr.getTokenType() == 2) {
                gr.consumeEnd();
            }
        }
    }
    
    /**
     * Reads a Magnet bean, or a list of beans, from a wrapper object. A "magnet-type" key selects
     * the old format: the bean reader reads the rest of the object and the loop continues.
     * "result" is skipped so the next pass sees its value token.
     */
    protected Object readMagnetObjectFromJson(GsonStreamReader gr, Class<?> bclass) throws MarshallingException {
        Object result = null;
        try {
            JsonBeanReader jr = new JsonBeanReader();

            int tokenType;
            gr.consumeStart(); // go inside the start tag
            // token 2 is the end of the object
            while ((tokenType = gr.getTokenType()) != 2 && tokenType != 7) {
                if (tokenType == 5) { // attribute name
                    String fname = gr.getAttributeName();
                    // for now we have to ignore this part of tag JSON
                    if ("type".equals(fname) || "component-type".equals(fname)) {
                        String value = gr.getAttributeContent();
                        if (Log.isLoggable(android.util.Log.DEBUG)) {
                            Log.d(TAG, "ignoring type key/value:" + fname + "/" + value);
                        }
                        continue;
                    } else if ("magnet-type".equals(fname)) {
                        String value = gr.getAttributeContent();
                        // a "magnet-type" attribute marks the old format
                        Log.w(TAG, "Defaulting to old parsing. Detected magnet-type field:" + value);
                        result = jr.read(gr, bclass);
                        continue;
                    } else if ("result".equals(fname)) {
                        // we ignore because the "result" element is the next token.
                        continue;
                    } else {
                        // Any other key: peek at its value and fall through to read it as the
                        // bean.
                        tokenType = gr.getTokenType();
                    }
                }
                if (tokenType == 3) { // array start
                    result = fromJsonToMagnetBeanList(jr,gr, bclass);
                    return result;
                } else if (tokenType == 1) { // object start
                    result = jr.read(gr, bclass);
                    return result;
                } else if (tokenType == 0) { // attribute value
                    // The scalar is consumed and discarded, and the bean is then read from the
                    // tokens that follow it.
                    gr.getAttributeContent();
                    result = jr.read(gr, bclass);
                    return result;
                } else if (tokenType == 6) { // null
                    // A JSON null returns null; the finally block still consumes the closing
                    // brace.
                    gr.consumeNull();
                    return null;
                }
            }
            // Reached when the object ends with no value, or after an old-format read. The result
            // is then null or that bean.
            return result;
        } finally {
            if (gr.getTokenType() == 2) {
                gr.consumeEnd();
            } 
        }
    }

    /**
     * Creates a collection of target class instances from a JSON response.
     * Gson is used for each element in the loop.
     *
     * @param jr reader positioned at the start of the JSON array
     * @param bclass The class of the instances to be created.
     * @return The collection of newly created instances.
     */
    private Collection fromJsonToMagnetPojoCollection(JsonReader jr, Class<?> bclass) 
            throws IOException {
        // genericGson maps each element from the shared reader, in array order. An empty array
        // gives an empty list.
        List result = new ArrayList();

        jr.beginArray();
        try {
            while (jr.hasNext()) {
                Object obj = genericGson.fromJson(jr, bclass);
                result.add(obj);
            }
        } finally {
            jr.endArray();
        }
        return result;
    }

    private List fromJsonToMagnetBeanList(JsonBeanReader jr, GsonStreamReader gr, Class<?> bclass)
            throws MarshallingException {
        // Each element is read by the bean reader, in array order. An empty array gives an empty
        // list.
        List result = new ArrayList();

        gr.consumeStartArray();
        try {
            while (gr.getTokenType() != 4) { // array end
                // jr.read() is expected to advance the current JSON token.
                Object obj = jr.read(gr, bclass);
                result.add(obj);
            }
        } finally {
            gr.consumeEndArray();
        }

        return result;
    }

    protected Object fromJsonToPojo(InputStream inputStream, Type objectClass) {
        InputStreamReader reader = new InputStreamReader(inputStream);
        JsonReader jr = new JsonReader(reader);
        // Lenient mode lets Gson accept input that strict parsing rejects, such as unquoted names
        // or a bare top-level value. The stream is not closed here; the caller owns it.
        jr.setLenient(true);
        return genericGson.fromJson(jr, objectClass);

    }

    protected Object fromJsonToPojo(String strJson, Type objectClass) {
        return genericGson.fromJson(strJson, objectClass);
    }

    protected Object fromJsonToPojo(JsonElement json, Type objectClass) {

        // Goes through text: the element is serialized, then parsed again by genericGson.
        return fromJsonToPojo(json.toString(), objectClass);
    }

    protected Collection<?> toPojoArrayFromJson(JsonArray jArray, Class<?> objectClass) {
        int arrsize = jArray.size();
        Object[] oArray = new Object[arrsize];

        for (int i = 0; i < arrsize; i++) {
            JsonElement je = jArray.get(i);
            Object obj = fromJsonToPojo(je, objectClass);
            oArray[i] = obj;
        }
        
        // Arrays.asList returns a fixed-size list backed by the array, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(oArray);
    }

    private List fromJsonToPrimitiveList(GsonStreamReader gr, Class<?> pclass) 
            throws MarshallingException {
        List result = new ArrayList();
        gr.consumeStartArray();
        try {
            while (gr.getTokenType() != 4) { // array end
                // Each element is read as its string content and converted to pclass by
                // SimpleParamHelper.
                String strVal = gr.getAttributeContent();

                Object pobject = SimpleParamHelper.getPrimitiveAnyFromString(strVal, pclass);
                result.add(pobject);
            }
        } finally {
            gr.consumeEndArray();
        }
        
        return result;
    }
    
    private Collection fromJsonToPrimitiveTypeCollection(JsonReader jr, Class<?> bclass) 
            throws IOException {
        List result = new ArrayList();

        jr.beginArray();
        try {
            while (jr.hasNext()) {
                Object obj = genericGson.fromJson(jr, bclass);
                result.add(obj);
            }
        } finally {
            jr.endArray();
        }
        return result;
    }
    
    /**
     * Reads a primitive, array or byte[] value that comes either bare or inside a wrapper object.
     * A wrapper takes "result" or a primitive type name as the value key.
     */
    protected Object readPrimitiveFromJson(GsonStreamReader gr, Class<?> pclass) throws MarshallingException {
        boolean isJsonObject = false;
        Object result = null;
        int tokenType;

        try {
            tokenType = gr.getTokenType();
            if (tokenType == 1) { // object start
                // depending on how this is called the first token could already have been read
                gr.consumeStart(); // go inside the start tag
                isJsonObject = true;
            }

            if (!isJsonObject) {
                // not a JSON object: either an array or a plain value
                if (tokenType == 3) { // array start
                    // Uses gr.getReader(), so Gson consumes the array straight from the underlying
                    // reader instead of through gr.
                    return fromJsonToPrimitiveTypeCollection(gr.getReader(), pclass);
                }

                // A bare value is read by genericGson. The finally block still runs and only
                // consumes a closing brace if the reader is on one.
                result = genericGson.fromJson(gr.getReader(), pclass);
                return result;
            }
            
            // token 2 is the end of the object
            while ((tokenType = gr.getTokenType()) != 2 && tokenType != 7) {
                if (tokenType == 5) { // attribute name
                    String fname = gr.getAttributeName();
                    // for now we have to ignore this part of tag JSON
                    if ("type".equals(fname) || "component-type".equals(fname)) {
                        String value = gr.getAttributeContent();
                        if (Log.isLoggable(android.util.Log.DEBUG)) {
                            Log.d(TAG, "ignoring type key/value:" + fname + "/" + value);
                        }
                        continue;
                    } else if ("result".equals(fname)
                        || SimpleParamHelper.isPrimitiveTypeName(fname))
                    {
                        // a primitive may also arrive keyed by its type name,
                        // for example an 'int' attribute holding an integer value.
                        
                        // we want to read this too, but no reason capture this attribute name
                        tokenType = gr.getTokenType(); // go to next token in stream
                    } else {
                        String value = gr.getAttributeContent();
                        Log.w(TAG, "ignoring unrecognized key/value:" + fname + "/" + value);
                        continue;
                    }
                }
                if (tokenType == 3) { // array start
                    result = fromJsonToPrimitiveList(gr,pclass);
                    return result;
                } else if (tokenType == 0) { // attribute value
                    String strVal = gr.getAttributeContent();

                    result = SimpleParamHelper.getPrimitiveAnyFromString(strVal, pclass);
                    return result;
                } else if (tokenType == 6) { // null
                    gr.consumeNull();
                    // A JSON null is still passed to SimpleParamHelper, which picks the value for
                    // pclass.
                    result = SimpleParamHelper.getPrimitiveAnyFromString(null, pclass);
                    return result;
                }
            }
        } catch (IOException ioe) {
            // Only the Gson paths throw IOException. It is rethrown as MarshallingException to
            // match the declared type.
            throw new MarshallingException(ioe);
        }
        finally {
            if (gr.getTokenType() == 2) {
                gr.consumeEnd();
            }
        }
        return result;
        
    }

    /**
     * Converts a JSON response to an instance of the expected return type.
     * <ul>
     * <li>byte[] and types marshalled as primitives are read as primitives.</li>
     * <li>Bdata types are read as binary data.</li>
     * <li>Types with a registered Magnet ObjectFactory are read as Magnet beans.</li>
     * <li>Any other type is converted with Gson; a JSON array becomes a collection.</li>
     * </ul>
     *
     * @param responseInputStream response body received
     * @param returnType   expected type instance class
     * @return a new instance of an expected type
     */
    public Object parseResponse(InputStream responseInputStream, Class<?> returnType) {
        try {
            // Order matters: byte[] and primitive types are checked before Bdata. Only types with
            // no registered ObjectFactory fall through to plain Gson.
            if (byte[].class.equals(returnType) || SimpleParamHelper.isMarshalledAsPrimitiveType(returnType)) {
                GsonStreamReader gr = new GsonStreamReader(responseInputStream);
                return readPrimitiveFromJson(gr, returnType);
            } else if (Bdata.class.isAssignableFrom(returnType)) {
                GsonStreamReader gr = new GsonStreamReader(responseInputStream);
                return readMagnetDataFromJson(gr);
            } else {
                // try registered Magnet ObjectFactory.
                ObjectFactory<?> of = ObjectFactory.tryGet(returnType);
                if (of != null) {
                    // it's a magnet class
                    GsonStreamReader gr = new GsonStreamReader(responseInputStream);
                    return readMagnetObjectFromJson(gr, returnType);
                } else {
                    JsonReader reader = JsonUtils.seekToMagnetJsonStart(responseInputStream);
                    // A null reader means no JSON start was found in the stream.
                    if (reader == null) {
                        throw new MarshallingException("Malformed Json response from Magnet server.");
                    }
                    // A top-level array is read into a list whatever returnType is.
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        return fromJsonToMagnetPojoCollection(reader, returnType);
                    } else {
                        return genericGson.fromJson(reader, returnType);
                    }
                }
            }
        } catch (MarshallingException e) {
            // Both checked failures become the unchecked MobileRuntimeException. The stream is not
            // closed here.
            throw new MobileRuntimeException(e);
        } catch (IOException e) {
            throw new MobileRuntimeException(e);
        }
    } 

    public Object parseResponse(byte[] responseArray, Class<?> returnType) {
        // A null array throws NullPointerException here, before any parsing.
        return parseResponse(new ByteArrayInputStream(responseArray, 0, responseArray.length), returnType);
    }
    
}
