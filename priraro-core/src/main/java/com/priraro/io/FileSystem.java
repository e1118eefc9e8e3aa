package com.priraro.io;

import java.io.File;
import java.io.IOException;

/**
 * Access to the system directories and to files in them or on the class path.
 */
public interface FileSystem {
    /** @return the data directory, tag "data.dir" */
    FileInfo getDataDirectory();

    /** @return the configuration directory, tag "config.dir" */
    FileInfo getConfigDirectory();

    /** @return the binaries directory, tag "bin.dir" */
    FileInfo getBinDirectory();

    /** @return the temporary directory, tag "tmp.dir" */
    FileInfo getTempDirectory();

    /** @return the meta-data directory, tag "meta.dir" */
    FileInfo getMetaDirectory();

    /** @return the public directory, tag "public.dir" */
    FileInfo getPublicDirectory();

    /**
     * @param directory the directory to look files up in first
     * @param tag the class path folder to look files up in next
     * @return the directory as a FileInfo
     */
    FileInfo openDir(File directory, String tag);

    /**
     * @param prefix the name prefix
     * @param suffix the name suffix, or null for ".tmp"
     * @return a new empty file in the temporary directory
     * @throws IOException if it cannot be created
     */
    File createTempFile(String prefix, String suffix) throws IOException;

    /**
     * @return a new empty directory in the temporary directory
     * @throws IOException if it cannot be created
     */
    File createTempDirectory() throws IOException;

    /**
     * @param fileName a file name
     * @return whether it starts with a slash, a backslash or the platform separator, or is
     *     absolute on this platform
     */
    boolean isAbsolutePath(String fileName);
}
