package com.priraro.io.impl;

import java.net.URL;

/**
 * Finds class path resources under the tag as a folder, through the thread's context class
 * loader.
 */
public class ClasspathFileInfoSource implements FileInfoSource {

    private final String tag;

    /**
     * @param tag the folder; "" for the class path root
     */
    public ClasspathFileInfoSource(String tag) {
        this.tag = tag;
    }

    @Override
    public URL find(String path) {
        return Thread.currentThread().getContextClassLoader().getResource(tag.isEmpty() ? path : tag + "/" + path);
    }
}
