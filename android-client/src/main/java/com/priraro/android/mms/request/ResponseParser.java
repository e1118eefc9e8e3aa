/*
 * Turns a raw response body, given as a byte array, a file or a stream, into an instance of the
 * type fixed at construction. Each public parseResponse first returns null for void types or
 * missing input. It then wraps the body in a Base64-decoding stream when doBase64Decode says so.
 * The array and file forms also probe whether the body is JSON, then rewind or reopen it. All
 * three forms end in parseDecodedResponse, which chooses raw-bytes, Bdata, JSON or primitive
 * handling from the effective type and the JSON flag, and closes the stream it is given. The type,
 * content type and encoding are set once by a constructor and only read afterwards.
 */
package com.priraro.android.mms.request;

import android.text.TextUtils;
import android.util.Base64;

import com.priraro.android.mms.exception.MobileException;
import com.priraro.android.mms.request.marshall.SimpleParamHelper;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.android.model.core.Bdata;
import com.priraro.android.model.core.ObjectRefWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class ResponseParser<T> {
    private static final String TAG = ResponseParser.class.getSimpleName();

    /**
     * set the content-type and encoding-type of the response bytes.
     * The response bytes is typically passed in as input stream, file,
     *  or byte[]
     *
     * @param objectType, the type of the object in the response content
     * @param contentType, empty means json
     * @param encodingType, empty means "none"
     */
    public ResponseParser(Class<?> objectType) {
        // Defaults to JSON with no transfer encoding and no component types, so a collection or
        // ObjectRefWrapper response is parsed as the raw class itself.
        this.responseType = objectType;
        this.contentType = "application/json";
        this.encodingType = "none";
    }

    public ResponseParser(Class<?> objectType,
                          String contentType,
                          String encodingType) {
        this.responseType = objectType;
        // Null or empty content and encoding types fall back to JSON and "none", so doBase64Decode
        // never sees an empty contentType from these constructors.
        this.contentType = TextUtils.isEmpty(contentType)?
                            "application/json" :
                            contentType;
        this.encodingType = TextUtils.isEmpty(encodingType)?
                             "none" :
                             encodingType;
    }

    public ResponseParser(Class<?> objectType,
                          Type[] objectComponentTypes,
                          String contentType,
                          String encodingType) {
        this.responseType = objectType;
        // objectComponentTypes gives the element type for collections or the wrapped type for
        // ObjectRefWrapper; only its first entry is used, and it must be a Class.
        this.actualTypes = objectComponentTypes;
        this.contentType = TextUtils.isEmpty(contentType)?
                            "application/json" :
                            contentType;
        this.encodingType = TextUtils.isEmpty(encodingType)?
                            "none" :
                            encodingType;
    }

    public T parseResponse(byte[] responseArray) throws MobileException {
        // Void responses yield null before the body is looked at, even when bytes are present.
        if (void.class.equals(responseType) || Void.class.equals(responseType)) {
            return null;
        }

        if (responseType == null || responseArray == null) {
            return null;
        }

        InputStream is;
        // The whole array is decoded up front, so the JSON probe and the parse both see decoded
        // bytes.
        if (doBase64Decode()) {
            is = new ByteArrayInputStream(Base64.decode(responseArray, Base64.DEFAULT));
        } else {
            is = new ByteArrayInputStream(responseArray);
        }
        try {
            boolean isJson = false;
            if (guessIsJson()) {
                isJson = JsonUtils.isInputStreamJson(is, false);
                // The probe may consume bytes; reset rewinds the ByteArrayInputStream to its
                // start, since no mark was set, so parsing begins at the first decoded byte.
                is.reset();
            }
            // parseDecodedResponse closes the stream itself; the finally below closes it again,
            // which has no effect on a ByteArrayInputStream.
            return parseDecodedResponse(is, isJson);
        } catch (IOException e) {
            Log.e(TAG, "failed to decoded reset input buffer", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.w(TAG, "unexpected IOException closing inputstream");
                }
            }
        }
        // Reached only when the probe or reset throws IOException; a MobileException from parsing
        // propagates unchanged, and a normal parse returns inside the try.
        throw new MobileException("failed to parse response; unknown error");
    }

    public T parseResponse(File responseFile) throws MobileException, IOException {
        if (void.class.equals(responseType) || Void.class.equals(responseType)) {
            return null;
        }

        if (responseFile == null || responseType == null) {
            return null;
        }

        InputStream is = null;
        InputStream fis = null;
        // Computed once so that the first open and the reopen wrap the file the same way.
        boolean doBase64decode = doBase64Decode();
        try {
            fis = new BufferedInputStream(new FileInputStream(responseFile));
            if (doBase64decode) {
                is = ByteArrayHelper.getBase64InputStream(fis);
            } else {
                is = fis;
            }
            boolean isJson = false;
            if (guessIsJson()) {
                isJson = JsonUtils.isInputStreamJson(is, false);
                // reopen the file to parse it from the start
                is.close();
                fis.close();
                // Nulling both before reopening keeps the finally from closing streams a second
                // time if opening the file again throws.
                fis = null;
                is = null;
                fis = new BufferedInputStream(new FileInputStream(responseFile));
                if (doBase64decode) {
                    is = ByteArrayHelper.getBase64InputStream(fis);
                } else {
                    is = fis;
                }
            }
            // With no decoding, is and fis are the same stream; the finally closes them again
            // after parseDecodedResponse has closed is.
            return parseDecodedResponse(is, isJson);
        } finally {
            if (is != null) {
                is.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * The caller decides isJson, so no probing happens and the stream need not support rewinding.
     */
    public T parseResponse(final InputStream responseIs, boolean isJson) throws MobileException {
        if (void.class.equals(responseType) || Void.class.equals(responseType)) {
            return null;
        }

        if (responseIs == null || responseType == null) {
            return null;
        }

        InputStream decodedIs;
        if (doBase64Decode()) {
            decodedIs = ByteArrayHelper.getBase64InputStream(responseIs);
        } else {
            decodedIs = responseIs;
        }

        // parseDecodedResponse closes the stream handed on, which with plain encoding is the
        // caller's own stream.
        return parseDecodedResponse(decodedIs, isJson);
    }

    @SuppressWarnings("unchecked")
    private T parseDecodedResponse(final InputStream responseIs, boolean isJson)
            throws MobileException {
        Object result;
        // For a collection or ObjectRefWrapper with component types, the first component is what
        // is actually parsed; e.g. ObjectRefWrapper with {Integer.class} parses an Integer and
        // wraps it at the end.
        Class<?> actualResponseType = responseType;
        if ((SimpleParamHelper.isCollectionClass(responseType) ||
            ObjectRefWrapper.class.equals(responseType)) &&
            actualTypes != null &&
            actualTypes.length > 0) {
            actualResponseType = Class.class.cast(actualTypes[0]);
        }
        try {
            // The three raw branches apply only to non-JSON bodies; a JSON body requested as
            // byte[] goes to the JSON parser instead.
            if (!isJson && InputStream.class.equals(actualResponseType)) {
                // A copy, as the finally below closes responseIs.
                result = new ByteArrayInputStream(ByteArrayHelper.toByteArray(responseIs));
                return (T) result;
            } else if (!isJson && byte[].class.equals(actualResponseType)) {
                result = ByteArrayHelper.toByteArray(responseIs);
                return (T) result;
            } else if (!isJson && Bdata.class.isAssignableFrom(actualResponseType)) {
                // The body is spooled to a temp file so that its length is known when the Bdata is
                // built.
                File bdataFile = File.createTempFile("bdata", "rsp");
                ByteArrayHelper.toOutputStream(responseIs, new FileOutputStream(bdataFile));
                result = new Bdata(new FileInputStream(bdataFile),
                                    contentType,
                                    bdataFile.length());
                // The file is unlinked while the FileInputStream opened above is still open, so
                // the Bdata keeps reading its data and no named temp file remains.
                bdataFile.delete();
                return (T) result;
            }
            result = null;
            if (isJson) {
                JsonResponseParser jsonParser = new JsonResponseParser();
                result = jsonParser.parseResponse(responseIs, actualResponseType);
            } else {
                // Any other non-JSON body must be a type marshalled as a primitive, read from the
                // whole body as one string; anything else fails.
                if (SimpleParamHelper.isMarshalledAsPrimitiveType(actualResponseType)) {
                    String responseString = getStringFromInputStream(responseIs);
                    result = SimpleParamHelper.getPrimitiveAnyFromString(responseString,
                            actualResponseType);
                } else {
                    throw new MobileException("failed to parse input as type:" + responseType.getName(), null);
                }
            }

            // Checks the declared responseType, not actualResponseType, so only a top-level
            // ObjectRefWrapper is wrapped; a null parse result becomes a wrapper of null rather
            // than null.
            if (ObjectRefWrapper.class.equals(responseType)) {
                // wrap it up
                ObjectRefWrapper wrapper;
                if (result != null) {
                    wrapper = ObjectRefWrapper.createFromObject(result);
                } else {
                    wrapper = ObjectRefWrapper.createFromNullObject();
                }
                result = wrapper;
            }
        } catch (Exception e) {
            // Every failure inside, including the MobileException thrown above for an unsupported
            // type, is rewrapped here with the declared type's name.
            throw new MobileException("failed to cast response as expected type:"
                    + responseType.getName(), e);
        } finally {
            try {
                responseIs.close(); // done with responseIs
            } catch (IOException e) {
                Log.w(TAG, "unexpected IOException closing inputstream");
            }
        }

        return (T) result;
    }

    private String encodingType;

    private String contentType;

    private Class<?> responseType;
    /**
     * Stays null unless the four-argument constructor was used.
     */
    private Type[] actualTypes;

    private boolean doBase64Decode() {
        // && binds tighter than ||, so decoding happens when the encoding is "base64", or when the
        // result is a byte array and the content type is empty or starts with text/plain. E.g.
        // byte[].class with "text/plain; charset=utf-8" and "none" decodes; with the default
        // "application/json" it does not.
        return "base64".equals(encodingType) ||
                            (byte[].class.equals(responseType) || Byte[].class.equals(responseType)) &&
                            (TextUtils.isEmpty(contentType) || contentType.startsWith("text/plain"));
    }

    private boolean guessIsJson() {
        // always treated as a JSON candidate
        return true;
    }

    private String getStringFromInputStream(InputStream is) throws MobileException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            // available() only sizes the buffer; when it reports 0, 8 KiB (8192 bytes) is used,
            // and the loop reads until -1 either way.
            int len = is.available();
            if (len == 0) {
                len = 8 * 1024;
            }
            byte[] buf = new byte[len];
            int count;
            while ((count = is.read(buf, 0, buf.length)) >= 0) {
                result.write(buf, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new MobileException("failed to get string from inputstream", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Bytes become text with the platform default charset.
        return result.toString();
    }
}
