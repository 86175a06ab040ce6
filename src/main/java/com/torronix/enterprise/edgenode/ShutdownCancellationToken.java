/*
 * A cancellation token that is cancelled when the node shuts down: as a Ratpack service it is
 * told of the server stop.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;

import ratpack.service.Service;
import ratpack.service.StopEvent;

@Singleton
public class ShutdownCancellationToken implements CancellationToken, Service {

    private volatile boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void onStop(StopEvent event) {
        cancelled = true;
    }
}
