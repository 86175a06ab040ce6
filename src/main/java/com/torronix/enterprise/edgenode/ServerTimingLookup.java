/*
 * Wraps another StoreLookup for a single request and records what is needed for Server-Timing
 * values. Each lookup stores its key as lastKey, and the clock starts only on the first lookup. A
 * found result is rewrapped so that, once its submission resolves, the submitted key and the
 * entry-source attribute from the request context are kept. serverTimingFor then reports a
 * duration for the served or last key and a fixed local value for any other key.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.server.ServiceRequestContext;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import ratpack.exec.Promise;

/**
 * A {@link StoreLookup} decorator that times lookups and describes them as {@code Server-Timing}
 * metric values.
 */
final class ServerTimingLookup implements StoreLookup {

    static final String METRIC_NAME = "edge-load";
    // Reported for keys that were neither served nor the last one looked up.
    static final String LOCAL_METRIC = METRIC_NAME + ";desc=\"local\"";

    private final StoreLookup delegate;
    private final ServiceRequestContext requestContext;
    private final LongSupplier nanoTime;

    /**
     * Null until the first lookup, and its null state decides when startNanos is set.
     */
    @MaybeNull private StoreKey lastKey;
    /**
     * Shared by every key of the request, so each reported duration runs from the first lookup to
     * the serverTimingFor call.
     */
    private long startNanos;
    @MaybeNull private StoreKey servedKey;
    @MaybeNull private FileStoreEntrySourceAttribute.FileStoreEntrySource submissionSource;

    ServerTimingLookup(StoreLookup delegate, ServiceRequestContext requestContext, LongSupplier nanoTime) {
        this.delegate = delegate;
        this.requestContext = requestContext;
        this.nanoTime = nanoTime;
    }

    @Override
    public Promise<LookupResult> lookup(StoreKey storeKey) {
        // Timing starts with the first key looked up.
        if (lastKey == null) {
            this.startNanos = nanoTime.getAsLong();
        }
        this.lastKey = storeKey;
        return delegate.lookup(storeKey).map(this::recordTiming);
    }

    private LookupResult recordTiming(LookupResult result) {
        // A result that was not found passes through unchanged, so servedKey keeps its earlier
        // value.
        if (!result.isFound()) { // nothing to record when nothing was found
            return result;
        }
        // The submission is observed with next, so the entry is passed on unchanged while its key
        // and source are captured.
        return LookupResult.of(
            Promise.flatten(result::submission)
                .next(this::captureSubmission)
        );
    }

    // Remembers which key was submitted and where its entry came from.
    private void captureSubmission(Optional<SubmittedEntry> lastSubmittedEntry) {
        lastSubmittedEntry.ifPresent(lastEntry -> {
            servedKey = lastEntry.storeKey();
            // Read at submission time and may be null, in which case no desc is added.
            submissionSource = requestContext.attr(FileStoreEntrySourceAttribute.SOURCE_ATTRIBUTE_KEY);
        });
    }

    /**
     * servedKey is checked before lastKey, so a key that is both gets the source label. Example: a
     * first lookup at 0 ns and a call at 40,000,000 ns give "edge-load;dur=40".
     */
    String serverTimingFor(StoreKey key) {
        if (key.equals(servedKey)) {
            // edge-load;dur=40;desc="peer" -> Served the entry; entry was fetched from a peer
            return submissionSource == null
                ? elapsedMetric()
                : elapsedMetric() + ";desc=\"" + sourceLabel(submissionSource) + "\"";
        } else if (key.equals(lastKey)) {
            return elapsedMetric();                               // edge-load;dur=40
        } else {
            return LOCAL_METRIC; // edge-load;desc="local"
        }
    }

    private String elapsedMetric() {
        long nanos = nanoTime.getAsLong() - startNanos;
        // Conversion truncates, so 39.9 ms is reported as dur=39.
        return METRIC_NAME + ";dur=" + TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /** The {@code desc} value to show a client for where an entry was served from. */
    private static String sourceLabel(FileStoreEntrySourceAttribute.FileStoreEntrySource source) {
        // A switch expression with no default, so an enum constant without a case here fails
        // compilation.
        return switch (source) {
            case PEER -> "peer";
            case DEVELOCITY -> "develocity";
        };
    }
}
