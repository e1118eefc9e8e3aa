package com.priraro.io.impl;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Finds files in a directory.
 */
public class FileSystemFileInfoSource implements FileInfoSource {

    private final File directory;

    /**
     * @param directory the directory; null for the working directory
     */
    public FileSystemFileInfoSource(File directory) {
        this.directory = directory;
    }

    @Override
    public URL find(String path) throws IOException {
        File file = new File(directory, path);
        return file.exists() ? file.toURI().toURL() : null;
    }
}
