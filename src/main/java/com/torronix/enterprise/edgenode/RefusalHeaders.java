/*
 * The response headers that tell a client why an entry was refused.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.HttpHeadersBuilder;

final class RefusalHeaders {

    static final String REASON = "X-Universal-Cache-Refusal-Reason";
    static final String RULE = "X-Universal-Cache-Refusal-Rule";

    private RefusalHeaders() {
    }

    static void add(HttpHeadersBuilder builder, CacheRefusal refusal) {
        builder.set(REASON, refusal.reason().name());
        refusal.rule().ifPresent(rule -> builder.set(RULE, rule));
    }
}
