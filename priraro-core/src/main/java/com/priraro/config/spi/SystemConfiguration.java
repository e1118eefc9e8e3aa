package com.priraro.config.spi;

import java.io.File;

/**
 * Directories of the running system.
 */
public interface SystemConfiguration extends SystemProvider {
    /** @return the data directory */
    File getDataDirectory();

    /** @return the configuration directory */
    File getConfigurationDirectory();

    /** @return the binaries directory */
    File getBinDirectory();

    /** @return the directory for temporary files */
    File getTempDirectory();

    /** @return the meta-data directory */
    File getMetaDirectory();

    /** @return the public directory */
    File getPublicDirectory();
}
