/*
 * Keeps a repeated log message from flooding the log. Per key, the first occurrence runs its log
 * action and opens a throttle window; repeats inside the window are only counted. The first
 * occurrence after the window has passed reports the count of the window before it (when there
 * was any), runs its own log action and opens the next window. Safe to share between threads.
 */
package com.torronix.enterprise.edgenode;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

public final class ThrottledLogger {

    static final Duration WINDOW = Duration.ofMinutes(1);

    private final long windowNanos;
    private final LongSupplier nanoTime;
    private final ConcurrentMap<String, Window> windows = new ConcurrentHashMap<>();

    ThrottledLogger(Duration window, LongSupplier nanoTime) {
        this.windowNanos = window.toNanos();
        this.nanoTime = nanoTime;
    }

    public static ThrottledLogger create() {
        return new ThrottledLogger(WINDOW, System::nanoTime);
    }

    /**
     * @param first runs for an occurrence that is not suppressed
     * @param suppressedReport receives the number of occurrences suppressed in the window that has
     *         just passed, before first runs
     */
    public void log(String key, Runnable first, IntConsumer suppressedReport) {
        long now = nanoTime.getAsLong();
        // -1 marks this occurrence as suppressed; otherwise it is the count to report.
        int[] toReport = {-1};
        windows.compute(key, (k, window) -> {
            if (window != null && now - window.start < windowNanos) {
                window.suppressed++;
                return window;
            }
            toReport[0] = window == null ? 0 : window.suppressed;
            return new Window(now);
        });
        if (toReport[0] < 0) {
            return;
        }
        if (toReport[0] > 0) {
            suppressedReport.accept(toReport[0]);
        }
        first.run();
    }

    private static final class Window {
        final long start;
        int suppressed;

        Window(long start) {
            this.start = start;
        }
    }
}
