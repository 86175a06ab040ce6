/*
 * Serves an HTTP cache API through Armeria annotations: GET returns an entry by key, PUT stores a
 * streamed request body, and POST lookup-latest resolves the first of up to ten image prefixes to
 * a stored manifest and streams it. Each handler turns Ratpack promises into a CompletableFuture
 * that HttpResponse.of waits on, and most private methods complete a shared responseFuture instead
 * of returning a value. Lookups choose the trusted and untrusted key variants from two things:
 * whether the edge is partitioned and whether the request is trusted-only. They fall back from
 * trusted to untrusted and report hits, misses, refusals and blocks to listeners, metrics and the
 * block event emitter. Most responses pass through addSizeHeader and, when trust settings apply,
 * the applied-trust header.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.rpc.cacheeventdescriptor.BlockEvent;
import com.torronix.enterprise.java.storage.StorageSize;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.ResponseHeadersBuilder;
import com.linecorp.armeria.common.annotation.Nullable;
import com.linecorp.armeria.server.ServiceRequestContext;
import com.linecorp.armeria.server.annotation.ConsumesJson;
import com.linecorp.armeria.server.annotation.ExceptionHandler;
import com.linecorp.armeria.server.annotation.Get;
import com.linecorp.armeria.server.annotation.Head;
import com.linecorp.armeria.server.annotation.Header;
import com.linecorp.armeria.server.annotation.Param;
import com.linecorp.armeria.server.annotation.Path;
import com.linecorp.armeria.server.annotation.Post;
import com.linecorp.armeria.server.annotation.Put;

import io.netty.buffer.ByteBuf;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.internal.DefaultExecution;
import ratpack.func.Action;
import ratpack.stream.Streams;
import ratpack.stream.TransformablePublisher;

/**
 * One instance serves every request, so per-request state lives only in local futures,
 * AtomicReference and AtomicBoolean values and the ServiceRequestContext.
 */
@Singleton
@ExceptionHandler(CacheExceptionHandler.class)
class UniversalCacheHttpService implements CacheHttpService {

    private static final Logger LOG = LoggerFactory.getLogger(UniversalCacheHttpService.class);
    /**
     * Caps the number of prefixes in a lookup-latest body; validatePrefixes rejects 11 prefixes
     * with an InvalidArgumentException before any lookup starts.
     */
    static final int MAX_PREFIXES_PER_REQUEST = 10;

    /**
     * Span attribute keys set by lookupLocal and lookupFromCluster to tell the two lookup paths
     * apart in traces.
     */
    private static final String LOOKUP_SOURCE_ATTRIBUTE = "cache.lookup.source";
    private static final String LOOKUP_TRUSTED_ATTRIBUTE = "cache.lookup.trusted";

    private final EntryStore fileStore;
    private final Set<CacheEventListener> eventListeners;
    private final Set<StoreEntryListener> replicationListeners;
    private final SubmissionFactory submissionFactory;
    private final ReplicationSource replicationSource;
    private final Clock clock;
    private final UniversalCacheKeyMatchingService keyMatchingService;
    /**
     * Read again on every size check, so a changed cache control applies to the next request
     * without a rebuild.
     */
    private final Holders<CacheControl> controlRef;
    private final RemoteAddressDeterminer remoteAddressDeterminer;
    private final UniversalCacheMetrics metrics;
    private final Tracer tracer;
    private final EdgeConfigHolder edgeConfigHolder;
    /**
     * Used both by the lookup-latest eviction accounting and, through openSink, by exact-key
     * cluster lookups.
     */
    private final MissTracker evictedMissTracker;
    private final BlockRuleEnforcer blockRuleEnforcer;
    private final BlockEventEmitter blockEventEmitter;
    /**
     * Builds the HTTP response for an entry's file on disk; serveEntryFile then adds its own
     * headers to it.
     */
    private final ResponseChunking entryFileResponses;

    @Inject
    public UniversalCacheHttpService(EntryStore fileStore,
                                     Set<CacheEventListener> eventListeners,
                                     Set<StoreEntryListener> replicationListeners,
                                     SubmissionFactory submissionFactory,
                                     ReplicationSource replicationSource,
                                     Clock clock,
                                     UniversalCacheKeyMatchingService keyMatchingService,
                                     Holders<CacheControl> controlRef,
                                     RemoteAddressDeterminer remoteAddressDeterminer,
                                     UniversalCacheMetrics universalCacheMetrics,
                                     Tracer tracer,
                                     EdgeConfigHolder edgeConfigHolder,
                                     MissTracker evictedMissTracker,
                                     BlockRuleEnforcer blockRuleEnforcer,
                                     BlockEventEmitter blockEventEmitter,
                                     ResponseChunking entryFileResponses) {
        this.fileStore = fileStore;
        this.eventListeners = eventListeners;
        this.replicationListeners = replicationListeners;
        this.submissionFactory = submissionFactory;
        this.replicationSource = replicationSource;
        this.clock = clock;
        this.keyMatchingService = keyMatchingService;
        this.controlRef = controlRef;
        this.remoteAddressDeterminer = remoteAddressDeterminer;
        this.metrics = universalCacheMetrics;
        this.tracer = tracer;
        this.edgeConfigHolder = edgeConfigHolder;
        this.evictedMissTracker = evictedMissTracker;
        this.blockRuleEnforcer = blockRuleEnforcer;
        this.blockEventEmitter = blockEventEmitter;
        this.entryFileResponses = entryFileResponses;
    }

