package com.priraro.core.api;

/**
 * Drives the lifecycle of the services of a template.
 */
public interface LifecycleServices {
}
