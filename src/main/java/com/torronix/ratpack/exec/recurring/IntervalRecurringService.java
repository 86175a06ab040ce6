/*
 * A recurring service whose interval is fixed when it is built.
 */
package com.torronix.ratpack.exec.recurring;

import java.time.Duration;

import ratpack.exec.ExecController;

public abstract class IntervalRecurringService extends RecurringService {

    private final Duration interval;

    protected IntervalRecurringService(String name, ExecController execController, Duration interval, Scheduling scheduling) {
        super(name, execController, scheduling);
        this.interval = interval;
    }

    @Override
    public Duration getInterval() {
        return interval;
    }
}