    /**
     * An invalid key throws before any promise exists; only a WrappedArgumentException raised
     * inside respondForResult's promise is turned into a 400 there.
     */
    @Get
    @Head
    @Path("/artifact-cache/cache/{*key}")
    public HttpResponse serveEntry(@Param("key") String maybeStoreKey, ServiceRequestContext requestContext) {
        StoreKey storeKey = StoreKey.parse(maybeStoreKey);
        if (!storeKey.isValid()) {
            throw new WrappedArgumentException(maybeStoreKey + " is not a valid store key of prefix.");
        }
        // The variant of the lookup result decides in buildResponse between the loader-backed
        // cluster path and the local-only path.
        return HttpResponse.of(respondForResult(requestContext, StoreKeyLookupResult.ofKey(storeKey)).toCompletableFuture());
    }

    @Put
    @Path("/artifact-cache/cache/{*key}")
    public HttpResponse storeEntry(@Header("Content-length") @Nullable Long contentLengthHeader,
                                   @Header("X-Universal-Cache-Entry-Type") @Nullable String entryTypeHeader,
                                   @Header("X-Universal-Cache-Entry-Identity") @Nullable String entryIdentityHeader,
                                   @Param("key") String storeKeyParam,
                                   ServiceRequestContext requestContext) {

        // Remembers whether the request is trusted, for the response headers.
        AppliedTrustHeader.set(requestContext, RequestTrust.settings(requestContext).map(__ -> RequestTrust.isTrusted(requestContext)));

        // tryParse lets a malformed key produce a plain 400 response instead of an exception.
        Optional<StoreKey> maybeStoreKey = StoreKey.tryParse(storeKeyParam);

        if (maybeStoreKey.isEmpty()) {
            return errorResponse(HttpStatus.BAD_REQUEST, requestContext);
        }

        // A missing or negative length gets 411, because the store submission and the size check
        // both need the exact byte count up front.
        if (contentLengthHeader == null || contentLengthHeader < 0) {
            return errorResponse(HttpStatus.LENGTH_REQUIRED, requestContext);
        }

        final String entryType = EntryTypes.normalize(entryTypeHeader);
        if (!EntryTypes.isValid(entryType)) {
            return errorResponse(HttpStatus.BAD_REQUEST, requestContext);
        }
        // Parsed even for unknown entry types, so a malformed identity header is rejected either
        // way.
        final EntryIdentityHeader.Parsed entryIdentity = EntryIdentityHeader.parse(entryIdentityHeader);
        if (entryIdentity.isInvalid()) {
            return errorResponse(HttpStatus.BAD_REQUEST, requestContext);
        }
        // The identity only counts for known entry types.
        final ContentIdentity identity = KnownEntryTypes.lookup(entryType).isPresent()
                ? entryIdentity.identity().orElse(null)
                : null;
        // Untyped entries skip rule evaluation only when the enforcer exempts them; in every other
        // case the type, key and identity are evaluated together.
        final BlockDecision decision = entryType == null && blockRuleEnforcer.exemptsUntypedEntries()
                ? BlockDecision.ALLOWED
                : blockRuleEnforcer.evaluate(entryType, maybeStoreKey.orElseThrow(), identity);
        // A blocked store is recorded, emitted as a STORE block event and answered with 422 and
        // refusal headers, without reading the body.
        if (decision.isBlocked()) {
            blockRuleEnforcer.recordDecision(decision, "store", maybeStoreKey.orElseThrow());
            blockEventEmitter.emit(maybeStoreKey.orElseThrow(), remoteAddressOf(requestContext),
                    BlockEvent.Kind.STORE, decision.refusal().orElseThrow());
            return refusalResponse(HttpStatus.UNPROCESSABLE_ENTITY, decision.refusal().orElseThrow(), requestContext);
        }

        // The unboxing cannot throw here, because a null length was answered with 411 above.
        long contentLength = contentLengthHeader;
        String remoteAddress = remoteAddressOf(requestContext);

        // The flag passed to onEntryTooLarge compares against the effective maximum. With a
        // configured limit of 100 MiB, an effective one of 200 MiB and a 150 MiB body, the answer
        // is 413 and the flag is true.
        if (!isWithinSizeLimit(contentLength)) {
            maybeStoreKey.ifPresent(storeKey -> eventListeners.forEach(l -> l.onEntryTooLarge(storeKey, remoteAddress, contentLength, contentLength <= maxEntrySize())));
            return errorResponse(HttpStatus.REQUEST_ENTITY_TOO_LARGE, requestContext);
        }

        final StoreKey storeKey = maybeStoreKey.orElseThrow();
        // Trusted requests store under the trusted variant of the key, the variant that lookups
        // try first.
        final var trustAdjustedStoreKey = RequestTrust.isTrusted(requestContext) ? storeKey.asTrusted() : storeKey;
        return HttpResponse.of(storeRequest(
                requestContext.request(), requestContext, remoteAddress, trustAdjustedStoreKey, contentLength, entryType, identity
        ));
    }

