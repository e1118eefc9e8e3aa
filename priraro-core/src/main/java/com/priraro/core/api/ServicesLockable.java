package com.priraro.core.api;

/**
 * Services that can be locked against further registration.
 */
public interface ServicesLockable extends Services {
}
