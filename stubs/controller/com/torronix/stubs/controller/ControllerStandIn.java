/*
 * A plain stand-in for the edge node's parent server (the code's controller), for tests and tries
 * on one machine. It is not the parent: it signs in the nodes it is given (all with the one
 * secret) and refuses others as unknown or with a wrong secret, records each node's advertised
 * address and answers each report with the other nodes that reported lately as peers, and keeps
 * uploaded entries in memory and serves them. It grants no entitlement: sessions carry no keys and
 * no enabled features.
 *
 * Start: ControllerStandIn <port> <secret> <node-id>...
 */
package com.torronix.stubs.controller;

import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.grpc.GrpcService;
import com.torronix.edge.edge2controller.v1.ConnectionServiceGrpc;
import com.torronix.edge.edge2controller.v1.ReportRequest;
import com.torronix.edge.edge2controller.v1.ReportResponse;
import com.torronix.edge.edge2controller.v1.Session;
import com.torronix.edge.edge2controller.v1.SignInRefusal;
import com.torronix.edge.edge2controller.v1.SignInRequest;
import com.torronix.edge.edge2controller.v1.SignInResponse;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ControllerStandIn {

    static final String VERSION = "stand-in";
    /** A node that has not reported for three of the node's report intervals is no peer any more. */
    static final Duration PEER_EXPIRY = Duration.ofSeconds(15);

    private final String secret;
    private final Set<String> knownNodes;
    private final Duration peerExpiry;
    /** Session token to node id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Reported> reported = new ConcurrentHashMap<>();
    /** Uploaded entries by key. */
    final Map<String, byte[]> entries = new ConcurrentHashMap<>();
    private final Server server;

    private record Reported(String address, Instant at) {
    }

    public ControllerStandIn(int port, String secret, Set<String> knownNodes, Duration peerExpiry) {
        this.secret = secret;
        this.knownNodes = Set.copyOf(knownNodes);
        this.peerExpiry = peerExpiry;
        this.server = Server.builder()
            .http(port)
            .service(GrpcService.builder().addService(new ConnectionService()).build())
            .service("/edge/controller-api/download/{*key}", (ctx, req) -> {
                byte[] entry = entries.get(ctx.pathParam("key"));
                return entry == null ? HttpResponse.of(HttpStatus.NOT_FOUND) : HttpResponse.of(HttpStatus.OK, MediaType.OCTET_STREAM, entry);
            })
            .service("/edge/controller-api/upload/{*key}", (ctx, req) -> HttpResponse.of(req.aggregate().thenApply(body -> {
                entries.put(ctx.pathParam("key"), body.content().array());
                return HttpResponse.of(HttpStatus.OK);
            })))
            .build();
    }

    public ControllerStandIn start() {
        server.start().join();
        return this;
    }

    public int port() {
        return server.activeLocalPort();
    }

    public void stop() {
        server.stop().join();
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
            answer.onNext(ReportResponse.newBuilder().addAllPeerAddresses(peers).build());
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
