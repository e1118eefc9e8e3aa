package com.priraro.core.spi;

import com.priraro.config.spi.SystemProvider;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;

/**
 * Creates lifecycle services; found through the Environment.
 */
public interface LifecycleServicesFactory extends SystemProvider {
    /**
     * @param sct the services template to drive
     * @param opts options, may be null
     * @return new lifecycle services
     */
    LifecycleServices create(ServicesControlTemplate sct, Preferences opts);
}
