package com.priraro.io.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens URLs of one protocol.
 */
public interface URLHandler {
    /**
     * @return the protocol handled, e.g. "file"
     */
    String getProtocol();

    /**
     * @param url a URL of the handled protocol
     * @return its content, to be closed by the caller
     * @throws IOException if it cannot be read
     */
    InputStream openStream(URL url) throws IOException;
}
