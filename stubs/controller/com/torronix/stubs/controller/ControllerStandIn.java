/*
 * A plain stand-in for the edge node's parent server (the code's controller), for tests and tries
 * on one machine. It is not the parent: it signs in the nodes it is given (all with the one
 * secret) and refuses others as unknown or with a wrong secret, records each node's advertised
 * address and answers each report with the other nodes that reported lately as peers, and keeps
 * uploaded entries in memory and serves them. Its catalog is those entries: GetCatalog streams
 * them in batches, StreamCatalogEvents streams ADD for each new upload and REMOVE (and
 * PURGE_REQUESTED) for each deletion (and purge) through its own endpoints, resumes after a token
 * of the events it still keeps (OUT_OF_RANGE for another), and sends an empty batch every
 * keepalive interval. It grants no entitlement: sessions carry no keys and no enabled features.
 *
 * Start: ControllerStandIn <port> <secret> <node-id>...
 */
package com.torronix.stubs.controller;

import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.grpc.GrpcService;
import com.torronix.edge.edge2controller.v1.CatalogEntries;
import com.torronix.edge.edge2controller.v1.CatalogEvent;
import com.torronix.edge.edge2controller.v1.CatalogEventType;
import com.torronix.edge.edge2controller.v1.CatalogEvents;
import com.torronix.edge.edge2controller.v1.ConnectionServiceGrpc;
import com.torronix.edge.edge2controller.v1.Entry;
import com.torronix.edge.edge2controller.v1.GetCatalogRequest;
import com.torronix.edge.edge2controller.v1.Project;
import com.torronix.edge.edge2controller.v1.ReplicationServiceGrpc;
import com.torronix.edge.edge2controller.v1.ReportRequest;
import com.torronix.edge.edge2controller.v1.ReportResponse;
import com.torronix.edge.edge2controller.v1.Session;
import com.torronix.edge.edge2controller.v1.SignInRefusal;
import com.torronix.edge.edge2controller.v1.SignInRequest;
import com.torronix.edge.edge2controller.v1.SignInResponse;
import com.torronix.edge.edge2controller.v1.StreamCatalogEventsRequest;

