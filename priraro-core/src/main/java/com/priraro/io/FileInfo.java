package com.priraro.io;

import com.priraro.io.api.FileInfoProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file or directory at a relative path, under a tag, whose content comes from a provider.
 */
public class FileInfo {

    private final String tag;
    private final FileInfoProvider provider;
    private final String path;

    /**
     * @param tag the tag, i.e. the class path folder
     * @param provider finds and opens the content
     * @param path the relative path, "" for the root
     */
    public FileInfo(String tag, FileInfoProvider provider, String path) {
        this.tag = tag;
        this.provider = provider;
        this.path = path;
    }

    /**
     * @param name the child's name
     * @return the child of this directory with that name
     */
    public FileInfo getFile(String name) {
        return new FileInfo(tag, provider, path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * @return the content, to be closed by the caller
     * @throws IOException if the file is not found or cannot be read
     */
    public InputStream openStream() throws IOException {
        return provider.openStream(path);
    }
}
