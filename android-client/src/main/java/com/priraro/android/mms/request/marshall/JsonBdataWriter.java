package com.priraro.android.mms.request.marshall;

import com.priraro.android.mms.request.ByteArrayHelper;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.android.model.core.Bdata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bdata Writer. Writes the size, media type and Base64 encoded content of a Bdata
 * as a JSON object.
 *
 */
public class JsonBdataWriter {

    private static final String TAG = JsonBdataWriter.class.getSimpleName();

    /**
     * A null Bdata is written as JSON null. Otherwise the data is Base64-encoded to a temp file
     * first so its length can be written as "size" ahead of "content". "size" is the Base64 text
     * length, not the raw length.
     */
    public void write(GsonStreamWriter adapter, Bdata data) throws MarshallingException {
        if (data == null) {
            adapter.writeNullValue();
            return;
        }

        adapter.startObject();
        File dfile = null;
        try {
            dfile = encodeDataToFile(data);
            // Empty data produces an object with no fields.
            if (dfile.length() > 0) {
                adapter.writeField("size", dfile.length());
                adapter.writeField("mediaType", data.getMimeType());
                adapter.writeFromInputStream("content", new FileInputStream(dfile), true);
            }
        } catch (Exception e) {
            // Errors are logged and thrown. endObject in finally always closes the object so the
            // surrounding JSON stays balanced.
            Log.e(TAG, "IOException writing Bdata", e);
            throw new MarshallingException(e);
        } finally {
            adapter.endObject();
            if (dfile != null) {
                dfile.delete();
            }
        }
    }

    private File encodeDataToFile(Bdata data) throws IOException {
        File file = File.createTempFile("bdata-" + System.currentTimeMillis(), "b64");
        FileOutputStream os = new FileOutputStream(file);
        try {
            ByteArrayHelper.toBase64OutputStream(data.getInputStream(), os);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
