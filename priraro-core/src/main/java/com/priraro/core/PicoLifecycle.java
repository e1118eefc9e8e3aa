package com.priraro.core;

import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.spi.ServicesControlTemplate;

/**
 * Lifecycle services bound to a services template and preferences.
 */
public class PicoLifecycle implements LifecycleServices {

    private final ServicesControlTemplate template;
    private final Preferences preferences;

    /**
     * @param template the services template
     * @param preferences options, may be null
     */
    public PicoLifecycle(ServicesControlTemplate template, Preferences preferences) {
        this.template = template;
        this.preferences = preferences;
    }
}
