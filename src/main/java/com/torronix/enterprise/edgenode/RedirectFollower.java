/*
 * Runs an HTTP request through an Armeria WebClient as a chain of non-blocking futures, resending
 * attempts under a backoff and, when asked, following 301/302/303/307 redirects to a final
 * response. Both public entry points create one RedirectSession. Its executeWithRetry issues an
 * attempt, aggregates it, and uses shouldResend to decide whether to wait and recurse.
 * followRedirects sits on top: it passes each settled attempt to redirectHeaders and recurses with
 * the rewritten headers. The session holds one start time that bounds every attempt and hop, plus
 * the in-flight response that downstream cancellation aborts, while a visit map grown hop by hop
 * detects cycles and bounds chain length.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.collect.ImmutableSet;
import com.linecorp.armeria.client.RequestOptions;
import com.linecorp.armeria.client.ResponseTimeoutException;
import com.linecorp.armeria.client.UnprocessedRequestException;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.redirect.CyclicRedirectsException;
import com.linecorp.armeria.client.redirect.TooManyRedirectsException;
import com.linecorp.armeria.client.retry.Backoff;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.CommonPools;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.RequestHeaders;
import com.linecorp.armeria.common.RequestHeadersBuilder;
import com.linecorp.armeria.common.RequestTarget;
import com.linecorp.armeria.common.RequestTargetForm;
import com.linecorp.armeria.common.stream.AbortedStreamException;
import com.linecorp.armeria.common.stream.StreamMessage;
import com.linecorp.armeria.common.util.Exceptions;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

/// Sends requests through a `WebClient`, resending them per a [ResendPolicy] and optionally following redirects.
/// The redirect decision is made by [#redirectHeaders]; a 303 turns the next hop into a GET, and a visit map guards
/// against cycles and overly long redirect chains. The resend policy applies to the initial request and to each
/// redirect hop.
public final class RedirectFollower {

    /**
     * Only these four statuses count as redirects; any other status, including other 3xx codes, is
     * returned as the final response even if it carries a Location header.
     */
    private static final Set<HttpStatus> REDIRECT_STATUSES = ImmutableSet.of(
        HttpStatus.MOVED_PERMANENTLY, HttpStatus.FOUND, HttpStatus.SEE_OTHER, HttpStatus.TEMPORARY_REDIRECT);
    /**
     * Compared against the visit map's size, which already holds the initial request: after the
     * initial entry plus 19 hops the map has 20 entries, so the 20th redirect fails with
     * TooManyRedirectsException.
     */
    private static final int MAX_REDIRECTS = 19;

    /// When to resend a request: on a failure, when `alwaysRetry` is set or the request was never processed
    /// ([UnprocessedRequestException]); on an HTTP 5xx response only when `alwaysRetry` is set. [#backoff] caps
    /// attempts and the delay between them.
    public record ResendPolicy(Backoff backoff, boolean alwaysRetry) {

        /**
         * Allows two attempts in total with no wait between them, and resends only failures the
         * client never processed, since alwaysRetry is false.
         */
        public static ResendPolicy defaultPolicy() {
            return new ResendPolicy(Backoff.withoutDelay().withMaxAttempts(2), false);
        }

        /**
         * Resends on every failure and on 5xx responses, taking the attempt limit and delays from
         * the given backoff.
         */
        public static ResendPolicy withBackoff(Backoff backoff) {
            return new ResendPolicy(backoff, true);
        }
    }

    private RedirectFollower() {
    }

    /// Sends `headers` (with `bodySupplier`'s stream-per-attempt body) via `client`, resending per `resend`, WITHOUT
    /// following redirects.
    public static HttpResponse send(WebClient client, RequestHeaders headers,
                                    Supplier<StreamMessage<HttpData>> bodySupplier, ResendPolicy resend,
                                    RequestOptions options) {
        // Each call gets its own session, so the timeout clock starts here and covers every resend
        // of this request.
        RedirectSession session = new RedirectSession(client, resend, options);
        return session.responseOf(session.executeWithRetry(headers, bodySupplier, 1));
    }

    /// Sends `headers` via `client`, resending per `resend` and following redirects; the final, non-redirect
    /// response is returned aggregated. Non-blocking — intermediate redirect responses are aggregated and discarded.
    /// `headers` needs a full scheme + authority.
    public static HttpResponse sendFollowingRedirects(WebClient client, RequestHeaders headers,
                                                      Supplier<StreamMessage<HttpData>> bodySupplier,
                                                      ResendPolicy resend, RequestOptions options) {
        // Both are needed because toUri builds the absolute URI from them when the path is not
        // already absolute, and visit keys and relative Location resolution depend on that URI.
        if (headers.scheme() == null || headers.authority() == null) {
            throw new IllegalArgumentException("Following redirects needs a request scheme and authority");
        }
        LinkedHashMap<String, String> visited = new LinkedHashMap<>();
        URI uri = toUri(headers);
        // Seeding the map with the initial request lets a redirect straight back to it be caught
        // as a cycle and counts it toward MAX_REDIRECTS. Keys hold the method and full URI, while
        // values hold the query-less form used in exception messages.
        visited.put(headers.method() + " " + uri, visitKey(uri));
        RedirectSession session = new RedirectSession(client, resend, options);
        return session.responseOf(session.followRedirects(headers, bodySupplier, visited));
    }

    /**
     * failure holds the error when aggregation failed; otherwise response holds the reply. Example:
     * with alwaysRetry false, a 503 is returned as is, while a failure that peels to
     * UnprocessedRequestException is resent.
     */
    static boolean shouldResend(@Nullable AggregatedHttpResponse response, @Nullable Throwable failure,
                                ResendPolicy resend) {
        if (failure != null) {
            return resend.alwaysRetry() || Exceptions.peel(failure) instanceof UnprocessedRequestException;
        }
        return resend.alwaysRetry() && response != null && response.status().isServerError();
    }

    /// Per-request redirect+retry state: one `startNanos` is captured when the session is created, so the
    /// response timeout (the request's [RequestOptions#responseTimeoutMillis()], else the client's) caps the WHOLE
    /// hop chain (initial + every resend and redirect hop). Each `execute` gets the REMAINING time as its timeout.
    static final class RedirectSession {

        private final WebClient client;
        private final ResendPolicy resendPolicy;
        private final RequestOptions options;
        private final long responseTimeoutMillis;
        private final long startNanos = System.nanoTime();
        /// Set when the downstream cancels; tells the retry/redirect step to stop issuing requests.
        private volatile boolean aborted;
        /// The `HttpResponse` of the in-flight `execute`, kept so cancellation can [HttpResponse#abort] it.
        @Nullable
        private volatile HttpResponse currentResponse;

        RedirectSession(WebClient client, ResendPolicy resendPolicy, RequestOptions options) {
            this.client = client;
            this.resendPolicy = resendPolicy;
            this.options = options;
            // A negative per-request timeout means the request sets none, so the client's timeout
            // applies; if the result is zero or below, executeWithRetry skips its remaining-time
            // logic.
            this.responseTimeoutMillis = options.responseTimeoutMillis() >= 0 ? options.responseTimeoutMillis()
                                                                              : client.options().responseTimeoutMillis();
        }

        private long remainingTimeoutMillis() {
            // Example: a 10000 ms timeout with 2500 ms elapsed since the session started leaves
            // 7500 ms; the value goes negative once the budget is spent.
            return responseTimeoutMillis - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        }

        HttpResponse responseOf(CompletableFuture<AggregatedHttpResponse> future) {
            HttpResponse response = HttpResponse.of(future.thenApply(AggregatedHttpResponse::toHttpResponse));
            // Downstream cancellation fails the future returned above; that alone wouldn't stop the in-flight
            // client.execute upstream, so abort whichever response is current to cancel the request.
            response.whenComplete().exceptionally(cause -> {
                abort(cause);
                return null;
            });
            return response;
        }

        /**
         * The flag is set before aborting, so an attempt being started concurrently sees it at its
         * post-execute check or when deciding on a resend.
         */
        private void abort(Throwable cause) {
            aborted = true;
            HttpResponse current = currentResponse;
            if (current != null) {
                current.abort(cause);
            }
        }

        CompletableFuture<AggregatedHttpResponse> executeWithRetry(RequestHeaders headers,
                                                                   Supplier<StreamMessage<HttpData>> bodySupplier,
                                                                   int attemptsSoFar) {
            // A cancelled chain issues no further attempts and fails with the abort exception
            // instead.
            if (aborted) {
                return CompletableFuture.failedFuture(AbortedStreamException.get());
            }
            RequestOptions attemptOptions = options;
            if (responseTimeoutMillis > 0) {
                long remaining = remainingTimeoutMillis();
                // Once the session budget is spent, no attempt is made and the chain fails with a
                // response timeout.
                if (remaining <= 0) {
                    return CompletableFuture.failedFuture(ResponseTimeoutException.get());
                }
                // Each attempt gets only the time left, so resends and hops together stay within
                // the session's timeout.
                attemptOptions = options.toBuilder().responseTimeoutMillis(remaining).build();
            }
            // The body comes from the supplier on every call, so each resend and redirect hop
            // sends its own stream.
            HttpResponse current = client.execute(HttpRequest.of(headers, bodySupplier.get()), attemptOptions);
            currentResponse = current;
            // Re-checks after publishing currentResponse: if abort ran between the first check and
            // the assignment, it saw the previous response, so the new one is aborted here.
            if (aborted) {
                current.abort();
            }
            // handle sees both the response and the failure so either can lead to a resend; it
            // yields a nested future, which the trailing thenCompose flattens.
            return current.aggregate().handle((response, failure) -> {
                // A negative delay means no resend: shouldResend declined, the session was
                // aborted, or the backoff has no attempts left after attemptsSoFar.
                long nextDelayMillis = !aborted && shouldResend(response, failure, resendPolicy)
                                       ? resendPolicy.backoff().nextDelayMillis(attemptsSoFar) : -1;
                // Example: a 500 ms backoff delay with 300 ms remaining would start an attempt
                // already out of time, so the current outcome is returned instead.
                if (nextDelayMillis >= 0 && responseTimeoutMillis > 0
                    && nextDelayMillis >= remainingTimeoutMillis()) {
                    // Treat as exhausted so a terminal request failure doesn't trigger one more attempt past the timeout.
                    nextDelayMillis = -1;
                }
                if (nextDelayMillis < 0) {
                    return failure == null ? CompletableFuture.completedFuture(response)
                                           : CompletableFuture.<AggregatedHttpResponse>failedFuture(failure);
                }
                // Wait the backoff delay on the worker group, then resend.
                Executor delayed = CompletableFuture.delayedExecutor(
                    nextDelayMillis, TimeUnit.MILLISECONDS, CommonPools.workerGroup());
                // The null only marks when the delay has passed; the resend is composed after it
                // with the attempt count raised by one.
                return CompletableFuture.supplyAsync(() -> null, delayed)
                                        .thenCompose(ignored -> executeWithRetry(headers, bodySupplier,
                                                                                 attemptsSoFar + 1));
            }).thenCompose(Function.identity());
        }

        CompletableFuture<AggregatedHttpResponse> followRedirects(RequestHeaders headers,
                                                                  Supplier<StreamMessage<HttpData>> bodySupplier,
                                                                  LinkedHashMap<String, String> visited) {
            // Every hop runs through the full resend policy before its response is inspected for a
            // redirect.
            return executeWithRetry(headers, bodySupplier, 1).thenCompose(response -> {
                RequestHeaders redirected = redirectHeaders(headers, response);
                // A non-redirect, or a redirect whose Location cannot be followed, ends the chain
                // with that response as the result.
                if (redirected == null) {
                    return CompletableFuture.completedFuture(response);
                }
                // Cycle / depth guard.
                URI location = toUri(redirected);
                // The snapshot is taken before the new hop is added, so exception messages list
                // only earlier hops, with index 0 being the initial request.
                List<String> visitedLocations = visited.values().stream().toList();
                String locationKey = redirected.method() + " " + location;
                // A cycle is the same method and full URI, query included, seen earlier in the
                // chain; a GET to /a?x=1 followed by one to /a?x=2 is not a cycle.
                if (visited.containsKey(locationKey)) {
                    return CompletableFuture.failedFuture(
                        CyclicRedirectsException.of(visitedLocations.get(0), visitKey(location)));
                }
                if (visited.size() > MAX_REDIRECTS) {
                    return CompletableFuture.failedFuture(TooManyRedirectsException.of(
                        MAX_REDIRECTS, visitedLocations.get(0), visitedLocations.subList(1, visitedLocations.size())));
                }
                // The map is shared down the whole recursive chain, growing by one entry per
                // followed hop.
                visited.put(locationKey, visitKey(location));
                // A GET hop, whether from a 303 or from redirecting an original GET, is sent with
                // an empty body; other methods resend the original body.
                Supplier<StreamMessage<HttpData>> nextBody =
                    redirected.method() == HttpMethod.GET
                    ? StreamMessage::of : bodySupplier;
                return followRedirects(redirected, nextBody, visited);
            });
        }
    }

    /// The absolute request URI (scheme+authority+path), whether `path` is already a full URI or a bare path.
    static URI toUri(RequestHeaders headers) {
        String path = headers.path();
        RequestTarget target = RequestTarget.forClient(path);
        if (target != null && target.form() == RequestTargetForm.ABSOLUTE) {
            return URI.create(path);
        }
        return URI.create(headers.scheme() + "://" + headers.authority() + path);
    }

    /// Scheme, raw authority and raw path of `location`, without query or fragment.
    static String visitKey(URI location) {
        return location.getScheme() + "://" + location.getRawAuthority() + location.getRawPath();
    }

    /// The next request for this redirect response, or null when not a redirect.
    /// 303 → GET drops the method-specific request data; the other redirect statuses preserve it.
    /// A redirect to a different scheme or authority drops the `Authorization` and `Cookie` headers.
    @Nullable
    static RequestHeaders redirectHeaders(RequestHeaders headers, AggregatedHttpResponse response) {
        String location = response.headers().get(HttpHeaderNames.LOCATION);
        // Both a redirect status and a Location header are required; otherwise the response is
        // final.
        if (!REDIRECT_STATUSES.contains(response.status()) || location == null) {
            return null;
        }
        URI original;
        URI resolved;
        try {
            original = toUri(headers);
            // A query-only Location keeps the original scheme, authority and path and swaps the
            // query, so /p?x=1 with ?y=2 becomes /p?y=2; any other Location is resolved against
            // the original URI.
            resolved = location.startsWith("?") ? URI.create(visitKey(original) + location) : original.resolve(location);
        } catch (IllegalArgumentException e) {
            // An unparseable original or Location ends the chain instead of failing it, and the
            // redirect response is returned.
            return null;
        }
        String locationScheme = resolved.getScheme() == null ? "" : resolved.getScheme().toLowerCase(Locale.ROOT);
        RequestTarget requestTarget = RequestTarget.forClient(resolved.toString());
        // Only http and https targets with an authority and a request target the client accepts
        // are followed; an ftp: Location, for example, yields null.
        if (!("http".equals(locationScheme) || "https".equals(locationScheme))
            || resolved.getRawAuthority() == null || requestTarget == null) {
            return null;
        }
        // Starting from the original headers carries over the method and all other headers; only
        // the target is rewritten.
        RequestHeadersBuilder builder = headers.toBuilder()
                                               .scheme(locationScheme)
                                               .authority(resolved.getRawAuthority())
                                               .path(requestTarget.toString());
        if (!isSameOrigin(original, locationScheme, resolved.getRawAuthority())) {
            builder.removeAndThen(HttpHeaderNames.AUTHORIZATION)
                   .removeAndThen(HttpHeaderNames.COOKIE);
        }
        // Only 303 changes the method; 301, 302 and 307 keep it, and followRedirects then resends
        // the body for non-GET methods.
        if (response.status() == HttpStatus.SEE_OTHER) {
            // 303 switches to GET; drop the method-specific request data.
            builder.method(HttpMethod.GET)
                   .removeAndThen(HttpHeaderNames.CONTENT_LENGTH)
                   .removeAndThen(HttpHeaderNames.CONTENT_TYPE);
        }
        return builder.build();
    }

    /**
     * The scheme is compared lower-cased and the authority case-insensitively; a null original
     * authority never matches.
     */
    private static boolean isSameOrigin(URI original, String scheme, String authority) {
        String originalScheme = original.getScheme() == null ? "" : original.getScheme().toLowerCase(Locale.ROOT);
        String originalAuthority = original.getRawAuthority();
        return originalScheme.equals(scheme) && originalAuthority != null
               && originalAuthority.equalsIgnoreCase(authority);
    }
}