    @Post
    @ConsumesJson
    @Path("/artifact-cache/cache/lookup-latest")
    public HttpResponse lookupLatest(PrefixListBody body, ServiceRequestContext requestContext) {
        // Validation throws on bad input before parsing, so no partial batch is looked up.
        validatePrefixes(body.prefixes());
        List<StoreKey> manifestPrefixes = toStoreKeys(body.prefixes());
        // An empty prefix list passes validatePrefixes and is answered here with 404.
        if (manifestPrefixes.isEmpty()) {
            return errorResponse(HttpStatus.NOT_FOUND, requestContext);
        }

        // Completed either by maybeStreamManifestEntry or with the lookup's error.
        CompletableFuture<HttpResponse> response = new CompletableFuture<>();
        lookupPrefixes(manifestPrefixes, requestContext)
                .onError(response::completeExceptionally).then(maybeStreamManifestEntry(response, requestContext));
        return HttpResponse.of(response);
    }

    /**
     * A found entry counts as a hit and is streamed. A miss counts as a miss and gets a bare 404
     * that carries no size or trust header.
     */
    private Action<Optional<StoreEntry>> maybeStreamManifestEntry(CompletableFuture<HttpResponse> response, ServiceRequestContext requestContext) {
        return optionalManifestEntry -> Tracing.trace(tracer, "UniversalCacheHttpService.maybeStreamManifestEntry", response, span -> optionalManifestEntry.ifPresentOrElse(entry -> {
            recordMetric(UniversalCacheMetrics.Outcome.hit);
            streamEntry(response, entry, requestContext);
        }, () -> {
            recordMetric(UniversalCacheMetrics.Outcome.miss);
            response.complete(HttpResponse.of(HttpStatus.NOT_FOUND));
        }));
    }

    /**
     * Looks up the requested prefixes in order. Once a prefix matches, the remaining ones are not looked up.
     */
    private Promise<Optional<StoreEntry>> lookupPrefixes(List<StoreKey> manifestPrefixes,
                                                         ServiceRequestContext requestContext) {
        // Only a PrefixMatch leads to loading an entry; a Missing or other result yields empty,
        // which becomes a 404.
        return lookupAcrossPrefixes(manifestPrefixes, requestContext).flatMap(result -> {
            if (!(result instanceof StoreKeyLookupResult.PrefixMatch)) {
                return Promises.empty();
            }
            return findManifestEntry(result);
        });
    }

    private Promise<Optional<StoreEntry>> findManifestEntry(StoreKeyLookupResult result) {
        // flatten defers the store call until the promise runs, so the trace span starts only when
        // the lookup really executes.
        return Promise.flatten(() -> Tracing.trace(
                tracer,
                "UniversalCacheHttpService.findManifestEntry",
                span -> fileStore.lookup(result.storeKey(), LookupCallbacks.wrap(lookup -> {
                    // Making the span current inside the callback keeps any work started there
                    // inside the same trace.
                    try (Scope ignored = span.makeCurrent()) {
                        // A miss or refused lookup both yield empty, so lookup-latest answers them
                        // alike with 404.
                        if (lookup.isHit()) {
                            return Promise.sync(() -> Optional.of(lookup.entry()));
                        } else {
                            return Promises.empty();
                        }
                    }
                }))
        ));
    }

    private Promise<HttpResponse> respondForResult(ServiceRequestContext requestContext, StoreKeyLookupResult result) {
        // Only WrappedArgumentException is mapped to 400; other errors still fail the promise.
        return Promise.sync(() -> respond(requestContext, result)).mapError(WrappedArgumentException.class, e -> errorResponse(HttpStatus.BAD_REQUEST, requestContext));
    }

    private Promise<StoreKeyLookupResult> lookupAcrossPrefixes(List<StoreKey> manifestPrefixes, ServiceRequestContext requestContext) {
        // Starts as Missing for the first prefix, so a run in which nothing matches still returns
        // a result; getFirst needs a non-empty list, which lookupLatest ensures.
        AtomicReference<StoreKeyLookupResult> result = new AtomicReference<>(StoreKeyLookupResult.missing(manifestPrefixes.getFirst()));
        // Shared across all prefixes of one request, so at most one evicted miss is recorded per
        // request.
        AtomicBoolean missCounted = new AtomicBoolean();
        // Stops as soon as a prefix matches. For [a, b, c] with b matching, c is never looked up
        // and the PrefixMatch from b is returned.
        return Operations.forEachUntil(
                () -> result.get() instanceof StoreKeyLookupResult.PrefixMatch,
                manifestPrefixes,
                manifestPrefix -> lookupPrefix(manifestPrefix, result, missCounted, requestContext).operation()
        ).map(result::get);
    }

    private Promise<StoreKeyLookupResult> lookupPrefix(StoreKey prefix,
                                                       AtomicReference<StoreKeyLookupResult> result,
                                                       AtomicBoolean missCounted,
                                                       ServiceRequestContext requestContext) {
        return lookupStoreKey(prefix, missCounted, requestContext).map(
                prefixLookup -> result.updateAndGet(current -> {
                    if (current instanceof StoreKeyLookupResult.PrefixMatch) {
                        // One prefix match is enough.
                        return current;
                    }
                    return prefixLookup;
                })
        );
    }

    private Promise<StoreKeyLookupResult> lookupStoreKey(StoreKey storeKeyOrPrefix,
                                                         AtomicBoolean missCounted,
                                                         ServiceRequestContext requestContext) {
        // The steps run strictly in sequence: eviction-miss counting, replication of the prefix's
        // manifests into the file store, then key matching.
        return countLookupMiss(storeKeyOrPrefix, missCounted, requestContext)
                .next(Operation.flatten(() -> replicateManifest(storeKeyOrPrefix, requestContext)))
                .flatMap(() -> lookupWithFallback(storeKeyOrPrefix, requestContext));
    }

