/*
 * Tests four sets of rules. RedirectFollower's redirect and resend rules are checked against one
 * POST to authority a:1 that carries Authorization and Content-Type headers. Also covered are the
 * mapping of gRPC statuses to controller connection statuses and latest-manifest ranking.
 * PeerMulticallDecorator's early 404 paths are driven with a delegate that throws if it is ever
 * called.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.Endpoint;
import com.linecorp.armeria.client.UnprocessedRequestException;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.endpoint.EndpointGroup;
import com.linecorp.armeria.client.retry.Backoff;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.RequestHeaders;
import com.linecorp.armeria.common.ResponseHeaders;
import com.torronix.buildcache.common.node.controller.client.ControllerConnectionStatus;
import com.torronix.edge.node.app.ImmutableEdgeNodePeeringConfig;

import io.grpc.Status;
import io.opentelemetry.api.trace.TracerProvider;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class PeerAndRedirectRulesTest {

    private static final RequestHeaders POST = RequestHeaders.builder(HttpMethod.POST, "/p?x=1").scheme("http").authority("a:1")
        .add(HttpHeaderNames.AUTHORIZATION, "secret").add(HttpHeaderNames.CONTENT_TYPE, "text/plain").build();

    private static AggregatedHttpResponse redirect(HttpStatus status, String location) {
        return AggregatedHttpResponse.of(ResponseHeaders.builder(status).add(HttpHeaderNames.LOCATION, location).build());
    }

    @Test
    void redirectsKeepOrChangeMethodAndCredentialsByTheRules() {
        // A 307 to a relative path stays on the same origin, keeping POST and the Authorization
        // header.
        var sameOrigin = RedirectFollower.redirectHeaders(POST, redirect(HttpStatus.TEMPORARY_REDIRECT, "/q"));
        assertEquals(HttpMethod.POST, sameOrigin.method());
        assertEquals("secret", sameOrigin.get(HttpHeaderNames.AUTHORIZATION));

        // A 303 to another origin turns the POST into GET, drops Authorization and Content-Type,
        // and moves the authority to b:2.
        var seeOther = RedirectFollower.redirectHeaders(POST, redirect(HttpStatus.SEE_OTHER, "http://b:2/r"));
        assertEquals(HttpMethod.GET, seeOther.method());
        assertNull(seeOther.get(HttpHeaderNames.AUTHORIZATION));
        assertNull(seeOther.get(HttpHeaderNames.CONTENT_TYPE));
        assertEquals("b:2", seeOther.authority());

        assertEquals(URI.create("http://a:1/p?y=2"), RedirectFollower.toUri(RedirectFollower.redirectHeaders(POST, redirect(HttpStatus.FOUND, "?y=2"))));
        // Null means the redirect is not followed: here for status 308, and for a 302 whose target
        // uses ftp rather than http.
        assertNull(RedirectFollower.redirectHeaders(POST, redirect(HttpStatus.valueOf(308), "/q")));
        assertNull(RedirectFollower.redirectHeaders(POST, redirect(HttpStatus.FOUND, "ftp://b/r")));
    }

    @Test
    void resendsOnlyUnprocessedFailuresUnlessAlwaysRetrying() {
        // defaultPolicy resends only an UnprocessedRequestException, which Armeria raises for a
        // request the server did not process. A policy built withBackoff resends other failures
        // and a 503 response too.
        var defaults = RedirectFollower.ResendPolicy.defaultPolicy();
        var always = RedirectFollower.ResendPolicy.withBackoff(Backoff.withoutDelay());
        var serverError = AggregatedHttpResponse.of(HttpStatus.SERVICE_UNAVAILABLE);
        assertTrue(RedirectFollower.shouldResend(null, UnprocessedRequestException.of(new RuntimeException()), defaults));
        assertFalse(RedirectFollower.shouldResend(null, new RuntimeException(), defaults));
        assertFalse(RedirectFollower.shouldResend(serverError, null, defaults));
        assertTrue(RedirectFollower.shouldResend(serverError, null, always));
        assertTrue(RedirectFollower.shouldResend(null, new RuntimeException(), always));
    }

    @Test
    void grpcStatusesMapToConnectionStatuses() {
        // UNAVAILABLE maps to ConnectionFailed and UNIMPLEMENTED to NotController. The boolean
        // decides UNAUTHENTICATED: true gives SignedOut and false gives NotController.
        assertInstanceOf(ControllerConnectionStatus.ConnectionFailed.class, ControllerClient.statusOf(Status.UNAVAILABLE, false));
        assertInstanceOf(ControllerConnectionStatus.NotController.class, ControllerClient.statusOf(Status.UNIMPLEMENTED, false));
        assertInstanceOf(ControllerConnectionStatus.SignedOut.class, ControllerClient.statusOf(Status.UNAUTHENTICATED, true));
        assertInstanceOf(ControllerConnectionStatus.NotController.class, ControllerClient.statusOf(Status.UNAUTHENTICATED, false));
        // Statuses outside these cases, such as INTERNAL, become ControllerError carrying the
        // status description as its message.
        var error = assertInstanceOf(ControllerConnectionStatus.ControllerError.class, ControllerClient.statusOf(Status.INTERNAL.withDescription("boom"), true));
        assertEquals("boom", error.message);
    }

    @Test
    void peerLookupExitsEarlyWith404() throws Exception {
        // Peers resolve with scheme http and port 5072, and the limiter admits a single concurrent
        // lookup.
        var resolver = new PeerAddressResolver("http", 5072);
        var health = new PeerHealthTracker();
        var limiter = new PeerConcurrencyLimiter(1);
        var decorator = new PeerMulticallDecorator(resolver,
            new PeerMulticallRequestFactory(WebClient.of(), ImmutableEdgeNodePeeringConfig.builder().build()),
            TracerProvider.noop().get("test"), limiter, health);
        var peer = Endpoint.of("127.0.0.1", 1);

        // An empty endpoint group has no peer to ask, so the answer is 404 without calling the
        // delegate.
        assertEquals(404, lookup(decorator, EndpointGroup.of()).code());

        // After a recorded failure the peer is skipped and the answer is again 404. recordSuccess
        // then restores the peer for the next case.
        health.recordFailure(resolver.resolve(peer));
        assertEquals(404, lookup(decorator, peer).code());
        health.recordSuccess(resolver.resolve(peer));

        // Holding the only permit makes the lookup give up with 404. Closing the permit returns
        // it, which the final tryAcquire shows by not returning null.
        var held = limiter.tryAcquire();
        assertEquals(404, lookup(decorator, peer).code());
        held.close();
        assertTrue(limiter.tryAcquire() != null);
    }

    private static HttpStatus lookup(PeerMulticallDecorator decorator, EndpointGroup group) throws Exception {
        var ctx = ClientRequestContext.builder(HttpRequest.of(HttpMethod.GET, "/artifact-cache/cache/k")).endpointGroup(group).build();
        // The delegate throws if it is reached, so every 404 here must come from the decorator
        // itself.
        return decorator.execute((c, r) -> { throw new AssertionError("no peer may be asked"); }, ctx, ctx.request()).aggregate().join().status();
    }

    @Test
    void latestManifestRanksByTheEarliestMatchingPrefix() {
        // rank is the index of the first prefix the name starts with. 'img/b/2' matches 'img/b' at
        // 0, 'img/a/9' matches only 'img/' at 1, and a null name gets Integer.MAX_VALUE.
        assertEquals(0, LatestManifestLookup.rank(List.of("img/b", "img/"), "img/b/2"));
        assertEquals(1, LatestManifestLookup.rank(List.of("img/b", "img/"), "img/a/9"));
        assertEquals(Integer.MAX_VALUE, LatestManifestLookup.rank(List.of("img/b"), null));
    }
}
