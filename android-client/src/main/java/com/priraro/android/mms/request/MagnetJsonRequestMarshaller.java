/*
 * Turns a remote method's arguments into a request body. The body is either one JSON object or a
 * multipart MIME message whose first part is that JSON and whose later parts hold base64-encoded
 * binary data referenced from the JSON by content id. serializeRequest picks the form from the
 * schema's consumes info and returns the content type to send. writeJsonBody walks the parameters
 * in order and sends each argument to a primitive, bean, Gson POJO or binary-data writer. The
 * bdataMessage field is shared state: createRequestMulti creates it before writeJsonBody runs, so
 * binary parameters can add their parts to it. The remaining public and protected helpers turn a
 * single object or collection into standalone JSON.
 */
package com.priraro.android.mms.request;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.gson.Gson;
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
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagnetJsonRequestMarshaller implements RequestBodyMarshaller {
    private static final String LOGTAG = MagnetJsonRequestMarshaller.class.getSimpleName();
    /**
     * Shared by every Gson instance this marshaller builds for POJOs, and exposed to the package
     * through getMagnetTypeAdapterFactory.
     */
    private MagnetTypeAdapterFactory magnetTypeFactory = new MagnetTypeAdapterFactory();
    /**
     * Multipart message under construction; replaced on each multipart request and filled by
     * addMimePart while the JSON is written.
     */
    private MimeMessageBuilder bdataMessage;
    /**
     * Compatibility level. Version 1 changes how string lists are written, and version 3 or higher
     * adds the magnet-type parameter to the JSON content type.
     */
    private int marshallVersion = 3;

    public MagnetJsonRequestMarshaller() {
        marshallVersion = 3;
    }

    /**
     * A marshaller with a specific type compatibility version.
     * 
     * @param compatVersion
     *            marshalling version, from 1 to 3. Versions 3 and later refer to the current set of magnet
     *            types.
     */
    public MagnetJsonRequestMarshaller(int compatVersion) {
        // Only 1, 2 and 3 are accepted, so 0 or 4 throws before any state is set.
        if (compatVersion < 1 || compatVersion > 3) {
            throw new IllegalArgumentException("Invalid marshalling version:" + compatVersion);
        }
        marshallVersion = compatVersion;
    }

    MagnetTypeAdapterFactory getMagnetTypeAdapterFactory() {
        return magnetTypeFactory;
    }

    @Override
    public String serializeRequest(RequestSchema.JMethod schema, RequestSchema.JParam[] params, Object[] args, OutputStream requestOs)
            throws MobileException {
        // Versions 1 and 2 get plain application/json; version 3 gets the controller-params
        // variant, which also labels the JSON part of a multipart message.
        String resultingContentType = "application/json";
        if (marshallVersion >= 3) {
            resultingContentType = "application/json; magnet-type=controller-params";
        }

        // The multipart check comes first so the JSON ends up inside the MIME message; the caller
        // then gets the multipart header instead of the JSON type.
        if (RequestSchema.isMultiPart(schema.getMetaInfo().getConsumes())) {
            createRequestMulti(schema, params, args, requestOs, resultingContentType);
            return MimeMessageBuilder.MULTIPART_CONTENT_HEADER;
        }
        writeJsonBody(schema, params, args, requestOs);

        return resultingContentType;
    }

    private void createRequestMulti(RequestSchema.JMethod schema, RequestSchema.JParam[] params, Object[] args, OutputStream requestOs,
            String jsonContentType) throws MobileException {

        // A fresh builder per multipart call keeps parts from an earlier request out of this one.
        bdataMessage = new MimeMessageBuilder();

        // The JSON is buffered because binary parts are added while it is written, and it can only
        // be placed as part 0 once it is complete.
        final ByteArrayOutputStream json = new ByteArrayOutputStream();
        writeJsonBody(schema, params, args, json);
        // The JSON body is the first part; the data parts it refers to by content id follow it.
        bdataMessage.insertPart(new MimePart(jsonContentType, new MimePartWriter() {
            @Override
            public void writeContents(OutputStream outputStream) throws IOException {
                outputStream.write(json.toByteArray());
            }
        }), 0);
        // I/O failures while writing the message are rethrown as MarshallingException, the checked
        // type callers already handle.
        try {
            bdataMessage.writeTo(requestOs);
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * Adds a base64 text part whose content id comes from the parameter index, so each binary
     * parameter gets its own id, for example index 2 gives formatContentId(2). The caller writes
     * that id into the JSON.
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
     * params and args are parallel arrays matched by index, and each non-null argument becomes one
     * field of a single JSON object named after its parameter.
     */
    public void writeJsonBody(RequestSchema.JMethod schema, RequestSchema.JParam[] params, Object[] args, OutputStream requestOs)
            throws MarshallingException {
        JsonPrimitiveDataWriter pw = new JsonPrimitiveDataWriter();
        GsonStreamWriter gw = new GsonStreamWriter(requestOs);

        try {

            gw.startObject();
            for (int idx = 0; idx < params.length; idx++) {
                RequestSchema.JParam param = params[idx];

                // A null required argument throws an unchecked exception; a null optional argument
                // is skipped, so its field is left out of the JSON.
                if (!param.optional && args[idx] == null) {
                    throw new MobileRuntimeException("required parameter [" + param.name + "] is null!");
                }
                if (args[idx] == null) {
                    continue;
                }

                Object argObj;

                // The wrapper lets a caller send an explicit JSON null, unlike a plain null
                // argument, which drops the field.
                if (args[idx] instanceof ObjectRefWrapper) {
                    ObjectRefWrapper objRef = ObjectRefWrapper.class.cast(args[idx]);
                    if (objRef.isObjectNull()) {
                        gw.writeFieldName(param.name);
                        gw.writeNullValue();
                        continue;
                    }
                    argObj = objRef.getObject();
                } else {
                    argObj = args[idx];
                }

                /*
                 * Binary data (Bdata or InputStream). For multi-part requests the data is base64 encoded into
                 * its own MIME part and the part's content id is written into the JSON; otherwise the data is
                 * written inline as JSON.
                 */
                if ((Bdata.class.isAssignableFrom(param.getParamType()) && Bdata.class.isInstance(argObj))
                        || (param.getParamType().equals(InputStream.class) && InputStream.class.isInstance(argObj))) {

                    // Data counts as binary only when both the declared parameter type and the
                    // runtime value are Bdata, or both are InputStream.
                    Bdata bdata;
                    if (InputStream.class.isInstance(argObj)) {
                        // A raw stream is wrapped with an octet-stream content type and a length
                        // of 0L.
                        bdata = new Bdata(InputStream.class.cast(argObj), "application/octet-stream", 0L);
                    } else {
                        bdata = Bdata.class.cast(argObj);
                    }
                    // Without multipart, the data is written inline in the JSON by
                    // JsonBdataWriter.
                    if (!RequestSchema.isMultiPart(schema.getMetaInfo().getConsumes())) {
                        writeJsonFromMagnetData(gw, bdata, param.name);
                    } else {
                        // The stream is copied in chunks of up to 1024 bytes. The loop ends when
                        // read returns 0 or -1, so a 2500-byte stream read as 1024, 1024 and 452
                        // bytes is fully encoded.
                        InputStream is = bdata.getInputStream();
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // NO_WRAP keeps line breaks out of the base64 text in the part.
                        OutputStream os = new Base64OutputStream(bos, Base64.NO_WRAP);
                        while ((count = is.read(buffer)) > 0) {
                            os.write(buffer, 0, count);
                        }
                        os.close(); // flushes out the trailing base64 group
                        // The whole encoded payload is held in memory before it becomes a part.
                        MimePart part = addMimePart(bos.toByteArray(), idx);
                        // The JSON field holds only the content id string, which points at the
                        // part.
                        gw.writeField(param.name, part.getContentId());

                    }

                } else if (!argObj.getClass().equals(byte[].class) && !argObj.getClass().equals(Byte[].class)) {
                    // Arrays whose component type is marshalled as a primitive, such as int[],
                    // become a JSON array; byte[] and Byte[] never reach here because the
                    // enclosing condition sends them to the string branch.
                    if (argObj.getClass().isArray()
                            && SimpleParamHelper.isMarshalledAsPrimitiveType(argObj.getClass().getComponentType())) {

                        pw.writePrimitiveJsonArray(gw, param.name, argObj);
                    } else {
                        // From here on the declared actual type, not the runtime class, decides
                        // between primitive, bean and POJO marshalling.
                        final Class<?> actualClz = param.getActualTypeAsClass();
                        boolean isPrimitive = SimpleParamHelper.isMarshalledAsPrimitiveType(actualClz);
                        if (isPrimitive) {
                            if (SimpleParamHelper.isCollection(argObj)) {
                                // Version 1 nests a string list under the STRING_LIST_V1 name
                                // inside its own object; lists of any other primitive are logged
                                // and left out of the JSON.
                                if (marshallVersion == 1) {
                                    if (param.getActualTypeAsClass().isAssignableFrom(String.class)) {
                                        gw.writeFieldName(MagnetRestRequestType.ParamType.STRING_LIST_V1.getMarshalledName());
                                        gw.startObject();
                                        pw.writePrimitiveJsonCollection(gw, param.name, argObj);
                                        gw.endObject();
                                    } else {
                                        Log.w(LOGTAG, "unsupported list type for version 1 marshalling.Skipping it:"
                                                + param.getActualTypeAsClass().getName());
                                    }
                                } else {
                                    // marshalling version 2 and later
                                    pw.writePrimitiveJsonCollection(gw, param.name, argObj);
                                }
                            } else {
                                // A single primitive value is written as a plain field.
                                gw.writeFieldName(param.name);
                                pw.writePrimitiveValue(gw, argObj);
                            }
                        } else {
                            // not a primitive. It's either a POJO or MagnetObject or collections of either.
                            boolean isBean = ObjectFactory.tryGet(actualClz) != null;// beans are MagnetObjects with
                                                                                     // metadata on them already.
                            if (isBean) {
                                // MagnetObject
                                if (SimpleParamHelper.isCollection(argObj)) {
                                    writeJsonFromMagnetObjectCollection(gw, argObj, actualClz, param.name);
                                } else {
                                    writeJsonFromMagnetObject(gw, argObj, actualClz, param.name);
                                }
                            } else {
                                // POJO case, marshalled with Gson under the parameter name.
                                if (SimpleParamHelper.isCollection(argObj)) {
                                    writeJsonFromPojoCollection(gw, argObj, actualClz, param.name);
                                } else {
                                    gw.writeFieldName(param.name);
                                    writeJsonFromPojo(gw, argObj, actualClz);
                                }
                            }

                        }
                    }
                } else { // byte[] should be marshalled as a primitive string
                    // A byte[] or Byte[] argument becomes one string field built by
                    // SimpleParamHelper.
                    String value = SimpleParamHelper.getPrimitiveParamValueAsString(argObj);
                    gw.writeField(param.name, value);
                }
            }
        } catch (FileNotFoundException fe) {
            throw new MarshallingException(fe);
        } catch (IOException ioe) {
            throw new MarshallingException(ioe);
        }
        // The object is closed and the document finished only after every parameter has been
        // written.
        gw.endObject();
        gw.finishDocument();
    }

    /**
     * Writes a MagnetObject as JSON, under the given field name if one is given.
     * @param gw
     * @param beanObj
     * @param bclass
     * @throws MarshallingException
     */
    protected void writeJsonFromMagnetObject(GsonStreamWriter gw, Object beanObj, Class<?> bclass, String fieldName)
            throws MarshallingException {
        // A null bean becomes a JSON null under the field name. A null fieldName writes the bean
        // as a bare value, which the top-level body builders rely on. bclass is not used here.
        if (beanObj == null) {
            gw.writeFieldName(fieldName);
            gw.writeNullValue();
            return;
        }
        JsonBeanWriter jw = new JsonBeanWriter();
        if (fieldName != null) {
            gw.writeFieldName(fieldName);
        }
        jw.write(gw, beanObj);
    }

    /**
     * The value is cast to Iterable, so a non-iterable argument throws ClassCastException. Null
     * items stay as JSON nulls, so positions in the array match the collection.
     */
    protected void writeJsonFromMagnetObjectCollection(GsonStreamWriter gw, Object beanObj, Class<?> bclass, String fieldName)
            throws MarshallingException {
        if (beanObj == null) {
            gw.writeFieldName(fieldName);
            gw.writeNullValue();
            return;
        }
        JsonBeanWriter jw = new JsonBeanWriter();
        Iterable<?> iterObj = Iterable.class.cast(beanObj);
        // iterate of collection and write out list of JSON objects
        Iterator<?> iter = iterObj.iterator();
        Object item;
        if (fieldName != null) {
            // With a field name the array is written as a named field; without one it is a bare
            // array, as in a top-level body.
            gw.startArray(fieldName);
        } else {
            gw.beginArray();
        }
        while (iter.hasNext()) {
            item = iter.next();
            if (item != null) {
                jw.write(gw, item);
            } else {
                // serialize out a null element in the array
                gw.writeNullValue();
            }
        }
        gw.endArray();
    }

    /**
     * Same array layout as the bean collection, but each non-null item is written by Gson as the
     * element type bclass.
     */
    protected void writeJsonFromPojoCollection(GsonStreamWriter gw, Object collObj, Class<?> bclass, String fieldName)
            throws MarshallingException {
        if (collObj == null) {
            gw.writeFieldName(fieldName);
            gw.writeNullValue();
            return;
        }
        Iterable<?> iterObj = Iterable.class.cast(collObj);
        // iterate of collection and write out list of JSON objects
        Iterator<?> iter = iterObj.iterator();
        Object item;
        if (fieldName != null) {
            gw.startArray(fieldName);
        } else {
            gw.beginArray();
        }
        while (iter.hasNext()) {
            item = iter.next();
            if (item != null) {
                writeJsonFromPojo(gw, item, bclass);
            } else {
                // serialize out a null element in the array
                gw.writeNullValue();
            }
        }
        gw.endArray();
    }

    /**
     * Writes one Bdata, or an Iterable of them as an array, using JsonBdataWriter.
     */
    protected void writeJsonFromMagnetData(GsonStreamWriter gw, Object data, String fieldName) throws MarshallingException {
        if (data == null) {
            gw.writeFieldName(fieldName);
            gw.writeNullValue();
            return;
        }

        JsonBdataWriter dw = new JsonBdataWriter();
        if (SimpleParamHelper.isCollection(data)) {
            Iterable<?> iterObj = Iterable.class.cast(data);
            Iterator<?> iter = iterObj.iterator();

            Bdata dataItem;
            if (fieldName != null) {
                gw.startArray(fieldName);
            } else {
                gw.beginArray();
            }
            while (iter.hasNext()) {
                // Each element is cast to Bdata, so a collection holding anything else throws
                // ClassCastException.
                dataItem = (Bdata) iter.next();
                // Unlike the other collection writers, null data items are dropped, so three items
                // with one null give a two-element array.
                if (dataItem != null) {
                    dw.write(gw, dataItem);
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
     * Marshalls a MagnetObject into a JSON representation.
     * 
     * @param beanObj
     * @param bclass
     * @param magnetTypeName the unambiguous name of the object as understood by the middleware
     * @return JSONObject representing the JSON body of the REST request.
     * @throws MarshallingException thrown on JSON marshalling issues
     */
    protected JSONObject toJsonFromMagnetObject(Object beanObj, Class<?> bclass, String magnetTypeName) throws MarshallingException {
        // Writes the bean as a bare value into memory, closes the writer so everything is flushed,
        // then parses the text into a JSONObject. magnetTypeName is not used.
        JSONObject result = null;
        ByteArrayOutputStream bufos = new ByteArrayOutputStream();
        GsonStreamWriter gw = new GsonStreamWriter(bufos);
        writeJsonFromMagnetObject(gw, beanObj, bclass, null);
        JsonWriter writer = gw.getJsonWriter();

        try {
            // force flush anything remaining
            writer.close();
            bufos.close();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }

        String jsonStr = new String(bufos.toByteArray());
        try {
            // Parsing fails, and is rethrown as MarshallingException, if the writer's output is
            // not a JSON object.
            result = new JSONObject(jsonStr);
        } catch (JSONException e) {
            throw new MarshallingException(e);
        }

        return result;
    }

    /**
     * Marshall pojo into JSON using Gson
     * 
     * @param gw the JSON stream
     * @param obj pojo java object
     * @param objType pojo object type
     * @throws MarshallingException Gson marshalling related issues
     */
    protected void writeJsonFromPojo(GsonStreamWriter gw, Object obj, Type objType) throws MarshallingException {
        // A new Gson is built per call but always shares this instance's type adapter factory.
        Gson gson = MagnetGsonFactory.createMagnetGson(magnetTypeFactory);
        gson.toJson(obj, objType, gw.getJsonWriter());
    }

    /**
     * Marshalls a MagnetObject into a JSON representation written to the given stream, which is closed
     * afterwards.
     * 
     * @param beanObj
     * @param bclass
     * @param magnetTypeName unambiguous object type name in the middleware
     * @param os
     * @throws MarshallingException thrown on JSON marshalling issues
     */
    public void createJsonBodyFromMagnetObject(Object beanObj, Class<?> bclass, String magnetTypeName, OutputStream os)
            throws MarshallingException {
        // Writes the bean as the whole body and closes the caller's stream, so nothing more can be
        // written to it afterwards.
        GsonStreamWriter gw = new GsonStreamWriter(os);
        writeJsonFromMagnetObject(gw, beanObj, bclass, null);
        JsonWriter writer = gw.getJsonWriter();

        try {
            // force flush anything remaining
            writer.close();
            os.flush();
            os.close();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    public void createJsonBodyFromMagnetObjectCollection(Object beanObj, Class<?> bclass, String magnetTypeName, OutputStream os)
            throws MarshallingException {
        // Writes a top-level JSON array of beans, then flushes and closes the caller's stream.
        GsonStreamWriter gw = new GsonStreamWriter(os);
        writeJsonFromMagnetObjectCollection(gw, beanObj, bclass, null);
        JsonWriter writer = gw.getJsonWriter();

        try {
            // force flush anything remaining
            writer.close();
            os.flush();
            os.close();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * @param obj either a collection or a primitive array
     */
    public JSONObject toJsonFromPrimitiveCollection(Class<?> elemClass, Object obj) {
        // The result holds one key, chosen by SimpleParamHelper from the element class and value,
        // and the array sits under it.
        JSONObject result = new JSONObject();
        JSONArray jarray;
        String key = SimpleParamHelper.getMagnetPrimitiveMarshalledName(elemClass, obj);
        try {
            // A null or non-array, non-collection value yields an empty array under the key
            // instead of an error.
            if (obj == null || (!SimpleParamHelper.isCollection(obj) && !obj.getClass().isArray())) {
                result.put(key, new JSONArray());
            } else if (SimpleParamHelper.isCollection(obj)) {
                // Collections are converted by JSONArray's own constructor, element by element.
                jarray = new JSONArray((Collection<?>) obj);
                result.put(key, jarray);
            } else { // primitive array
                jarray = getPrimitiveJsonArray(obj);
                result.put(key, jarray);
            }
        } catch (JSONException e) {
            throw new MobileRuntimeException(e);
        }
        return result;
    }

    /**
     * Converts a primitive array into a JSONArray of its elements; a component type not marshalled
     * as a primitive throws an unchecked exception.
     */
    private JSONArray getPrimitiveJsonArray(Object obj) {
        JSONArray jarray = new JSONArray();
        if (obj == null) {
            return jarray;
        }
        Class<?> componentType = obj.getClass().getComponentType();
        if (!SimpleParamHelper.isMarshalledAsPrimitiveType(componentType)) {
            throw new MobileRuntimeException("array is not a primitive type");
        }
        // byte arrays become a single base64 string; other primitive arrays are a list of their elements
        if (byte[].class.isInstance(obj)) {
            // Byte arrays become a single base64 string in a one-element array, for example
            // {1,2,3} gives ["AQID"]; Byte[] is unwrapped to byte[] first. Other arrays are copied
            // element by element, so int[]{1,2,3} gives [1,2,3].
            String base64str = ByteArrayHelper.toBase64(byte[].class.cast(obj));
            jarray.put(base64str);
        } else if (Byte.class.isAssignableFrom(componentType)) {
            String base64Str = ByteArrayHelper.toBase64(ByteArrayHelper.toByteArrayFromByteWrapperArray((Byte[]) obj));
            jarray.put(base64Str);
        } else {
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                jarray.put(Array.get(obj, i));
            }
        }
        return jarray;
    }

    /**
     * The runtime class of obj is the Gson type, so obj must not be null or getClass throws
     * NullPointerException.
     */
    protected String toJsonFromPojo(Object obj) throws JSONException, MarshallingException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GsonStreamWriter gw = new GsonStreamWriter(os);

        writeJsonFromPojo(gw, obj, obj.getClass());
        // Closing the JSON writer flushes it before the buffered bytes are read back as a string.
        gw.getJsonWriter().close();
        os.close();

        return new String(os.toByteArray());
    }

    /**
     * Produces a top-level JSON array with each non-null element written by Gson as objectClass;
     * null elements become JSON nulls.
     */
    protected String toJsonFromPojoArray(Collection<?> obj, Class<?> objectClass) throws IOException, MarshallingException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GsonStreamWriter gw = new GsonStreamWriter(os);
        writeJsonFromPojoCollection(gw, obj, objectClass, null);
        gw.getJsonWriter().close();
        os.close();

        return new String(os.toByteArray());
    }
}