    private Promise<StoreKeyLookupResult> lookupWithFallback(StoreKey storeKeyOrPrefix, ServiceRequestContext requestContext) {
        return edgeConfigHolder.isPartitioned()
                // Partitioning mode: only the untrusted prefix.
                ? lookupManifest(storeKeyOrPrefix.withTrusted(false))
                // Otherwise the trusted prefix, possibly falling back to the untrusted one.
                : lookupPrefixFallback(storeKeyOrPrefix, requestContext);
    }

    /**
     * Counts a miss against a recently evicted manifest at most once per request.
     *
     * <p><strong>The returned operation never fails.</strong> An error is logged and the lookup continues.
     */
    private Operation countLookupMiss(StoreKey prefix, AtomicBoolean missCounted, ServiceRequestContext requestContext) {
        // Computed once so the same list is both checked and recorded in the tracker.
        var prefixesToTry = prefixesToTry(prefix, requestContext);
        // After a miss has been counted, or when nothing was recently evicted, no extra lookup is
        // made. Otherwise this does a full match run before replication happens.
        return Promise.sync(() -> !missCounted.get() && evictedMissTracker.wasRecentlyEvicted(prefixesToTry))
                .flatMap(recentlyEvicted -> recentlyEvicted ? lookupWithFallback(prefix, requestContext).map(Optional::of) : Promises.empty())
                .next(result -> {
                    StoreKeyLookupResult prefixResult = result.orElse(null);
                    // compareAndSet records the miss only for the first prefix that reaches this
                    // point in the request.
                    if (prefixResult instanceof StoreKeyLookupResult.Missing && missCounted.compareAndSet(false, true)) {
                        evictedMissTracker.recordEvictedMiss(prefixesToTry);
                    } else if (prefixResult instanceof StoreKeyLookupResult.PrefixMatch match) {
                        // Records a hit for the prefixes from the matched one on.
                        evictedMissTracker.recordEvictedHit(subListFromLiveManifest(prefixesToTry, match.storeKey()));
                    }
                }).mapError(e -> {
                    // Any failure in this accounting is logged and turned into empty, so the
                    // lookup still goes on to replication and matching.
                    LOG.warn("Counting a lookup-latest request for a recently evicted manifest failed. The lookup continues.", e);
                    return Optional.empty();
                }).operation();
    }

    /**
     * Returns the suffix of {@code query} starting at the first key whose trust matches that of the manifest key a live lookup resolved.
     * Empty when nothing matches.
     */
    private static List<StoreKey> subListFromLiveManifest(List<StoreKey> query, StoreKey liveManifest) {
        // With query [trusted p, untrusted p], an untrusted match returns [untrusted p] and a
        // trusted match returns the whole list. The result is a subList view of query.
        for (int i = 0; i < query.size(); i++) {
            if (query.get(i).isTrusted() == liveManifest.isTrusted()) {
                return query.subList(i, query.size());
            }
        }
        return List.of();
    }

    /**
     * Lists the same variants, in the same order, that lookupWithFallback and replicateManifest
     * use, so the tracker sees what the lookup really tries.
     */
    private List<StoreKey> prefixesToTry(StoreKey prefix, ServiceRequestContext requestContext) {
        if (edgeConfigHolder.isPartitioned()) {
            // Partitioning mode: only the untrusted prefix.
            return List.of(prefix.withTrusted(false));
        } else if (RequestTrust.isTrustedOnly(requestContext)) {
            // Only the trusted prefix.
            return List.of(prefix.asTrusted());
        }
        // The trusted prefix, then the untrusted one.
        return List.of(prefix.asTrusted(), prefix.withTrusted(false));
    }

    private Promise<StoreKeyLookupResult> lookupPrefixFallback(StoreKey storeKeyOrPrefix, ServiceRequestContext requestContext) {
        // If the trusted lookup is Missing and the request is not trusted-only, the untrusted
        // result is returned, whether it matches or not.
        return lookupManifest(storeKeyOrPrefix.asTrusted())
                // Fall back to the untrusted prefix unless only trusted ones are allowed.
                .flatMap(lookup -> lookup instanceof StoreKeyLookupResult.PrefixMatch || RequestTrust.isTrustedOnly(requestContext)
                        ? Promise.value(lookup)
                        : lookupManifest(storeKeyOrPrefix.withTrusted(false)));
    }

    private Promise<StoreKeyLookupResult> lookupManifest(StoreKey storeKeyOrPrefix) {
        return keyMatchingService.resolveKey(storeKeyOrPrefix);
    }

    private Operation replicateManifest(StoreKey storeKeyOrPrefix, ServiceRequestContext requestContext) {
        // Prefixes that ImagePrefixes excludes go straight to matching with no replication.
        if (ImagePrefixes.skipsReplication(storeKeyOrPrefix)) {
            return Operation.noop();
        }
        if (edgeConfigHolder.isPartitioned()) {
            return replicateFrom(storeKeyOrPrefix.withTrusted(false));
        }
        // The trusted variant is replicated first; the untrusted one follows only for requests
        // that are not trusted-only, and runs after the trusted operation ends.
        var replicationOperation = replicateFrom(storeKeyOrPrefix.asTrusted());
        return RequestTrust.isTrustedOnly(requestContext)
                ? replicationOperation
                : replicationOperation.next(replicateFrom(storeKeyOrPrefix.withTrusted(false)));
    }

