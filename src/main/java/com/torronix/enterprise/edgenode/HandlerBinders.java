/*
 * Binds a chain contribution of the management server under a qualifier; the server registers
 * every bound ChainContributor on its chain.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Binder;

import java.lang.annotation.Annotation;

public final class HandlerBinders {

    private HandlerBinders() {
    }

    public static void bind(Binder binder, Class<? extends Annotation> qualifier, Class<? extends ChainContributor> type) {
        binder.bind(ChainContributor.class).annotatedWith(qualifier).to(type);
    }
}
