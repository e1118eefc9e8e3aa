package com.priraro.io.impl;

import java.net.URL;

/**
 * Finds class path resources under the tag as a folder, through the thread's context class
 * loader (or this class's loader when there is none).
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
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (null == loader) {
            loader = ClasspathFileInfoSource.class.getClassLoader();
        }
        return loader.getResource(tag.isEmpty() ? path : tag + "/" + path);
    }
}
