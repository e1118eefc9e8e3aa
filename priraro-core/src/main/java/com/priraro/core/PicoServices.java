package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.core.api.Services;
import com.priraro.core.spi.ServicesControlTemplate;

/**
 * Services template built from a registration map and a parent.
 */
public class PicoServices implements ServicesControlTemplate {

    private final MVMap<String, Registration> map;
    private final Services parent;

    /**
     * @param map registrations by name, may be null
     * @param parent parent services, may be null
     */
    public PicoServices(MVMap<String, Registration> map, Services parent) {
        this.map = map;
        this.parent = parent;
    }
}