    private Operation replicateFrom(StoreKey manifestPrefix) {
        // Only a ReplicationException from the entry is absorbed as empty; a present entry is
        // written into the file store, and any other failure fails the operation.
        return replicationSource.lookup(manifestPrefix)
                .flatMap(lookupResult ->
                        // Continue in case of an error.
                        lookupResult.submission()
                                .flatMapError(ReplicationException.class, e -> Promises.empty())
                                .apply(Promises.flatMapPresent(fileStore::replicate)))
                .operation();
    }

    private HttpResponse respond(ServiceRequestContext requestContext, StoreKeyLookupResult matchingResult) {
        return HttpResponse.of(buildResponse(matchingResult, requestContext));
    }

    /**
     * An ExactMatch goes through the cluster path with a loader; any other result is looked up
     * locally only, and a local miss ends in serveMiss's 404.
     */
    private CompletableFuture<HttpResponse> buildResponse(StoreKeyLookupResult result, ServiceRequestContext requestContext) {
        CompletableFuture<HttpResponse> responseFuture = new CompletableFuture<>();
        if (result instanceof StoreKeyLookupResult.ExactMatch) {
            serveResult(result, requestContext, responseFuture);
        } else {
            // Other results are only looked up locally.
            lookupLocal(result, requestContext, responseFuture, () -> serveMiss(result, requestContext, responseFuture));
        }
        return responseFuture;
    }

    private void serveResult(StoreKeyLookupResult result, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture) {
        // A new sink is opened for each request; it is fed by a hit and finished by the final miss
        // through finishLoad.
        MissTracker.Sink edgeLoadSink = evictedMissTracker.openSink(replicationSource);
        // The timing lookup measures with System::nanoTime and provides the Server-Timing value
        // for a hit.
        var loader = new Loader(edgeLoadSink, new ServerTimingLookup(edgeLoadSink, requestContext, System::nanoTime));
        if (edgeConfigHolder.isPartitioned()) {
            // Partitioning mode: only the untrusted key.
            lookupUntrustedWithLoader(result, loader, requestContext, responseFuture);
        } else if (RequestTrust.isTrustedOnly(requestContext)) {
            // Only the trusted key.
            lookupTrustedWithLoader(result, loader, requestContext, responseFuture);
        } else {
            // Neither partitioned nor trusted-only, so both the trusted and the untrusted key are
            // tried.
            lookupTrustedThenUntrusted(result, loader, requestContext, responseFuture);
        }
    }

    private void lookupTrustedWithLoader(StoreKeyLookupResult result, Loader loader, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture) {
        // Looks up only the trusted variant, and its miss goes to finishLoad.
        StoreKeyLookupResult trustedKey = StoreKeyLookupResult.ofKey(result.storeKey().asTrusted());
        lookupFromCluster(trustedKey, loader, requestContext, responseFuture, finishLoad(trustedKey, loader, requestContext, responseFuture));
    }

    private void lookupUntrustedWithLoader(StoreKeyLookupResult result, Loader loader, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture) {
        // Looks up only the untrusted variant, and its miss also goes to finishLoad.
        StoreKeyLookupResult untrustedKey = StoreKeyLookupResult.ofKey(result.storeKey().withTrusted(false));
        lookupFromCluster(untrustedKey, loader, requestContext, responseFuture, finishLoad(untrustedKey, loader, requestContext, responseFuture));
    }

    /**
     * Finishes the loader's sink before answering the miss.
     */
    private Runnable finishLoad(StoreKeyLookupResult lookup, Loader loader, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture) {
        return () -> {
            // The sink is finished before the 404 is written, so the tracker sees the whole load
            // before the request ends.
            loader.sink().finish();
            serveMiss(lookup, requestContext, responseFuture);
        };
    }

    private void lookupTrustedThenUntrusted(StoreKeyLookupResult result, Loader loader, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture) {
        // The trusted key first, then the untrusted one.
        lookupFromCluster(StoreKeyLookupResult.ofKey(result.storeKey().asTrusted()), loader, requestContext, responseFuture, () ->
                lookupUntrustedWithLoader(result, loader, requestContext, responseFuture));
    }

    private void lookupLocal(StoreKeyLookupResult result, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture, Runnable nextAction) {
        Tracing.trace(tracer, "UniversalCacheHttpService.lookupLocal", responseFuture, span -> {
            span.setAttribute(LOOKUP_SOURCE_ATTRIBUTE, "local");
            // No loader is passed, so a local hit records nothing in a sink and sends no
            // Server-Timing header.
            lookupEntry(result, requestContext, responseFuture, null, span, nextAction);
        });
    }

    private void lookupFromCluster(StoreKeyLookupResult result, Loader loader, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture, Runnable nextAction) {
        Tracing.trace(tracer, "UniversalCacheHttpService.lookupFromCluster", responseFuture, span -> {
            span.setAttribute(LOOKUP_SOURCE_ATTRIBUTE, "cluster");
            span.setAttribute(LOOKUP_TRUSTED_ATTRIBUTE, result.storeKey().isTrusted());
            // The loader's timing lookup is passed to the store, so a hit from this path can carry
            // a Server-Timing header.
            lookupEntry(result, requestContext, responseFuture, loader, span, nextAction);
        });
    }

