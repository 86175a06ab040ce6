/*
 * Thin gRPC client for the parent's replication service, exposing the get-catalog and
 * stream-catalog-events server streams as reactive Publishers; each call builds a new stub from
 * GrpcClient.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.edge2controller.v1.CatalogEntries;
import com.torronix.edge.edge2controller.v1.CatalogEvents;
import com.torronix.edge.edge2controller.v1.GetCatalogRequest;
import com.torronix.edge.edge2controller.v1.ReplicationServiceGrpc;
import com.torronix.edge.edge2controller.v1.StreamCatalogEventsRequest;

import org.reactivestreams.Publisher;

@Singleton
public class ReplicationClient {

    private final GrpcClient grpcClient;

    @Inject
    public ReplicationClient(GrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    Publisher<CatalogEntries> getCatalog() {
        // Sends the default, empty request, which asks for the whole catalog.
        return GrpcPublishers.serverStream(
                createStub(),
                GetCatalogRequest.getDefaultInstance(),
                ReplicationServiceGrpc.ReplicationServiceStub::getCatalog
        );
    }

    Publisher<CatalogEvents> streamEvents(@Nullable String resumeToken) {
        var requestBuilder = StreamCatalogEventsRequest.newBuilder();
        // Protobuf setters reject null, and an unset token asks the parent to stream without
        // resuming.
        if (resumeToken != null) {
            requestBuilder.setResumeToken(resumeToken);
        }
        return GrpcPublishers.serverStream(
                createStub(),
                requestBuilder.build(),
                ReplicationServiceGrpc.ReplicationServiceStub::streamCatalogEvents
        );
    }

    private ReplicationServiceGrpc.ReplicationServiceStub createStub() {
        return grpcClient.newStub(ReplicationServiceGrpc.ReplicationServiceStub.class);
    }
}
