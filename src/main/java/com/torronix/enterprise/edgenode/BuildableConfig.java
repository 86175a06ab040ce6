/*
 * Base of the configuration value types: C is the config interface, I its immutable
 * implementation and B the builder of I. create builds a config through that builder.
 */
package com.torronix.enterprise.edgenode;

import java.util.function.UnaryOperator;

public interface BuildableConfig<C extends BuildableConfig<C, I, B>, I extends C, B extends ConfigBuilder<C, B>> {

    /**
     * Builds a C with the builder of its generated implementation, Immutable{@code <Name>} in the
     * package of the type.
     */
    @SuppressWarnings("unchecked")
    static <C extends BuildableConfig<C, ?, B>, B extends ConfigBuilder<C, B>> C create(Class<C> type, UnaryOperator<B> body) {
        try {
            Class<?> implementation = Class.forName(type.getPackageName() + ".Immutable" + type.getSimpleName(), true, type.getClassLoader());
            B builder = (B) implementation.getMethod("builder").invoke(null);
            return (C) body.apply(builder).buildConfig();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No builder for " + type.getName(), e);
        }
    }
}
