/*
 * Serializes the arguments of a remote method call into a JSON request body, with one field per
 * parameter named by the schema, and builds a multipart/related body when the method consumes
 * multipart. createRequest picks the path. writeJsonBody walks the parameters and sends each value
 * to a primitive, byte-array, binary-data, model-bean or plain-Gson writer. In the multipart path,
 * binary parameters are Base64-encoded into separate MIME parts held in the bdataMessage field,
 * and the JSON field carries only the part's content id. Other helpers serialize single beans,
 * bean collections, primitive collections and plain objects outside a method call.
 */
package com.priraro.android.mms.request;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.priraro.android.core.MagnetRestRequestType;
import com.priraro.android.mms.controller.RequestSchema;
import com.priraro.android.mms.exception.MobileException;
import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.request.marshall.GsonStreamWriter;
import com.priraro.android.mms.request.marshall.JsonBdataWriter;
import com.priraro.android.mms.request.marshall.JsonBeanWriter;
import com.priraro.android.mms.request.marshall.JsonPrimitiveDataWriter;
import com.priraro.android.mms.request.marshall.MarshallingException;
import com.priraro.android.mms.request.marshall.SimpleParamHelper;
import com.priraro.android.mms.request.mime.MimeMessageBuilder;
import com.priraro.android.mms.request.mime.MimePart;
import com.priraro.android.mms.request.mime.MimePartWriter;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.android.model.core.Bdata;
import com.priraro.android.model.core.ObjectRefWrapper;
import com.priraro.model.beans.ObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the HTTP requests into JSON for transmission over the wire
 * 
 * 
 */
public class JsonRequestTransformer {

  /**
   * Log tag for the warning about list types that version 1 marshalling does not support.
   */
  private static final String TAG = JsonRequestTransformer.class.getSimpleName();
  /**
   * initGsonAdapters registers this into requestGson, and the package getter below returns this
   * same instance.
   */
  private MagnetTypeAdapterFactory magnetTypeFactory = new MagnetTypeAdapterFactory();
  /**
   * Built by initGsonAdapters and used for every value that is not primitive, binary or a model
   * bean.
   */
  private Gson requestGson;
  /**
   * Parts of the multipart body being built. createRequestMulti replaces it at the start of each
   * request, and addMimePart fills it while writeJsonBody runs, so it holds the parts of one
   * request at a time.
   */
  private MimeMessageBuilder bdataMessage;

  /**
   * Leaves marshallVersion at its initializer value of 3.
   */
  public JsonRequestTransformer() {
    initGsonAdapters();
  }

  /**
   * Field initializers run before any constructor body, so this is 3 unless the int constructor
   * overwrites it. In writeJsonBody only the value 1 changes the output, and only for collections
   * of primitive-marshalled types.
   */
  private int marshallVersion = 3;
  /**
   * Map the current specification to as close as possible to the prior specifications.
   * 
   * @param marshallVersion The version of the back end server code generation.
   */
  public JsonRequestTransformer(int marshallVersion) {
    // Accepts 1 to 3 inclusive; 0 or 4, for example, throw before Gson is built.
    if (marshallVersion < 1 || marshallVersion > 3) {
      throw new IllegalArgumentException("Invalid marshalling version:" + marshallVersion);
    }
    initGsonAdapters();
    this.marshallVersion = marshallVersion;
  }

  /**
   * Initialize type adapters and dates.
   */
  public void initGsonAdapters() {
    // Register Magnet Types.
    GsonBuilder gb = new GsonBuilder();
    // Gson consults registered factories before its built-in adapters, so types this factory
    // handles use its adapters. Calling this method again rebuilds requestGson around the same
    // factory instance.
    gb.registerTypeAdapterFactory(magnetTypeFactory);
    requestGson = gb.create();

  }

  MagnetTypeAdapterFactory getMagnetTypeAdapterFactory() {
    return magnetTypeFactory;
  }

  /**
   * params and parameterValues are matched by index, so parameterValues needs at least params.length
   * entries.
   * A multipart consumes type gets a multipart/related body (see createRequestMulti).
   */
  public void createRequest(RequestSchema.JMethod schema, RequestSchema.JParam[] params, Object[] parameterValues, OutputStream requestOs) throws MobileException {
    // The choice rests only on the method's consumes metadata, not on the argument types. The
    // return keeps the plain JSON body from being written after the multipart one.
    if (RequestSchema.isMultiPart(schema.getMetaInfo().getConsumes())) {
      createRequestMulti(schema, params, parameterValues, requestOs);
      return;
    }
    writeJsonBody(schema, params, parameterValues, requestOs);
  }

