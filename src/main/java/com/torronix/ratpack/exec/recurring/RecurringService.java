/*
 * A Ratpack service that runs runIteration over and over while the server runs. Each iteration
 * runs in its own forked execution; the next one is scheduled getInterval() after that execution
 * completes, so iterations never overlap. A failed iteration is logged and the loop goes on.
 * INLINE runs the first iteration as soon as the service starts, NEXT one interval later. Once
 * stopped, the pending iteration is cancelled and none is scheduled any more.
 */
package com.torronix.ratpack.exec.recurring;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.service.Service;
import ratpack.service.StartEvent;
import ratpack.service.StopEvent;

public abstract class RecurringService implements Service {

    private static final Logger logger = LoggerFactory.getLogger(RecurringService.class);

    public enum Scheduling {
        INLINE,
        NEXT
    }

    private final String name;
    private final ExecController execController;
    private final Scheduling scheduling;
    private volatile boolean stopped;
    private volatile ScheduledFuture<?> nextIteration;

    protected RecurringService(String name, ExecController execController, Scheduling scheduling) {
        this.name = name;
        this.execController = execController;
        this.scheduling = scheduling;
    }

    public abstract void runIteration() throws Exception;

    public abstract Duration getInterval();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onStart(StartEvent event) {
        stopped = false;
        if (scheduling == Scheduling.INLINE) {
            iterate();
        } else {
            scheduleNext();
        }
    }

    @Override
    public void onStop(StopEvent event) {
        stopped = true;
        var pending = nextIteration;
        if (pending != null) {
            pending.cancel(false);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    private void iterate() {
        if (stopped) {
            return;
        }
        execController.fork()
            .onError(e -> logger.error("Iteration of '{}' failed", name, e))
            .onComplete(execution -> scheduleNext())
            .start(execution -> runIteration());
    }

    private void scheduleNext() {
        if (!stopped) {
            nextIteration = execController.getExecutor().schedule(this::iterate, getInterval().toMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
