/*
 * Checks that the ServicesControlTemplateFactory found through Environment is a
 * PicoServicesFactory, and that create builds a PicoServices from an empty registration map.
 */
package com.priraro.core.spi.impl;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.priraro.common.MVMap;
import com.priraro.config.common.Environment;
import com.priraro.core.PicoServices;
import com.priraro.core.spi.ServicesControlTemplateFactory;
import org.junit.Test;

public class PicoServicesFactoryTest {

    @Test
    public void globalServicesAreMadeOnceByTheFactoryFound() {
        assertTrue(Environment.getInstance().getSystemProvider(ServicesControlTemplateFactory.class, true)
                instanceof PicoServicesFactory);
        assertTrue(PicoServicesFactory.getGlobalServices() instanceof PicoServices);
        // Two calls must return the very same object, not merely equal ones, so the global
        // services are built once and then shared.
        assertSame(PicoServicesFactory.getGlobalServices(), PicoServicesFactory.getGlobalServices());
    }

    @Test
    public void createBuildsPicoServices() {
        assertTrue(new PicoServicesFactory().create(new MVMap<>(), null, null) instanceof PicoServices);
    }
}
