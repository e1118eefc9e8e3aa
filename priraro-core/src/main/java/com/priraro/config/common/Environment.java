package com.priraro.config.common;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.ServiceRank;

import java.util.ServiceLoader;
import java.util.logging.Logger;

/**
 * Finds system providers registered through java.util.ServiceLoader.
 */
public final class Environment {

    private static final Environment INSTANCE = new Environment();

    private Environment() {
    }

    /**
     * @return the single Environment
     */
    public static Environment getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the provider of the given type with the highest {@link ServiceRank} (0 when it has
     * none; the first one found wins a tie).
     *
     * @param type the provider type, as registered in META-INF/services
     * @param warn whether to log a warning when none is found
     * @param <T> the provider type
     * @return the provider, or null when none is registered
     */
    public <T extends SystemProvider> T getSystemProvider(Class<T> type, boolean warn) {
        T best = null;
        int bestRank = 0;
        for (T provider : ServiceLoader.load(type)) {
            ServiceRank rank = provider.getClass().getAnnotation(ServiceRank.class);
            int value = null == rank ? 0 : rank.value();
            if (null == best || value > bestRank) {
                best = provider;
                bestRank = value;
            }
        }
        if (null == best && warn) {
            Logger.getLogger(Environment.class.getName()).warning("No provider found for " + type.getName());
        }
        return best;
    }
}
