/*
 * Checks an IntervalRecurringService on a 50 ms interval with INLINE scheduling. An iteration that
 * always throws must keep being rerun at the interval, and no iteration may start once onStop has
 * returned and a short grace period has passed.
 */
package com.torronix.ratpack.exec.recurring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import ratpack.exec.ExecController;
import ratpack.exec.internal.DefaultExecController;

class RecurringServiceTest {

    @Test
    void runsIterationsAtItsIntervalDespiteFailuresUntilStopped() throws Exception {
        try (ExecController controller = new DefaultExecController(1)) {
            var iterations = new AtomicInteger();
            var threeRan = new CountDownLatch(3);
            // Every iteration throws, so reaching three counts proves a failure does not end the
            // schedule.
            var service = new IntervalRecurringService("test", controller, Duration.ofMillis(50), RecurringService.Scheduling.INLINE) {
                @Override
                public void runIteration() {
                    iterations.incrementAndGet();
                    threeRan.countDown();
                    throw new IllegalStateException("iteration failed");
                }
            };

            long start = System.nanoTime();
            service.onStart(null);
            assertTrue(threeRan.await(5, TimeUnit.SECONDS));
            // The first iteration runs at once, the next two each one interval later.
            assertTrue(System.nanoTime() - start >= Duration.ofMillis(100).toNanos());

            service.onStop(null);
            // The 50 ms pause lets an iteration already due at stop finish before counting. The
            // following 200 ms spans four intervals, so any further run would change the count.
            Thread.sleep(50);
            int afterStop = iterations.get();
            Thread.sleep(200);
            assertEquals(afterStop, iterations.get());
        }
    }
}
