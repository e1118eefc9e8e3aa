/*
 * Opens file: URLs by turning them into a local File and reading it directly, wrapping
 * URISyntaxException so callers see only the IOException that openStream declares.
 */
package com.priraro.io.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Opens file: URLs as local files.
 */
public class FileURLHandler implements URLHandler {

    @Override
    public String getProtocol() {
        return "file";
    }

    @Override
    public InputStream openStream(URL url) throws IOException {
        try {
            return new FileInputStream(new File(url.toURI()));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
