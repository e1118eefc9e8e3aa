package com.priraro.core.api;

/**
 * Options passed to the services factories.
 */
public interface Preferences {
}