    private void lookupEntry(StoreKeyLookupResult result, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture, @Nullable Loader loader, Span span, Runnable onCacheMiss) {
        // A store failure completes the response exceptionally. The empty then() subscribes to the
        // lazy Ratpack promise, and without it the lookup would not run.
        fileStore.lookup(result.storeKey(), LookupCallbacks.wrap(cacheLookupHandler(result, loader, requestContext, responseFuture, span, onCacheMiss)), loader == null ? null : loader.timingLookup())
                .onError(responseFuture::completeExceptionally)
                .then(__ -> {});
    }

    private void serveMiss(StoreKeyLookupResult result, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture) {
        // serveMiss records the outcome, tells listeners of a miss labelled with the request's
        // entry-type header, counts a miss and answers 404.
        recordOutcome(result);
        String entryTypeLabel = EntryTypes.label(requestContext.request().headers().get("X-Universal-Cache-Entry-Type"));
        eventListeners.forEach(l -> l.onMiss(result.storeKey(), remoteAddressOf(requestContext), CacheType.UNIVERSAL_CACHE, entryTypeLabel));
        metrics.recordMiss();
        completeNotFound(responseFuture, requestContext);
    }

    /**
     * A refused serve is answered with 404 plus refusal headers, unlike a refused store, which
     * gets 422. It also emits a SERVE block event.
     */
    private void serveRefusal(StoreKeyLookupResult result, CacheRefusal refusal, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture) {
        recordOutcome(result);
        eventListeners.forEach(l -> l.onServeRefused(result.storeKey(), remoteAddressOf(requestContext)));
        blockEventEmitter.emit(result.storeKey(), remoteAddressOf(requestContext), BlockEvent.Kind.SERVE, refusal);
        metrics.recordMiss();
        responseFuture.complete(refusalResponse(HttpStatus.NOT_FOUND, refusal, requestContext));
    }

    private LookupHandler<Void> cacheLookupHandler(StoreKeyLookupResult matchingResult, @Nullable Loader loader, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture, Span span, Runnable onCacheMiss) {
        // The downstream succeeds only once responseFuture completes, so the store lookup stays
        // open until the response is settled.
        return lookup -> Promise.async(downstream -> {
            // Completes the downstream once the response is done.
            responseFuture.whenComplete((__, _t) -> downstream.success(null));
            String remoteAddress = remoteAddressOf(requestContext);
            if (lookup.isHit()) {
                recordOutcome(matchingResult);
                StoreEntry entry = lookup.entry();
                if (loader != null) {
                    loader.sink().record(entry.key());
                }
                // Null when no loader is present, and withServerTiming then leaves the headers
                // unchanged.
                String edgeLoad = loader == null ? null : loader.timingLookup().serverTimingFor(entry.key());
                span.setAttribute("cache.entry.size", entry.size());
                // A hit is counted only when the final response status is a success, so a failed
                // file response counts neither as hit nor as miss.
                Consumer<ResponseHeaders> recordHitIfServed = headers -> {
                    if (headers.status().isSuccess()) {
                        eventListeners.forEach(l -> l.onHit(entry.key(), entry.size(), remoteAddress, CacheType.UNIVERSAL_CACHE, entry.metadata().entryType));
                        metrics.recordHit();
                    }
                };
                // Present only when trust settings apply to the request; the value tells whether
                // the key that was served is trusted.
                Optional<Boolean> appliedTrust = RequestTrust.settings(requestContext).map(__ -> entry.key().isTrusted());
                // A hit with no file behind it is answered with 404.
                entry.file().ifPresentOrElse(
                        file -> serveEntryFile(file, requestContext, responseFuture, recordHitIfServed, appliedTrust, edgeLoad),
                        () -> completeNotFound(responseFuture, requestContext));
            } else if (lookup.refusal().isPresent()) {
                // A refused entry is answered as not found.
                serveRefusal(matchingResult, lookup.refusal().get(), requestContext, responseFuture);
            } else {
                onCacheMiss.run();
            }
        });
    }

    private CompletableFuture<HttpResponse> storeRequest(HttpRequest request, ServiceRequestContext requestContext, String clientAddress, StoreKey storeKey, long contentLength, @Nullable String entryType, @Nullable ContentIdentity identity) {
        // The span is ended through parentLifeCycle once the future completes, and it gets any
        // exception the store raised.
        return Tracing.trace(tracer, "UniversalCacheHttpService.store", (span, parentLifeCycle) -> {
            span.setAttribute("cache.entry.size", contentLength);
            Promise<HttpResponse> promise = Promise.flatten(Tracing.withinSpan(span, () -> {
                TransformablePublisher<ByteBuf> data = toByteBufPublisher(request);
                EntryMetadata metadata = new EntryMetadata(clock.instant(), entryType, identity);
                // The request body is streamed into the store as a submission together with its
                // key, metadata and declared length.
                return fileStore.store(submissionFactory.create(storeKey, data, metadata, contentLength)).map(result -> {
                    try (Scope ignored = span.makeCurrent()) {
                        // A Stored result notifies listeners and replication, and a Rejected one
                        // only notifies listeners. Both fall through to a 200, as does any other
                        // result.
                        switch (result) {
                            case StoreResult.Stored successful -> {
                                eventListeners.forEach(l -> l.onStored(successful.entry().key(), successful.entry().size(), clientAddress, false));
                                replicationListeners.forEach(l -> l.onEntryAdded(successful.entry()));
                                recordReplication(successful.entry(), entryType);
                            }
                            case StoreResult.Rejected refused -> eventListeners.forEach(l -> l.onStoreRejected(storeKey, clientAddress));
                            // A block found by the store itself is emitted and answered with 422,
                            // like a block found by the rule check in storeEntry.
                            case StoreResult.Blocked blocked -> {
                                blockEventEmitter.emit(storeKey, clientAddress, BlockEvent.Kind.STORE, blocked.refusal());
                                return refusalResponse(HttpStatus.UNPROCESSABLE_ENTITY, blocked.refusal(), requestContext);
                            }
                            default -> {}
                        }
                        return errorResponse(HttpStatus.OK, requestContext);
                    }
                });
            }));
            return promise
                    .toCompletableFuture()
                    .whenComplete((result, exception) -> parentLifeCycle.accept(exception));
        });

    }

