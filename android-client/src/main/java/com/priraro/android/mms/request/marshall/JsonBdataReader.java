/*
 * Reads one JSON object describing binary data, with mediaType, size and Base64 content fields,
 * from a GsonStreamReader and builds a Bdata from it. It walks the object's attribute tokens,
 * skips null values and unknown keys, and then consumes the closing brace. Content longer than one
 * MiB of encoded text is staged in a temporary file and decoded as a stream. Smaller content is
 * decoded in memory, and absent content yields an empty Bdata.
 */
package com.priraro.android.mms.request.marshall;

import com.priraro.android.mms.request.ByteArrayHelper;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.android.model.core.Bdata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Read a Bdata instance from JSON stream.
 *
 */
public class JsonBdataReader {

    private static final String TAG = null;

    public Bdata read(GsonStreamReader adapter) throws MarshallingException {

        // The token codes used here are 1 for start of object, 2 for end, 5 for attribute name and
        // 6 for null; a reader already past the opening brace is accepted as well.
        int tokenType = adapter.getTokenType();
        //by design, this should be the start of an object (1)
        if (tokenType == 1) {
            adapter.consumeStart();
        }
        //now scan the rest of properties until the end of the object (2)
        Bdata result = null;
        String mimeType = null;
        String encoding = null ;
        int contentSize = -1; //-1 when no size is given
        String content = null;
        while ((tokenType = adapter.getTokenType()) != 2) {
            switch (tokenType) {
                case 5: // attribute name
                    String propertyName = adapter.getAttributeName();
                    // The value token is peeked after the name; a null value is consumed and
                    // leaves the field at its initial value, e.g. a null size keeps -1.
                    tokenType = adapter.getTokenType();
                    if (tokenType == 6) {
                        //it's null
                        adapter.consumeNull();
                        continue;
                    }
                    //its a regular value.
                    if (propertyName.equals("mediaType")) {
                        mimeType = adapter.getAttributeContent();
                    } else if (propertyName.equals("size")) {
                        // Non-numeric size text raises NumberFormatException straight out of read,
                        // not as a MarshallingException.
                        contentSize = Integer.parseInt(adapter.getAttributeContent());
                    } else if (propertyName.equals("content")) {
                        content = adapter.getBdataContent();
                    } else {
                        //ignore this unknown key
                        Log.w(TAG, "ignoring unknown key detected in Bdata JSON:" + propertyName);
                        try {
                            // The underlying reader skips the whole value, so unknown keys holding
                            // nested objects or arrays are passed over too.
                            adapter.getReader().skipValue();
                        } catch (IOException e) {
                            throw new MarshallingException(e);
                        }
                    }
                    break;
            }
        }
        // Consumes the end-of-object token that stopped the loop.
        adapter.consumeEnd();
        if (content != null) {
            //decode
            byte[] contentBytes=null;
            try {
                contentBytes = content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "unexpected encoding error converting string to bytes. Using system default");
                contentBytes = content.getBytes();
            }
            // The threshold applies to the encoded text's byte length; e.g. 1,048,577 Base64
            // characters take the file path and decode to about 786 KB.
            if (contentBytes.length > 1048576) {
                try {
                    File file = getDataFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(contentBytes);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    //now, read it as Base64 decoder
                    FileInputStream fis = new FileInputStream(file);
                    // The declared size, or -1 when none was given, is passed as the length; the
                    // file is unlinked while this stream stays open.
                    result = new Bdata(ByteArrayHelper.getBase64InputStream(fis), mimeType, contentSize);
                    //cleanup
                    file.delete();
                } catch (IOException e) {
                    Log.e(TAG, "failed to save response data to file.", e);
                    throw new MarshallingException(e);
                }

            } else {
                // Small content is decoded fully in memory, so the resulting Bdata holds the
                // decoded bytes.
                byte[] decoded = ByteArrayHelper.fromBase64(content);
                result = new Bdata(decoded, mimeType);
            }
        } else {
            //no content given, use 0 length content
            result = new Bdata(new byte[0], mimeType);
        }
        // The message is built only when verbose logging is enabled.
        if (Log.isLoggable(android.util.Log.VERBOSE)) {
            Log.d(TAG, "Data parsed: size=" + contentSize + ";mediaType=" + mimeType + ";encoding=" + encoding + ";content length =" + (content == null ? 0 : content.length()));
        }
        return result;
    }

    private File getDataFile() throws IOException {
        // The timestamp only labels the prefix; createTempFile itself makes the name unique.
        return File.createTempFile("bdata-" + System.currentTimeMillis(), ".rsp");
    }
}
