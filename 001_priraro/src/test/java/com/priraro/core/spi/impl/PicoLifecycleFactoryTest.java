package com.priraro.core.spi.impl;

import static org.junit.Assert.assertSame;

import com.priraro.config.common.Environment;
import com.priraro.core.PicoLifecycle;
import com.priraro.core.PicoServices;
import com.priraro.core.api.Preferences;
import com.priraro.core.spi.LifecycleServicesFactory;
import org.junit.Test;

public class PicoLifecycleFactoryTest {

    @Test
    public void foundFactoryBindsTemplateAndPreferences() {
        LifecycleServicesFactory factory =
                Environment.getInstance().getSystemProvider(LifecycleServicesFactory.class, true);
        PicoServices sct = new PicoServices(null, null);
        Preferences opts = new Preferences() { };
        PicoLifecycle lifecycle = (PicoLifecycle) factory.create(sct, opts);
        assertSame(sct, lifecycle.getTemplate());
        assertSame(opts, lifecycle.getPreferences());
    }
}
