/*
 * Logs failed DNS queries reported through Armeria's DnsQueryListener, choosing the log level and
 * detail from the attempt count and the root cause. Successful queries produce no output.
 * onFailure turns the retry delay into a Duration and checks whether the deepest cause is an
 * UnknownHostException. It then logs a repeated failure at DEBUG with the stack trace, or logs a
 * first failure at WARN.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.client.endpoint.dns.DnsQueryListener;

import io.netty.handler.codec.dns.DnsRecord;

import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An active peer may not yet have a resolvable DNS name
 * otherwise `UnknownHostException` is reported.
 * The first failure is logged at WARN without stack trace; the stack trace and repeated failures are logged at DEBUG level.
 */
public final class DnsQueryLogger implements DnsQueryListener {

    private static final Logger log = LoggerFactory.getLogger(DnsQueryLogger.class);

    /**
     * Attempts numbered above this value count as repeats, so with 1, only an attemptsSoFar of 1
     * or less reaches the WARN paths below.
     */
    private static final int RETRY_LOG_THRESHOLD = 1;

    @Override
    public void onSuccess(List<DnsRecord> oldRecords, List<DnsRecord> newRecords, String logPrefix) {
        // intentionally left blank
    }

    @Override
    public void onFailure(List<DnsRecord> oldRecords, Throwable cause, String logPrefix, long delayMillis, int attemptsSoFar) {
        var retryIn = Duration.ofMillis(delayMillis);

        // getRootCause walks the whole cause chain, so an UnknownHostException wrapped inside
        // other exceptions still selects the softer "not resolvable yet" wording.
        boolean unknownHost = ExceptionUtils.getRootCause(cause) instanceof UnknownHostException;

        // Example: attemptsSoFar 2 logs here and returns, while attemptsSoFar 1 falls through to
        // one of the WARN branches.
        if (attemptsSoFar > RETRY_LOG_THRESHOLD) {
            // repeated failures are logged at DEBUG only, including the stack trace
            log.debug("{} {} retrying in {} (attempt {})",
                    logPrefix,
                    unknownHost ? "no peer endpoints resolvable yet;" : "DNS query failed;",
                    retryIn,
                    attemptsSoFar,
                    cause
            );
            return;
        }

        // An unknown host on the first attempt gets a WARN with no stack trace logged anywhere,
        // not even at DEBUG, unlike the general failure below.
        if (unknownHost) {
            log.warn("{} no peer endpoints resolvable yet; retrying in {} (attempt {})", logPrefix, retryIn, attemptsSoFar);
            return;
        }

        // first attempt: warning without stack trace, the full stack trace goes to DEBUG
        log.warn("{} DNS query failed; retrying in {} (attempt {})", logPrefix, retryIn, attemptsSoFar);
        log.debug("{} DNS query failure details", logPrefix, cause);
    }
}
