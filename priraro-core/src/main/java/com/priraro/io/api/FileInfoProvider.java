package com.priraro.io.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the content of files by relative path.
 */
public interface FileInfoProvider {
    /**
     * @param path the relative path
     * @return the content, to be closed by the caller
     * @throws IOException if the file is not found or cannot be read
     */
    InputStream openStream(String path) throws IOException;
}
