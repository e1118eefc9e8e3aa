package com.priraro.android.mms.request;

import com.priraro.android.mms.exception.MobileException;
import com.priraro.android.mms.request.marshall.SimpleParamHelper;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.android.model.core.Bdata;
import com.priraro.android.model.core.ObjectRefWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Default ResponseParser implementation. The response is parsed and a
 * mobile Java object is built.
 *
 * @see AbstractResponseParser
 */
public class MagnetResponseParser<T> extends AbstractResponseParser<T> {

    private static final String TAG = MagnetResponseParser.class.getSimpleName();

    public MagnetResponseParser(Class<?> objectType) {
        super(objectType);
    }

    public MagnetResponseParser(Class<?> objectType, String contentType,
            String encodingType) {
        super(objectType, contentType, encodingType);
    }

    public MagnetResponseParser(Class<?> objectType, Type[] objectComponentTypes, String contentType,
            String encodingType) {
        super(objectType, objectComponentTypes, contentType, encodingType);
    }
    
    /**
     * @param responseIs the InputStream from the response of the REST endpoint.
     * @return the expected object (InputStream, bdata, byte[] or a parsed object)
     * @throws MobileException if the response cannot be parsed as the expected type
     */
    @Override
    protected T parseDecodedResponse(InputStream responseIs) throws MobileException {
        
        // contentType must not be null. It is read before the try, so a null would not turn into a
        // MobileException.
        boolean bMagnetContent = contentType.contains("application/json");
        try {
            Object obj = null;
            try {
                // if the response content-type is not json then assume the result is one
                // of the following types: InputStream (a copy of the rsp is), byte[] (easy cast), Bdata (copy the rsp ins to bdata)
                if (!bMagnetContent) {
                    // Without a JSON content type, only a raw stream, byte[], Bdata or a primitive
                    // type is accepted.
                    if (InputStream.class.equals(actualResponseType)) {
                        return (T)new ByteArrayInputStream(ByteArrayHelper.toByteArray(responseIs));
                    } else if (byte[].class.equals(actualResponseType)) {
                        return (T)ByteArrayHelper.toByteArray(responseIs);
                    } else if (Bdata.class.isAssignableFrom(actualResponseType)) {
                        // The body is copied to a temp file. Its length is taken and a stream on
                        // it is opened before the delete; on Android an open stream stays readable
                        // after its file is deleted.
                        File bdataFile = File.createTempFile("bdata", "rsp");
                        FileOutputStream fos = new FileOutputStream(bdataFile);
                        ByteArrayHelper.toOutputStream(responseIs, fos);
                        // now create a streaming bdata
                        Bdata bdata = new Bdata(new FileInputStream(bdataFile), contentType, bdataFile.length());
                        // best effort for delete
                        bdataFile.delete();
                        return (T)bdata;
                    } else if (!SimpleParamHelper.isMarshalledAsPrimitiveType(actualResponseType)) {
                        // primitives are accepted without a json content type, anything else is an error
                        throw new MobileException("failed to parse input as type:"+responseType.getName(), null);
                    }
                }
            
                if (bMagnetContent) {
                    MagnetJsonResponseParser jt = new MagnetJsonResponseParser();
                    obj = jt.parseResponse(responseIs, actualResponseType);
                } else {
                    // A non-JSON body for a primitive type is read whole as text and converted.
                    String responseString = getStringFromInputStream(responseIs);
                    obj = SimpleParamHelper.getPrimitiveAnyFromString(responseString, actualResponseType);
                }
                // An ObjectRefWrapper response is parsed as actualResponseType and then wrapped. A
                // null result gets the null wrapper.
                if (ObjectRefWrapper.class.equals(responseType)) {
                    if (obj != null) {
                        ObjectRefWrapper wrapper = ObjectRefWrapper.createFromObject(obj);
                        return (T)wrapper;
                    } else {
                        return (T)ObjectRefWrapper.createFromNullObject();
                    }
                }
            } catch (Exception ex) {
                // Every failure here is rewrapped with the expected type name, including the
                // MobileException thrown above.
                throw new MobileException("failed to cast response as expected type:" + responseType.getName(), ex);
            }

            return (T)obj;
        } finally {
            // the Inputstream passed in will be closed irrespective of other action
            try {
                responseIs.close();
            } catch (IOException ex) {
                Log.w(TAG, "unexpected IOException closing inputstream");
            }
        }
    }
    
    
    /**
     * Reads the whole inputstream into a string and closes it.
     * @param is the inputstream
     * @return string from the inputstream
     */

    private String getStringFromInputStream(InputStream is) throws MobileException {
       // A null stream yields null rather than an empty string.
       if (is == null)
           return null;
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        try {
            // size the buffer from the available bytes, or 8K if none
            int len = is.available();
            // available() is only an estimate. The buffer size just limits each read, and reading
            // goes on to end of stream; 0 gives an 8192-byte buffer.
            if (len == 0) {
                len = 8 * 1024;
            }
            byte[] buf = new byte[len];
            int count = 0;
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
        return result.toString();
    }
    
}
