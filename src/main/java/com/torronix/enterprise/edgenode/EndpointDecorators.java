/*
 * The decorators of an API endpoint: every artifact-cache endpoint admits only the Artifact Cache
 * CLI, and the first check-in endpoint also carries the deprecation headers.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.server.DecoratingHttpServiceFunction;

final class EndpointDecorators {

    static final String ARTIFACT_CACHE_PREFIX = "/artifact-cache/";
    static final String CHECK_IN_V1 = "/artifact-cache/check-in";

    private static final ArtifactCacheCliFilter CLI_FILTER = new ArtifactCacheCliFilter();
    private static final DeprecationHeaderFilter DEPRECATION_FILTER = new DeprecationHeaderFilter();

    private EndpointDecorators() {
    }

    static DecoratingHttpServiceFunction forEndpoint(String endpoint) {
        if (endpoint.equals(CHECK_IN_V1)) {
            return (delegate, ctx, req) -> CLI_FILTER.serve((c, r) -> DEPRECATION_FILTER.serve(delegate, c, r), ctx, req);
        }
        if (endpoint.startsWith(ARTIFACT_CACHE_PREFIX)) {
            return CLI_FILTER;
        }
        return (delegate, ctx, req) -> delegate.serve(ctx, req);
    }
}
