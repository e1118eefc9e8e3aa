package com.priraro.io.impl;

import java.io.IOException;
import java.net.URL;

/**
 * Finds the URL of a file by relative path.
 */
public interface FileInfoSource {
    /**
     * @param path the relative path
     * @return the file's URL, or null when this source has no such file
     * @throws IOException if the lookup fails
     */
    URL find(String path) throws IOException;
}
