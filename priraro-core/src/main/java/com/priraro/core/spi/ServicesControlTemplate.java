package com.priraro.core.spi;

import com.priraro.core.api.ServicesLockable;

/**
 * Services whose registrations the system controls.
 */
public interface ServicesControlTemplate extends ServicesLockable {
}
