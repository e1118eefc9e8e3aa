package com.priraro.config.spi;

/**
 * Marker for system services that the Environment looks up through java.util.ServiceLoader.
 */
public interface SystemProvider {
}
