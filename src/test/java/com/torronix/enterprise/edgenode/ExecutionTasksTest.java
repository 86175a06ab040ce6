/*
 * Tests that a task forked through ExecutionTasks.fork, with an owner class and a name, logs its
 * failure using both. System.err is swapped for an in-memory stream and restored in finally. The
 * failing task runs inside an outer execution on a one-thread controller.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ratpack.exec.ExecController;
import ratpack.exec.internal.DefaultExecController;

class ExecutionTasksTest {

    @Test
    void logsAFailedTaskUnderItsOwnerAndName() throws Exception {
        var originalErr = System.err;
        var captured = new ByteArrayOutputStream();
        var done = new CountDownLatch(1);
        try (ExecController controller = new DefaultExecController(1)) {
            // The replacement stream must be in place before the task fails, so that the failure
            // log lands in captured.
            System.setErr(new PrintStream(captured, true));
            // The outer fork supplies the execution from which ExecutionTasks.fork is called.
            controller.fork().start(execution -> ExecutionTasks.fork(ExecutionTasksTest.class, "failing task")
                .onComplete(e -> done.countDown())
                .start(e -> {
                    throw new IllegalStateException("boom");
                }));
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            System.setErr(originalErr);
        }
        var log = captured.toString();
        // The log must contain the owner class name, the task name in the 'Task ... failed' text,
        // and the exception message. The whole log is the assertion's failure message.
        assertTrue(log.contains(ExecutionTasksTest.class.getName()) && log.contains("Task 'failing task' failed")
            && log.contains("boom"), log);
    }
}
