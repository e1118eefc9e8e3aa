package com.priraro.core.spi;

import com.priraro.common.MVMap;
import com.priraro.config.spi.SystemProvider;
import com.priraro.core.Registration;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.Services;

/**
 * Creates services templates; found through the Environment.
 */
public interface ServicesControlTemplateFactory extends SystemProvider {
    /**
     * @param map registrations by name, may be null
     * @param parent parent services, may be null
     * @param opts options, may be null
     * @return a new template
     */
    ServicesControlTemplate create(MVMap<String, Registration> map, Services parent, Preferences opts);
}
