/*
 * Looks up the LifecycleServicesFactory registered through ServiceLoader and checks that create,
 * given a PicoServices with no registrations or parent and empty preferences, yields a
 * PicoLifecycle.
 */
package com.priraro.core.spi.impl;

import static org.junit.Assert.assertTrue;

import com.priraro.config.common.Environment;
import com.priraro.core.PicoLifecycle;
import com.priraro.core.PicoServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.spi.LifecycleServicesFactory;
import org.junit.Test;

public class PicoLifecycleFactoryTest {

    @Test
    public void foundFactoryCreatesPicoLifecycle() {
        LifecycleServicesFactory factory =
                Environment.getInstance().getSystemProvider(LifecycleServicesFactory.class, true);
        assertTrue(factory.create(new PicoServices(null, null), new Preferences() { }) instanceof PicoLifecycle);
    }
}