    private void recordReplication(StoredEntry stored, @Nullable String entryType) {
        // Null or blank entry types are never announced through onEntryStored, though onEntryAdded
        // has already been called for them.
        if (entryType == null || entryType.isBlank()) {
            return;
        }
        if (edgeConfigHolder.replicatesEntryTypes()) {
            replicationListeners.forEach(l -> l.onEntryStored(stored, entryType));
        }
    }

    private String remoteAddressOf(ServiceRequestContext requestContext) {
        // The address of the connection's peer, used whenever the header is absent or empty or the
        // determiner returns nothing.
        String observedAddress = requestContext.remoteAddress().getAddress().getHostAddress();
        // An empty client-address header becomes null via emptyToNull, so an empty value falls
        // back to the observed address before determine sees it.
        return remoteAddressDeterminer
                .determine(Optional.ofNullable(requestContext.request().headers().get(ProxyHeaders.CLIENT_ADDRESS))
                        .map(Strings::emptyToNull)
                        .orElse(observedAddress))
                .orElse(observedAddress);
    }

    /**
     * Also used for plain successes, such as the 200 after a store, so every such response gets
     * the size and trust headers.
     */
    private HttpResponse errorResponse(HttpStatus statusCode, ServiceRequestContext requestContext) {
        return HttpResponse.of(ResponseHeaders.of(statusCode))
                .mapHeaders(this::addSizeHeader)
                .mapHeaders(headers -> addAppliedTrustHeader(headers, requestContext));
    }

    private HttpResponse refusalResponse(HttpStatus statusCode, CacheRefusal refusal, ServiceRequestContext requestContext) {
        return errorResponse(statusCode, requestContext).mapHeaders(headers -> headers.withMutations(builder -> {
            RefusalHeaders.add(builder, refusal);
            // The CLI rejection header is added only for a missing identity on a 422 when the
            // request's CLI version is below CliVersions.MINIMUM.
            if (refusal.reason() == CacheRefusal.Reason.MISSING_IDENTITY
                    && statusCode == HttpStatus.UNPROCESSABLE_ENTITY
                    && isCliOutdated(requestContext)) {
                builder.add("X-Artifact-Cache-Cli-Rejection-Reason", "CLI-Version-Below-Minimum");
            }
        }));
    }

    private static boolean isCliOutdated(ServiceRequestContext requestContext) {
        // With no version attribute on the request, the CLI is never treated as outdated.
        var cliVersion = requestContext.attr(ArtifactCacheCliFilter.cliVersionKey);
        return cliVersion != null && cliVersion.isLowerThan(CliVersions.MINIMUM);
    }

    private static List<StoreKey> toStoreKeys(List<String> prefixes) {
        // The first invalid entry throws; the returned list cannot be modified.
        return prefixes.stream().map(UniversalCacheHttpService::parseStoreKey).toList();
    }

    private static StoreKey parseStoreKey(String key) {
        StoreKey storeKey = StoreKey.parse(key);
        if (!storeKey.isValid()) {
            throw new WrappedArgumentException(key + " is not a valid store key or prefix.");
        }
        return storeKey;
    }

    private static void validatePrefixes(List<String> prefixes) {
        // An empty list returns early, so lookupLatest can answer it with 404 instead of an error.
        if (prefixes.isEmpty()) {
            return;
        } else if (prefixes.size() > MAX_PREFIXES_PER_REQUEST) {
            throw new InvalidArgumentException("Image lookup request batch size must be <=" + MAX_PREFIXES_PER_REQUEST);
        }
        for (String prefix : prefixes) {
            // Prefixes of one character or less are rejected before ImagePrefixes is consulted;
            // "a", for example, fails here.
            if (prefix.length() <= 1 || ImagePrefixes.isInvalid(prefix)) {
                throw new WrappedArgumentException(prefix + " is not a valid image prefix.");
            }
        }
    }

    private static TransformablePublisher<ByteBuf> toByteBufPublisher(HttpRequest request) {
        // Each streamed object is cast to HttpData before its ByteBuf is taken; bindExec ties the
        // stream's signals to the current Ratpack execution.
        return Streams.bindExec(new ByteBufPublisher(Streams.map(request, o -> ((HttpData) o).byteBuf())));
    }

    private boolean isWithinSizeLimit(long dataSize) {
        // With no configured maximum every size passes. With a maximum of 1000, 1000 bytes passes
        // and 1001 is rejected.
        return configuredMaxSize().map(maxSize -> dataSize <= maxSize)
                .orElse(true);
    }

