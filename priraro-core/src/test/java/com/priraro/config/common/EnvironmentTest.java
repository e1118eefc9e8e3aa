/*
 * Checks Environment.getSystemProvider against providers registered for the tests: among ranked
 * and unranked Probe implementations the highest ServiceRank is returned, and a type with no
 * registration gives null.
 */
package com.priraro.config.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priraro.config.spi.SystemConfiguration;
import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.ServiceRank;
import org.junit.Test;

public class EnvironmentTest {

    /** Registered in the test META-INF/services as Unranked, High, Low. */
    public interface Probe extends SystemProvider { }

    public static class Unranked implements Probe { }

    @ServiceRank(7)
    public static class High implements Probe { }

    @ServiceRank(2)
    public static class Low implements Probe { }

    @Test
    public void highestRankWins() {
        // Unranked comes first and counts as rank 0, High's 7 then replaces it, and Low's 2 is not
        // greater than 7, so High is returned.
        assertEquals(High.class, Environment.getInstance().getSystemProvider(Probe.class, false).getClass());
    }

    @Test
    public void noneFoundGivesNull() {
        assertNull(Environment.getInstance().getSystemProvider(SystemConfiguration.class, true));
    }
}
