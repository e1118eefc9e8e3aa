package com.priraro.android.mms.request.marshall;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides JSON reader and writer adapters working on streams.
 */
public interface JsonAdapterProvider {

    /**
     * Returns a writer adapter for JSON encoding into the given stream.
     * @param os the OutputStream where writing to
     * @return a writer adapter instance.
     */
    JsonWriterAdapter getAdapter(final OutputStream os);

    /**
     * Returns a reader adapter for JSON decoding from the given stream.
     * @param is the InputStream to read from
     * @return a reader adapter instance.
     */
    JsonReaderAdapter getAdapter(final InputStream is);

}
