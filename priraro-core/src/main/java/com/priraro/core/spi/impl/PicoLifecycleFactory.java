/*
 * Supplies lifecycle services for a services template: each call to create wraps the given
 * template and preferences in a new PicoLifecycle, and the factory holds no state of its own.
 */
package com.priraro.core.spi.impl;

import com.priraro.common.api.Version;
import com.priraro.core.PicoLifecycle;
import com.priraro.core.api.LifecycleServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.spi.LifecycleServicesFactory;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.inject.ServiceRank;

import javax.inject.Singleton;

@Singleton
@ServiceRank(0)
@Version("2.2.1")
public class PicoLifecycleFactory implements LifecycleServicesFactory {

    @Override
    public LifecycleServices create(ServicesControlTemplate sct, Preferences opts) {
        return new PicoLifecycle(sct, opts);
    }
}
