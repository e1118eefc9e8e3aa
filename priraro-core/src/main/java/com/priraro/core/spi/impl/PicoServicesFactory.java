/*
 * Builds PicoServices templates from a registration map and a parent, and keeps one process-wide
 * template created lazily. The global template comes from whichever ServicesControlTemplateFactory
 * the Environment returns as system provider, is built with all-null arguments, and is then cached
 * in a static field for every later caller.
 */
package com.priraro.core.spi.impl;

import com.priraro.common.MVMap;
import com.priraro.common.api.Version;
import com.priraro.config.common.Environment;
import com.priraro.core.PicoServices;
import com.priraro.core.Registration;
import com.priraro.core.api.Preferences;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesLockable;
import com.priraro.core.spi.ServicesControlTemplate;
import com.priraro.core.spi.ServicesControlTemplateFactory;
import com.priraro.inject.ServiceRank;

import javax.inject.Singleton;

@Singleton
@ServiceRank(3)
@Version("2.2.1")
public class PicoServicesFactory implements ServicesControlTemplateFactory {

    @Override
    public ServicesControlTemplate create(MVMap<String, Registration> map, Services parent, Preferences opts) {
        // The preferences are not forwarded; only the map and the parent reach PicoServices.
        return new PicoServices(map, parent);
    }

    /**
     * Cached global template; it stays null until the first getGlobalServices call.
     */
    private static ServicesControlTemplate services;

    /**
     * Returns the global services instance. It is created on first use
     * through the {@link ServicesControlTemplateFactory} system SPI.
     *
     * @return Returns the global service instance.
     */
    public static synchronized ServicesLockable getGlobalServices() {
        if (null == services) {
            ServicesControlTemplateFactory factory = Environment.getInstance().getSystemProvider(ServicesControlTemplateFactory.class, true);
            services = factory.create(null, null, null);
            assert null != services;
        }
        return services;
    }

}
