package com.priraro.io.impl;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Asks its sources in order; the first one that finds the file wins.
 */
public class AggregateFileInfoSource implements FileInfoSource {

    private final List<FileInfoSource> sources;

    /**
     * @param sources the sources, in order
     */
    public AggregateFileInfoSource(List<FileInfoSource> sources) {
        this.sources = sources;
    }

    @Override
    public URL find(String path) throws IOException {
        for (FileInfoSource source : sources) {
            URL url = source.find(path);
            if (null != url) {
                return url;
            }
        }
        return null;
    }
}
