/*
 * Forks background Ratpack executions from the current thread's exec controller. A failure of
 * such an execution is logged under the owner's logger with the task name, and goes no further.
 */
package com.torronix.enterprise.edgenode;

import org.slf4j.LoggerFactory;

import ratpack.exec.ExecStarter;
import ratpack.exec.Execution;

public final class ExecutionTasks {

    private ExecutionTasks() {
    }

    public static ExecStarter fork(Class<?> owner, String name) {
        return Execution.fork().onError(e -> LoggerFactory.getLogger(owner).error("Task '{}' failed", name, e));
    }
}
