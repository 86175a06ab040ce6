/*
 * Makes gRPC stubs for the parent's address over Armeria, on Ratpack's event loop group so the
 * stubs' callbacks run on threads that can fork Ratpack executions. The calls are server streams
 * that stay open while the node runs, so they have no response timeout.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.grpc.GrpcClients;

import java.net.URI;

import ratpack.exec.ExecController;
import ratpack.service.Service;
import ratpack.service.StopEvent;

@Singleton
public class GrpcClient implements Service {

    private final URI parentAddress;
    private final ClientFactory clientFactory;

    @Inject
    public GrpcClient(EdgeNodeAppContext config, ExecController execController) {
        this.parentAddress = config.internalEndpoint().uri();
        this.clientFactory = ClientFactory.builder().workerGroup(execController.getEventLoopGroup(), false).build();
    }

    public <T> T newStub(Class<T> stubType) {
        return GrpcClients.builder(parentAddress)
            .factory(clientFactory)
            .responseTimeoutMillis(0)
            .build(stubType);
    }

    @Override
    public void onStop(StopEvent event) {
        // Closing waits for the connections, which close on the event loop this runs on.
        clientFactory.closeAsync();
    }
}