import io.grpc.Status;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ControllerStandIn {

    static final String VERSION = "stand-in";
    /** A node that has not reported for three of the node's report intervals is no peer any more. */
    static final Duration PEER_EXPIRY = Duration.ofSeconds(15);
    static final Duration KEEP_ALIVE_INTERVAL = Duration.ofSeconds(10);
    /** The most event batches kept for resuming; an older token is out of range. */
    static final int KEPT_EVENT_BATCHES = 1000;
    static final int CATALOG_BATCH_SIZE = 100;

    private final String secret;
    private final Set<String> knownNodes;
    private final Duration peerExpiry;
    /** Session token to node id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Reported> reported = new ConcurrentHashMap<>();
    /** Uploaded entries by key. */
    final Map<String, byte[]> entries = new ConcurrentHashMap<>();
    /** The catalog entry of each uploaded key. */
    final Map<String, Entry> catalog = new ConcurrentHashMap<>();
    private final Duration keepAliveInterval;
    /** Tokens of another run of the stand-in are out of range. */
    private final String epoch = UUID.randomUUID().toString();
    /** Guards the event log and the streams, so each stream gets every batch once and in order. */
    private final Object eventLock = new Object();
    private final Deque<CatalogEvents> eventLog = new ArrayDeque<>();
    private long lastSequence;
    private final List<StreamObserver<CatalogEvents>> eventStreams = new ArrayList<>();
    private final ScheduledExecutorService keepAlives = Executors.newSingleThreadScheduledExecutor();
    private final Server server;

    private record Reported(String address, Instant at) {
    }

    public ControllerStandIn(int port, String secret, Set<String> knownNodes, Duration peerExpiry) {
        this(port, secret, knownNodes, peerExpiry, KEEP_ALIVE_INTERVAL);
    }

    public ControllerStandIn(int port, String secret, Set<String> knownNodes, Duration peerExpiry, Duration keepAliveInterval) {
        this.secret = secret;
        this.knownNodes = Set.copyOf(knownNodes);
        this.peerExpiry = peerExpiry;
        this.keepAliveInterval = keepAliveInterval;
        this.server = Server.builder()
            .http(port)
            .service(GrpcService.builder().addService(new ConnectionService()).addService(new ReplicationService()).build())
            .service("/edge/controller-api/download/{*key}", (ctx, req) -> {
                byte[] entry = entries.get(ctx.pathParam("key"));
                return entry == null ? HttpResponse.of(HttpStatus.NOT_FOUND) : HttpResponse.of(HttpStatus.OK, MediaType.OCTET_STREAM, entry);
            })
            // The stand-in's own ways to try project mappings: the query parameters project and
            // internalProjectId put an uploaded entry in that project.
            .service("/edge/controller-api/upload/{*key}", (ctx, req) -> HttpResponse.of(req.aggregate().thenApply(body -> {
                String key = ctx.pathParam("key");
                Entry.Builder entry = Entry.newBuilder().setStoreKey(key);
                String entryType = req.headers().get("X-Universal-Cache-Entry-Type");
                if (entryType != null) {
                    entry.setEntryType(entryType);
                }
                String project = ctx.queryParam("project");
                if (project != null) {
                    String internalId = ctx.queryParam("internalProjectId");
                    entry.setProject(Project.newBuilder().setPublicProjectId(project)
                        .setInternalProjectId(internalId == null ? 0 : Integer.parseInt(internalId)));
                }
                entries.put(key, body.content().array());
                if (catalog.put(key, entry.build()) == null) {
                    publish(event(CatalogEventType.ADD, entry.build()));
                }
                return HttpResponse.of(HttpStatus.OK);
            })))
            // The stand-in's own endpoints: list the catalog's keys; DELETE an entry; purge it,
            // which deletes it and asks the nodes to purge their copies.
            .service("/edge/controller-api/entries", (ctx, req) ->
                HttpResponse.of(HttpStatus.OK, MediaType.PLAIN_TEXT_UTF_8, String.join("\n", catalog.keySet().stream().sorted().toList())))
            .service("/edge/controller-api/entries/{*key}", (ctx, req) -> {
                if (req.method() != HttpMethod.DELETE) {
                    return HttpResponse.of(HttpStatus.METHOD_NOT_ALLOWED);
                }
                return remove(ctx.pathParam("key"), false);
            })
            .service("/edge/controller-api/purge/{*key}", (ctx, req) -> remove(ctx.pathParam("key"), true))
            .build();
    }

    private HttpResponse remove(String key, boolean purge) {
        Entry entry = catalog.remove(key);
        if (entry == null) {
            return HttpResponse.of(HttpStatus.NOT_FOUND);
        }
        entries.remove(key);
        CatalogEvents.Builder batch = CatalogEvents.newBuilder().addCatalogEvents(event(CatalogEventType.REMOVE, entry));
        if (purge) {
            batch.addCatalogEvents(event(CatalogEventType.PURGE_REQUESTED, entry));
        }
        publish(batch);
        return HttpResponse.of(HttpStatus.OK);
    }

    private static CatalogEvent event(CatalogEventType type, Entry entry) {
        return CatalogEvent.newBuilder().setCatalogEventType(type).setEntry(entry).build();
    }

    private void publish(CatalogEvent event) {
        publish(CatalogEvents.newBuilder().addCatalogEvents(event));
    }

    /**
     * Logs the batch under the next sequence number and sends it to every open event stream.
     */
    private void publish(CatalogEvents.Builder batch) {
        synchronized (eventLock) {
            CatalogEvents events = batch.setResumeToken(epoch + ":" + ++lastSequence).build();
            eventLog.addLast(events);
            if (eventLog.size() > KEPT_EVENT_BATCHES) {
                eventLog.removeFirst();
            }
            eventStreams.removeIf(stream -> !send(stream, events));
        }
    }

    /** False when the stream is gone. */
    private static boolean send(StreamObserver<CatalogEvents> stream, CatalogEvents events) {
        try {
            stream.onNext(events);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public ControllerStandIn start() {
        server.start().join();
        long millis = keepAliveInterval.toMillis();
        keepAlives.scheduleAtFixedRate(() -> {
            synchronized (eventLock) {
                eventStreams.removeIf(stream -> !send(stream, CatalogEvents.getDefaultInstance()));
            }
        }, millis, millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public int port() {
        return server.activeLocalPort();
    }

    public void stop() {
        keepAlives.shutdownNow();
        server.stop().join();
    }

    private final class ReplicationService extends ReplicationServiceGrpc.ReplicationServiceImplBase {

        @Override
        public void getCatalog(GetCatalogRequest request, StreamObserver<CatalogEntries> answer) {
            List<Entry> snapshot;
            String token;
            synchronized (eventLock) {
                snapshot = List.copyOf(catalog.values());
                token = epoch + ":" + lastSequence;
            }
            for (int from = 0; from == 0 || from < snapshot.size(); from += CATALOG_BATCH_SIZE) {
                answer.onNext(CatalogEntries.newBuilder()
                    .addAllEntries(snapshot.subList(from, Math.min(snapshot.size(), from + CATALOG_BATCH_SIZE)))
                    .setResumeToken(token)
                    .build());
            }
            answer.onCompleted();
        }

        @Override
        public void streamCatalogEvents(StreamCatalogEventsRequest request, StreamObserver<CatalogEvents> answer) {
            ((ServerCallStreamObserver<CatalogEvents>) answer).setOnCancelHandler(() -> {
                synchronized (eventLock) {
                    eventStreams.remove(answer);
                }
            });
            synchronized (eventLock) {
                if (request.hasResumeToken()) {
                    long after = sequenceOf(request.getResumeToken());
                    long oldestKept = eventLog.isEmpty() ? lastSequence + 1 : lastSequence - eventLog.size() + 1;
                    if (after < 0 || after > lastSequence || after < oldestKept - 1) {
                        answer.onError(Status.OUT_OF_RANGE.withDescription("Unknown resume token " + request.getResumeToken()).asRuntimeException());
                        return;
                    }
                    eventLog.stream().skip(after - oldestKept + 1).forEach(answer::onNext);
                }
                eventStreams.add(answer);
            }
        }

        /** The sequence number of a token of this run, -1 for any other. */
        private long sequenceOf(String token) {
            int colon = token.lastIndexOf(':');
            if (colon < 0 || !token.substring(0, colon).equals(epoch)) {
                return -1;
            }
            try {
                return Long.parseLong(token.substring(colon + 1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    private final class ConnectionService extends ConnectionServiceGrpc.ConnectionServiceImplBase {

        @Override
        public void signIn(SignInRequest request, StreamObserver<SignInResponse> answer) {
            var response = SignInResponse.newBuilder();
            if (!knownNodes.contains(request.getNodeId())) {
                response.setRefusal(SignInRefusal.UNKNOWN_NODE);
            } else if (!secret.equals(request.getSecret())) {
                response.setRefusal(SignInRefusal.INCORRECT_SECRET);
            } else {
                String token = UUID.randomUUID().toString();
                sessions.put(token, request.getNodeId());
                response.setSession(Session.newBuilder()
                    .setToken(token)
                    .setParentVersion(VERSION)
                    .setNodePageAddress("http://localhost:" + port() + "/nodes/" + request.getNodeId()));
            }
            answer.onNext(response.build());
            answer.onCompleted();
        }

        @Override
        public void report(ReportRequest request, StreamObserver<ReportResponse> answer) {
            String nodeId = sessions.get(request.getSessionToken());
            if (nodeId == null) {
                answer.onError(Status.UNAUTHENTICATED.withDescription("Unknown session").asRuntimeException());
                return;
            }
            Instant now = Instant.now();
            reported.put(nodeId, new Reported(request.getAdvertisedAddress(), now));
            List<String> peers = reported.entrySet().stream()
                .filter(node -> !node.getKey().equals(nodeId) && node.getValue().at().plus(peerExpiry).isAfter(now))
                .map(node -> node.getValue().address())
                .toList();
            answer.onNext(ReportResponse.newBuilder()
                .addAllPeerAddresses(peers)
                .setReplicatesEntryTypes(true)
                .setKeepAliveIntervalMillis(keepAliveInterval.toMillis())
                .setKeepAliveCheckEnabled(true)
                .build());
            answer.onCompleted();
        }
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: ControllerStandIn <port> <secret> <node-id>...");
            System.exit(2);
        }
        var standIn = new ControllerStandIn(Integer.parseInt(args[0]), args[1], Set.copyOf(List.of(args).subList(2, args.length)),
            PEER_EXPIRY);
        standIn.start();
        System.out.println("Parent stand-in listening on port " + standIn.port());
    }
}
