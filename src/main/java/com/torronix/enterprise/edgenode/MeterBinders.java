/*
 * Adds a MeterBinder type to the node's set of meter binders, which MeterBinderModule binds to
 * the registry.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import io.micrometer.core.instrument.binder.MeterBinder;

public final class MeterBinders {

    private MeterBinders() {
    }

    public static void bind(Binder binder, Class<? extends MeterBinder> type) {
        Multibinder.newSetBinder(binder, MeterBinder.class).addBinding().to(type);
    }
}
