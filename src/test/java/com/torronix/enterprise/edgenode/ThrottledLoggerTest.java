/*
 * Drives ThrottledLogger with a hand-set nanosecond clock and a 100 ns window, recording each
 * logged occurrence and each report of suppressed repeats.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class ThrottledLoggerTest {

    private final AtomicLong now = new AtomicLong();
    private final ThrottledLogger logger = new ThrottledLogger(Duration.ofNanos(100), now::get);
    private final List<String> logged = new ArrayList<>();

    private void occur(String key) {
        logger.log(key, () -> logged.add(key), suppressed -> logged.add(key + " suppressed " + suppressed));
    }

    @Test
    void reportsRepeatsOfAWindowOnceItHasPassed() {
        occur("a");
        occur("a");
        occur("b");
        now.set(99);
        occur("a");
        now.set(100);
        occur("a");
        occur("a");
        now.set(200);
        occur("a");
        now.set(400);
        occur("b");

        // Trace: "a" at 0 logs and opens a window. The next "a" and the one at 99 are suppressed,
        // while "b" logs because keys are separate. At 100 the window has passed, so "suppressed
        // 2" is reported before "a" logs again. The second "a" at 100 is suppressed and reported
        // at 200. "b" at 400 had no repeats, so nothing is reported.
        assertEquals(List.of("a", "b", "a suppressed 2", "a", "a suppressed 1", "a", "b"), logged);
    }
}
