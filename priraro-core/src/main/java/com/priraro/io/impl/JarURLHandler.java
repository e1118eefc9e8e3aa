package com.priraro.io.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens jar: URLs, i.e. entries of jar files.
 */
public class JarURLHandler implements URLHandler {

    private final boolean useCaches;

    /**
     * @param useCaches whether opened jar files may be cached and shared
     */
    public JarURLHandler(boolean useCaches) {
        this.useCaches = useCaches;
    }

    @Override
    public String getProtocol() {
        return "jar";
    }

    @Override
    public InputStream openStream(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(useCaches);
        return connection.getInputStream();
    }
}