    private Long maxEntrySize() {
        // Defaults to Long.MAX_VALUE, so with no effective maximum the too-large flag is always
        // true.
        return controlRef.get().maxEntrySize()
                .map(StorageSize::getBytes)
                .orElse(Long.MAX_VALUE);
    }

    private ResponseHeaders addAppliedTrustHeader(ResponseHeaders responseHeaders, ServiceRequestContext requestContext) {
        // Set by storeEntry; when nothing is stored for the request, the headers are returned
        // unchanged.
        Optional<Boolean> appliedTrust = AppliedTrustHeader.get(requestContext);
        if (appliedTrust.isEmpty()) {
            return responseHeaders;
        }

        ResponseHeadersBuilder builder = responseHeaders.toBuilder();
        AppliedTrustHeader.add(builder, appliedTrust);

        return builder.build();
    }

    private ResponseHeaders addSizeHeader(ResponseHeaders headers) {
        // The header carries the configured maximum in bytes, and nothing is added when no maximum
        // is configured.
        return configuredMaxSize().map(maxSize -> headers.toBuilder().add(CacheHeaders.MAX_ENTRY_SIZE, String.valueOf(maxSize)).build()).orElse(headers);
    }

    private Optional<Long> configuredMaxSize() {
        return controlRef.get().configuredMaxEntrySize().map(StorageSize::getBytes);
    }

    private void recordOutcome(StoreKeyLookupResult result) {
        // Only a PrefixMatch or a Missing result records a lookup metric; any other result records
        // nothing.
        outcomeOf(result).ifPresent(this::recordMetric);
    }

    private void recordMetric(UniversalCacheMetrics.Outcome outcome) {
        metrics.recordLookup(outcome);
    }

    private void completeNotFound(CompletableFuture<HttpResponse> responseFuture, ServiceRequestContext requestContext) {
        responseFuture.complete(errorResponse(HttpStatus.NOT_FOUND, requestContext));
    }

    private void serveEntryFile(java.nio.file.Path file, ServiceRequestContext requestContext, CompletableFuture<HttpResponse> responseFuture, Consumer<ResponseHeaders> recordHitIfServed, Optional<Boolean> appliedTrust, @Nullable String edgeLoad) {
        // The trust and timing headers are added only to successful responses; peekHeaders then
        // sees the final headers and decides whether a hit is counted.
        responseFuture.complete(
                entryFileResponses.fileResponse(file, requestContext)
                        .mapHeaders(this::addSizeHeader)
                        .mapHeaders(headers -> headers.status().isSuccess() ? withAppliedHeader(headers, appliedTrust) : headers)
                        .mapHeaders(headers -> headers.status().isSuccess() ? withServerTiming(headers, edgeLoad) : headers)
                        .peekHeaders(recordHitIfServed));
    }

    private static ResponseHeaders withServerTiming(ResponseHeaders headers, @Nullable String edgeLoad) {
        return edgeLoad == null
                ? headers
                : headers.withMutations(builder -> builder.add(HttpHeaderNames.SERVER_TIMING, edgeLoad));
    }

    /** The miss tracker's sink and the server timing lookup of a cluster lookup. */
    record Loader(MissTracker.Sink sink, ServerTimingLookup timingLookup) {}

    private static ResponseHeaders withAppliedHeader(ResponseHeaders headers, Optional<Boolean> appliedTrust) {
        // Empty means trust settings do not apply, and the headers are left unchanged.
        if (appliedTrust.isEmpty()) {
            return headers;
        }
        ResponseHeadersBuilder builder = headers.toBuilder();
        AppliedTrustHeader.add(builder, appliedTrust);
        return builder.build();
    }

    private void streamEntry(CompletableFuture<HttpResponse> responseFuture, StoreEntry storeEntry, ServiceRequestContext requestContext) {
        // The entry content is wrapped as HttpData and bound to the current execution.
        TransformablePublisher<HttpData> data = Streams.transformable(storeEntry.content()).map(HttpData::wrap).bindExec();
        Optional<Boolean> appliedTrust = RequestTrust.settings(requestContext).map(__ -> storeEntry.key().isTrusted());
        // delimit suspends the Ratpack execution and hands its continuation to ResumablePublisher,
        // so the content is read only after Armeria subscribes and resumes it;
        // Action.throwException rethrows any error.
        DefaultExecution.require().delimit(Action.throwException(), continuation -> {
            ResumablePublisher resumablePublisher = new ResumablePublisher(continuation, data);
            // A 200 response with the size header, the matched key in X-Matched-Image-Key and,
            // when present, the applied-trust header.
            responseFuture.complete(
                    HttpResponse.of(
                            withAppliedHeader(
                                    addSizeHeader(ResponseHeaders.builder(HttpStatus.OK)
                                            .build())
                                            .withMutations(builder ->
                                                    builder.add("X-Matched-Image-Key", storeEntry.key().asString())),
                                    appliedTrust),
                            resumablePublisher
                    )
            );
        });
    }

    private static Optional<UniversalCacheMetrics.Outcome> outcomeOf(StoreKeyLookupResult result) {
        // ofNullable turns the null from the default branch into empty.
        return Optional.ofNullable(switch (result) {
            case StoreKeyLookupResult.PrefixMatch __ -> UniversalCacheMetrics.Outcome.hit;
            case StoreKeyLookupResult.Missing __ -> UniversalCacheMetrics.Outcome.miss;
            default -> null;
        });
    }

}
