/*
 * Holds a value derived from a config type and derives it again whenever the configuration file
 * changes, so readers of get() see the current configuration without being rebuilt.
 */
package com.torronix.enterprise.edgenode;

import java.util.function.Function;

public final class Holders<T> {

    private volatile T value;

    private Holders() {
    }

    public static <C, T> Holders<T> of(ConfigurationService configurationService, Class<C> configType, Function<? super C, ? extends T> derive) {
        Holders<T> holder = new Holders<>();
        Runnable update = () -> holder.value = derive.apply(configurationService.get(configType));
        update.run();
        configurationService.addListener(update);
        return holder;
    }

    public T get() {
        return value;
    }
}
