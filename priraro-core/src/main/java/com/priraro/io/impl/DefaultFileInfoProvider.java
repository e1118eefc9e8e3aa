package com.priraro.io.impl;

import com.priraro.io.api.FileInfoProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Finds a file's URL through a source and opens it through the handler of the URL's protocol.
 */
public class DefaultFileInfoProvider implements FileInfoProvider {

    private final FileInfoSource source;
    private final List<URLHandler> handlers;

    /**
     * @param source finds the files
     * @param handlers open the URLs found, one per protocol
     */
    public DefaultFileInfoProvider(FileInfoSource source, List<URLHandler> handlers) {
        this.source = source;
        this.handlers = handlers;
    }

    @Override
    public InputStream openStream(String path) throws IOException {
        URL url = source.find(path);
        if (null == url) {
            throw new FileNotFoundException(path);
        }
        for (URLHandler handler : handlers) {
            if (handler.getProtocol().equals(url.getProtocol())) {
                return handler.openStream(url);
            }
        }
        throw new IOException("No handler for " + url);
    }
}
