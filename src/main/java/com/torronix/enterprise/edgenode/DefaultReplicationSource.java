/*
 * Loads entries the local store lacks: from the peers first (the peer client asks the healthy
 * peers; a prefix goes to their lookup-latest and comes back under the matched key), then, for a
 * key, from the parent when the node has one and its synced copy of the parent catalog, if any,
 * lists the key. The entry it returns marks the request's entry
 * source PEER or the parent's value. A lookup that a peer sends is answered from the local store
 * only, so peers do not ask each other in circles. A transfer failure is a ReplicationException.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.RequestHeaders;
import com.linecorp.armeria.common.RequestHeadersBuilder;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.buffer.Unpooled;

import java.time.Clock;
import java.util.List;
import java.util.Optional;

import ratpack.exec.Execution;
import ratpack.exec.Promise;
import ratpack.stream.Streams;

@Singleton
public class DefaultReplicationSource implements ReplicationSource {

    static final String PEER_LOOKUP_HEADER = "X-Universal-Cache-Peer-Lookup";

    private final EdgeWebClientRegistry clients;
    private final ArtifactClient artifactClient;
    private final RegistrationConfigService registration;
    private final Clock clock;
    private final CatalogSource catalogSource;

    @Inject
    public DefaultReplicationSource(EdgeWebClientRegistry clients, ArtifactClient artifactClient, RegistrationConfigService registration, Clock clock,
                                    CatalogSource catalogSource) {
        this.catalogSource = catalogSource;
        this.clients = clients;
        this.artifactClient = artifactClient;
        this.registration = registration;
        this.clock = clock;
    }

    @Override
    public Promise<LookupResult> lookup(StoreKey storeKey) {
        if (isPeerLookup()) {
            return Promise.value(LookupResult.notFound());
        }
        return fetch(storeKey, peerRequest(storeKey), FileStoreEntrySourceAttribute.FileStoreEntrySource.PEER).flatMap(fromPeer -> {
            if (fromPeer.isPresent() || StoreKeys.isPrefix(storeKey)) {
                return Promise.value(fromPeer);
            }
            return registration.connectionSettings().flatMap(settings -> settings.isEmpty() || !catalogSource.mightContain(storeKey)
                ? Promises.<SubmittedEntry>empty()
                : fetch(storeKey, artifactClient.download(storeKey, headers -> { }), FileStoreEntrySourceAttribute.FileStoreEntrySource.DEVELOCITY));
        }).map(found -> found.isPresent() ? LookupResult.of(Promise.value(found)) : LookupResult.notFound());
    }

    private static boolean isPeerLookup() {
        return Execution.currentOpt()
            .flatMap(execution -> execution.maybeGet(ServiceRequestContext.class))
            .filter(ctx -> ctx.request().headers().contains(PEER_LOOKUP_HEADER))
            .isPresent();
    }

    private HttpResponse peerRequest(StoreKey storeKey) {
        RequestHeadersBuilder headers;
        HttpData body;
        if (StoreKeys.isPrefix(storeKey)) {
            headers = RequestHeaders.builder(HttpMethod.POST, PathClassifier.LOOKUP_LATEST_PATH).contentType(MediaType.JSON);
            body = HttpData.ofUtf8("{\"prefixes\":[\"" + storeKey.asString() + "\"]}");
        } else {
            headers = RequestHeaders.builder(HttpMethod.GET, "/artifact-cache/cache/" + storeKey.asString());
            body = HttpData.empty();
        }
        headers.set(HttpHeaderNames.USER_AGENT, ArtifactCacheCliFilter.userAgentPrefix + CliVersions.MINIMUM.toVersionString())
            .set(PEER_LOOKUP_HEADER, "true");
        return clients.peerReplayableClient().execute(HttpRequest.of(headers.build(), body));
    }

    /**
     * The entry of a successful answer, empty for 404, a ReplicationException otherwise.
     */
    private Promise<Optional<SubmittedEntry>> fetch(StoreKey storeKey, HttpResponse response, FileStoreEntrySourceAttribute.FileStoreEntrySource source) {
        return Promise.<com.linecorp.armeria.common.AggregatedHttpResponse>async(downstream -> downstream.accept(response.aggregate()))
            .mapError(e -> {
                throw new ReplicationException("Loading " + storeKey + " from " + source + " failed", e);
            })
            .map(answer -> {
                if (answer.status().equals(HttpStatus.NOT_FOUND)) {
                    return Optional.empty();
                }
                if (!answer.status().isSuccess()) {
                    throw new ReplicationException("Loading " + storeKey + " from " + source + " answered " + answer.status());
                }
                String matched = answer.headers().get(LatestManifestLookup.MATCHED_KEY_HEADER);
                StoreKey key = matched != null && StoreKeys.isPrefix(storeKey) ? StoreKey.parse(matched).withTrusted(storeKey.isTrusted()) : storeKey;
                FileStoreEntrySourceAttribute.setEntrySource(source);
                byte[] content = answer.content().array();
                return Optional.of(new SubmittedEntry(key, Streams.publish(List.of(Unpooled.wrappedBuffer(content))).bindExec(),
                    new EntryMetadata(clock.instant(), null, null), content.length));
            });
    }
}
