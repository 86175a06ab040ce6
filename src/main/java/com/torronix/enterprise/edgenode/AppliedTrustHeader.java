/*
 * The response header that tells a client whether its request, or the entry served, counted as
 * trusted; it is sent only when trust settings apply.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.ResponseHeadersBuilder;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.util.AttributeKey;

import java.util.Optional;

final class AppliedTrustHeader {

    static final String NAME = "X-Universal-Cache-Applied-Trust";
    private static final AttributeKey<Boolean> TRUSTED = AttributeKey.valueOf(AppliedTrustHeader.class, "TRUSTED");

    private AppliedTrustHeader() {
    }

    static void set(ServiceRequestContext requestContext, Optional<Boolean> trusted) {
        requestContext.setAttr(TRUSTED, trusted.orElse(null));
    }

    static Optional<Boolean> get(ServiceRequestContext requestContext) {
        return Optional.ofNullable(requestContext.attr(TRUSTED));
    }

    static void add(ResponseHeadersBuilder builder, Optional<Boolean> trusted) {
        trusted.ifPresent(value -> builder.set(NAME, value ? "trusted" : "untrusted"));
    }
}
