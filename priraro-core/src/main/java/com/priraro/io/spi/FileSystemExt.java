package com.priraro.io.spi;

import com.priraro.config.spi.SystemConfiguration;
import com.priraro.config.spi.SystemProvider;
import com.priraro.io.impl.FileInfoSource;
import com.priraro.io.impl.URLHandler;

import java.io.File;
import java.util.List;

/**
 * Lets a system replace how the file system finds and opens files.
 */
public interface FileSystemExt extends SystemProvider {
    /**
     * @param sysCfg the system configuration
     * @param directories the directories opened, read-only
     * @param tag the tag
     * @param providers the default sources
     * @return the source to use, or null to keep the default sources
     */
    FileInfoSource buildSource(SystemConfiguration sysCfg, List<File> directories, String tag,
                               List<FileInfoSource> providers);

    /**
     * @param sysCfg the system configuration
     * @param directories the directories opened, read-only
     * @param tag the tag
     * @param handlers the default handlers
     * @return the handlers to use, never null
     */
    List<URLHandler> buildUrlHandlers(SystemConfiguration sysCfg, List<File> directories, String tag,
                                      List<URLHandler> handlers);
}