  /**
   * Writes the request body for multipart messages.
   * The JSON body comes first, then the data parts it refers to by content id.
   * 
   * @param requestOs The output stream which the body content will be written to.
   */
  private void createRequestMulti(RequestSchema.JMethod schema, RequestSchema.JParam[] params, Object[] parameterValues, OutputStream requestOs) throws MobileException {
    // The JSON is buffered because data parts are added to bdataMessage while it is being written,
    // yet the JSON part must sit ahead of them, hence the insert at position 0.
    final ByteArrayOutputStream json = new ByteArrayOutputStream();
    // A fresh builder must exist before writeJsonBody runs, because its multipart branch calls
    // addMimePart on this field.
    bdataMessage = new MimeMessageBuilder();
    writeJsonBody(schema, params, parameterValues, json);
    bdataMessage.insertPart(new MimePart("application/json", new MimePartWriter() {
      @Override
      public void writeContents(OutputStream outputStream) throws IOException {
        outputStream.write(json.toByteArray());
      }
    }), 0);
    // An IO failure while writing the assembled message surfaces as a MarshallingException.
    try {
      bdataMessage.writeTo(requestOs);
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /**
   * b64 must already be Base64 text; the part is labelled text/plain with Base64 transfer
   * encoding. Its content id comes from the parameter index, so parameter 2, for example, gets
   * formatContentId(2), distinct from every other parameter in the same request.
   */
  private MimePart addMimePart(final byte[] b64, int idx) {
    MimePart part = bdataMessage.addPart("text/plain", new MimePartWriter() {

      @Override
      public void writeContents(OutputStream outputStream) throws IOException {
        outputStream.write(b64);
      }
    });
    String contentId = MimeMessageBuilder.formatContentId(idx);
    part.contentId(contentId).transferEncoding(MimeMessageBuilder.MIME_ENCODING.BASE64);
    return part;
  }

  
  /**
   * Writes the JSON request body into the stream by getting the parameter values and accessing their
   * fields using the method signature.
   * 
   * @param params
   * @param parameterValues
   * @throws MarshallingException
   */
  public void writeJsonBody(RequestSchema.JMethod schema, RequestSchema.JParam[] params, Object[] parameterValues, OutputStream bodyStream) throws MarshallingException {
    // pw writes primitives, primitive arrays and primitive collections, while gw writes the single
    // top-level object whose fields are the parameters.
    JsonPrimitiveDataWriter pw = new JsonPrimitiveDataWriter();
    GsonStreamWriter gw = new GsonStreamWriter(bodyStream);
    try {
      gw.startObject();

      for (int idx = 0; idx < params.length; ++idx) {
        RequestSchema.JParam param = params[idx];

        // A required null fails at once with an unchecked exception. An optional null skips the
        // whole block below, so that parameter's field is left out of the body.
        if ((!param.optional) && (null == parameterValues[idx])) {
          throw new MobileRuntimeException("required parameter [" + param.name + "] is null!");
        }
        Object argObj = null;
        if (null != parameterValues[idx]) {
          // An ObjectRefWrapper that wraps null writes an explicit JSON null, whereas a bare
          // optional null writes nothing.
          if (parameterValues[idx] instanceof ObjectRefWrapper) {
            ObjectRefWrapper objRef = ObjectRefWrapper.class.cast(parameterValues[idx]);
            if (objRef.isObjectNull()) {
              gw.writeFieldName(param.name);
              gw.writeNullValue();
              continue;
            }
            argObj = objRef.getObject();
          } else {
            argObj = parameterValues[idx];
          }

          // && binds tighter than ||, so this holds when a Bdata parameter gets a Bdata value or
          // an InputStream parameter gets an InputStream value; any other pairing falls to the
          // else branch.
          if (Bdata.class.isAssignableFrom(param.getParamType()) && Bdata.class.isInstance(argObj) || param.getParamType().equals(InputStream.class)
              && InputStream.class.isInstance(argObj)) {
            Bdata bdata;
            if (InputStream.class.isInstance(argObj)) {
              // A raw stream is wrapped with a generic binary content type and a length of 0.
              bdata = new Bdata((InputStream) argObj, "application/octet-stream", 0L);
            } else {
              bdata = Bdata.class.cast(argObj);
            }
            // Without multipart, the binary content goes inline in the JSON through
            // JsonBdataWriter.
            if (!RequestSchema.isMultiPart(schema.getMetaInfo().getConsumes())) {
              this.writeJsonFromMagnetData(gw, bdata, param.name);
              continue;
            }

            InputStream is = bdata.getInputStream();

            // stream this all the way out.
            byte[] buffer = new byte[1024];
            int count = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // NO_WRAP keeps the Base64 text on one line. For example, a 3000-byte stream is read
            // as 1024, 1024 and 952 bytes and encodes to 4000 characters.
            OutputStream os = new Base64OutputStream(bos, Base64.NO_WRAP);

            // Stops when read returns -1 at the end of the stream, or 0.
            while ((count = is.read(buffer)) > 0) {
              os.write(buffer, 0, count);
            }

            // Closing makes the encoder write its last partial group and padding into bos; reading
            // bos before this would lose the tail.
            os.close();
            MimePart part = addMimePart(bos.toByteArray(), idx);
            // The JSON field holds only the content id, which links it to the MIME part added just
            // above.
            gw.writeField(param.name, part.getContentId());
            continue;
          } else {
            // SPECIAL CASE: Base64 String.
            if (argObj.getClass().equals(byte[].class) || argObj.getClass().equals(Byte[].class)) {
              String value = SimpleParamHelper.getPrimitiveParamValueAsString(argObj);
              gw.writeField(param.name, value);
              continue;
            } else if (argObj.getClass().isArray() && SimpleParamHelper.isMarshalledAsPrimitiveType(argObj.getClass().getComponentType())) {
              // SPECIAL CASE: Primitive Array.
              pw.writePrimitiveJsonArray(gw, param.name, argObj);
              continue;
            }
            // end arrays.

            Class<?> actualClz = param.getActualTypeAsClass();
            boolean isPrimitive = SimpleParamHelper.isMarshalledAsPrimitiveType(actualClz);
            if (isPrimitive) {
              if (SimpleParamHelper.isCollection(argObj)) {
                // Version 1 nests String lists one level down: the field is the STRING_LIST_V1
                // marshalled name, and its object holds the list under the parameter name.
                // isAssignableFrom accepts String or a supertype such as Object.
                if (marshallVersion == 1) {
                  if (param.getActualTypeAsClass().isAssignableFrom(String.class)) {
                    gw.writeFieldName(MagnetRestRequestType.ParamType.STRING_LIST_V1.getMarshalledName());
                    gw.startObject();
                    pw.writePrimitiveJsonCollection(gw, param.name, argObj);
                    gw.endObject();
                  } else {
                    // Under version 1, other element types are logged and the parameter is left
                    // out of the body.
                    Log.w(TAG, "unsupported list type for version 1 marshalling." + "Skipping it:" + param.getActualTypeAsClass().getName());
                  }
                } else {
                  // Versions 2 and 3 write the collection as a plain array under the parameter
                  // name.
                  pw.writePrimitiveJsonCollection(gw, param.name, argObj);
                }
              } else {
                gw.writeFieldName(param.name);
                pw.writePrimitiveValue(gw, argObj);
              }
            } else {
              // not primitive param.
              boolean isBean = ObjectFactory.tryGet(actualClz) != null;
              if (isBean) {
                if (SimpleParamHelper.isCollection(argObj)) {
                  this.writeJsonFromMagnetObjectCollection(gw, argObj, actualClz, param.name);
                } else {
                  this.writeJsonFromMagnetObject(gw, argObj, actualClz, param.name);
                }
              } else {
                // Everything else goes through requestGson and its registered type adapter
                // factory.
                this.writeJsonFromPojo(gw, param.name, argObj);
              }
            }
          }
        }
      }
    } catch (FileNotFoundException fe) {
      throw new MarshallingException(fe);
    } catch (IOException ioe) {
      throw new MarshallingException(ioe);
    }
    // Reached only when no exception escaped the loop. The top-level object is closed and the
    // document finished here, so a failure leaves the stream partly written.
    gw.endObject();

    gw.finishDocument();

  }

  /**
   * creates a streamed copy from a magnet model bean.
   * 
   * @param gw the output stream writer.
   * @param beanObj the bean to be written.
   * @param bclass the class of the magnet object that will be written out.
   * @param fieldName the name of the field this object will be associated with at the server, or null to write the object without a field name
   * @throws MarshallingException
   */
  protected void writeJsonFromMagnetObject(GsonStreamWriter gw, Object beanObj, Class<?> bclass, String fieldName) throws MarshallingException {
    // A null bean becomes a JSON null under fieldName.
    if (beanObj == null) {
      gw.writeFieldName(fieldName);
      gw.writeNullValue();
      return;
    }
    JsonBeanWriter jw = new JsonBeanWriter();
    // With a null fieldName the object is written bare, as the top-level value used by
    // createJsonBodyFromMagnetObject and toJsonFromMagnetObject.
    if (null != fieldName) {
      gw.writeFieldName(fieldName);
    }
    jw.write(gw, beanObj);
  }

  /**
   * Writes an Iterable of model beans as a JSON array; beanObj must be an Iterable, or the cast
   * throws ClassCastException.
   */
  protected void writeJsonFromMagnetObjectCollection(GsonStreamWriter gw, Object beanObj, Class<?> bclass, String fieldName) throws MarshallingException {
    if (beanObj == null) {
      gw.writeFieldName(fieldName);
      gw.writeNullValue();
      return;
    }
    JsonBeanWriter jw = new JsonBeanWriter();

    @SuppressWarnings("unchecked")
    Iterable<Object> iterObj = Iterable.class.cast(beanObj);
    Iterator<Object> iter = iterObj.iterator();
    
    if (null != fieldName) {
      gw.startArray(fieldName);
    } else {
      gw.beginArray();
    }
    while (iter.hasNext()) {
      Object item = iter.next();
      // Null elements stay as JSON null entries so positions are kept: [a, null, b] gives three
      // entries.
      if (null != item) {
        jw.write(gw, item);
      } else {
        gw.writeNullValue();
      }
    }
    gw.endArray();
  }

  /**
   * Writes a Bdata value, or an Iterable of Bdata, through JsonBdataWriter; an item that is not
   * Bdata fails the cast.
   */
  protected void writeJsonFromMagnetData(GsonStreamWriter gw, Object data, String fieldName) throws MarshallingException {
    if (data == null) {
      gw.writeFieldName(fieldName);
      gw.writeNullValue();
      return;
    }

    JsonBdataWriter dw = new JsonBdataWriter();
    if (SimpleParamHelper.isCollection(data)) {
      @SuppressWarnings("unchecked")
			Iterable<Object> iterObj = Iterable.class.cast(data);
      Iterator<Object> iter = iterObj.iterator();
     
      if (fieldName != null) {
        gw.startArray(fieldName);
      } else {
        gw.beginArray();
      }
      while (iter.hasNext()) {
        Object item = iter.next();
        // Unlike the bean collection writer, this drops null items, so [d1, null, d2] gives a
        // two-entry array.
        if (null != item) {
          dw.write(gw, (Bdata) item);
        }
      }
      gw.endArray();
      return;
    }

    if (fieldName != null) {
      gw.writeFieldName(fieldName);
    }
    dw.write(gw, (Bdata) data);
  }

  /**
   * Writes the bean into an in-memory buffer and closes the writer so the document is complete. It
   * then reparses the text into an org.json JSONObject, and output that is not an object fails
   * that parse as a MarshallingException.
   */
  protected JSONObject toJsonFromMagnetObject(Object beanObj, Class<?> bclass, String magnetTypeName) throws MarshallingException {
    ByteArrayOutputStream bufos = new ByteArrayOutputStream();
    GsonStreamWriter gw = new GsonStreamWriter(bufos);
    writeJsonFromMagnetObject(gw, beanObj, bclass, null);
    JsonWriter writer = gw.getJsonWriter();
    try {
      writer.close();
      bufos.close();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
    // Decodes the bytes with the platform default charset.
    String jsonStr = new String(bufos.toByteArray());
    try {
      return new JSONObject(jsonStr);
    } catch (JSONException e) {
      throw new MarshallingException(e);
    }
  }

  protected void writeJsonFromPojo(GsonStreamWriter gw, String name, Object obj) throws MarshallingException {
    gw.writeFieldName(name);
    // Building the tree first and writing it to the shared JsonWriter puts the value directly
    // after the field name just written.
    requestGson.toJson(requestGson.toJsonTree(obj), gw.getJsonWriter());
  }

  /**
   * Writes the bean as the whole body and then closes os, so the caller's stream can take no
   * further writes.
   */
  public void createJsonBodyFromMagnetObject(Object beanObj, Class<?> bclass, String magnetTypeName, OutputStream os) throws MarshallingException {
    GsonStreamWriter gw = new GsonStreamWriter(os);
    writeJsonFromMagnetObject(gw, beanObj, bclass, null);
    JsonWriter writer = gw.getJsonWriter();
    try {
      writer.close();
      os.flush();
      os.close();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /**
   * Works like the single-bean version but writes a top-level JSON array; os is closed here too.
   */
  public void createJsonBodyFromMagnetObjectCollection(Object beanObj, Class<?> bclass, String magnetTypeName, OutputStream os) throws MarshallingException {
    GsonStreamWriter gw = new GsonStreamWriter(os);
    writeJsonFromMagnetObjectCollection(gw, beanObj, bclass, null);
    
    JsonWriter writer = gw.getJsonWriter();
    try {
      writer.close();
      os.flush();
      os.close();
    } catch (IOException e) {
      throw new MarshallingException(e);
    }
  }

  /**
   * Wraps primitive values in a one-key object whose key SimpleParamHelper derives from the
   * element class. A null value, or one that is neither a collection nor an array, gives an empty
   * array under that key; a collection is copied as is, and an array goes through
   * getPrimitiveJsonArray.
   */
  public JSONObject toJsonFromPrimitiveCollection(Class<?> elemClass, Object obj) {
    JSONObject result = new JSONObject();
    String key = SimpleParamHelper.getMagnetPrimitiveMarshalledName(elemClass, obj);
    try {
      if ((obj == null) || !(SimpleParamHelper.isCollection(obj) || obj.getClass().isArray())) {
        result.put(key, new JSONArray());
      } else {
        if (SimpleParamHelper.isCollection(obj)) {
          @SuppressWarnings("unchecked")
          JSONArray jarray = new JSONArray((Collection<Object>) obj);
          result.put(key, jarray);
        } else {
          JSONArray jarray = getPrimitiveJsonArray(obj);
          result.put(key, jarray);
        }
      }
    } catch (JSONException e) {
      throw new MobileRuntimeException(e);
    }
    return result;
  }

  /**
   * Byte arrays, primitive or boxed, collapse into a one-element array holding a Base64 string.
   * Other primitive-marshalled arrays are copied element by element, with Array.get boxing each
   * value; any other component type throws.
   */
  private JSONArray getPrimitiveJsonArray(Object obj) {
    JSONArray jarray = new JSONArray();
    if (obj == null) {
      return jarray;
    }

    @SuppressWarnings("rawtypes")
    Class componentType = obj.getClass().getComponentType();
    if (!SimpleParamHelper.isMarshalledAsPrimitiveType(componentType)) {
      throw new MobileRuntimeException("array is not a primitive type");
    }
    if (byte[].class.isInstance(obj)) {
      String base64str = ByteArrayHelper.toBase64((byte[]) obj);
      jarray.put(base64str);
    } else if (Byte.class.isAssignableFrom(componentType)) {
    	String base64Str = ByteArrayHelper.toBase64(ByteArrayHelper.toByteArrayFromByteWrapperArray((Byte[]) obj));
      jarray.put(base64Str);
    } else {
      // do more general case here.
      int length = Array.getLength(obj);
      for (int i = 0; i < length; ++i) {
        jarray.put(Array.get(obj, i));
      }
    }

    return jarray;

  }

  /**
   * Goes through Gson's tree and its string form to reach an org.json object. getAsJsonObject
   * throws IllegalStateException when obj does not serialize to a JSON object, such as a null obj,
   * which becomes JsonNull.
   */
  protected JSONObject toJsonFromPojo(Object obj) throws JSONException {
    JsonElement je = requestGson.toJsonTree(obj);
    JsonObject json = je.getAsJsonObject();

    return new JSONObject(json.toString());

  }

  /**
   * A null list gives JsonNull, which getAsJsonArray rejects with IllegalStateException.
   */
  protected JsonArray toJsonFromPojoArray(Collection<?> list) {
    JsonElement je = requestGson.toJsonTree(list);
    return je.getAsJsonArray();
  }

  /**
   * Passes a Collection of objectClass as the declared type so that Gson resolves element adapters
   * from objectClass.
   */
  protected JsonArray toJsonFromPojoArray(Collection<?> list, Class<?> objectClass) {
    TypeToken tt = TypeToken.getParameterized(Collection.class, objectClass);
    JsonElement je = requestGson.toJsonTree(list, tt.getType());
    return je.getAsJsonArray();

  }
}
