/*
 * Binds a config type to its current value in the configuration file (see ConfigurationService):
 * each injection gets the value read last, the type's defaults when its section is missing.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Provider;

public final class ConfigBinder {

    private ConfigBinder() {
    }

    public static <T> void bindConfig(Binder binder, Class<T> type) {
        binder.bind(type).toProvider(new CurrentValue<>(type));
    }

    private static final class CurrentValue<T> implements Provider<T> {
        private final Class<T> type;
        @Inject
        private ConfigurationService configurationService;

        CurrentValue(Class<T> type) {
            this.type = type;
        }

        @Override
        public T get() {
            return configurationService.get(type);
        }
    }
}
