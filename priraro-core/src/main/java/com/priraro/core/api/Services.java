package com.priraro.core.api;

/**
 * A set of registered services.
 */
public interface Services {
}
