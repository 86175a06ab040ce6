/*
 * The answer of a StoreLookup: nothing found, or a found entry whose submission to the local
 * store resolves once its content is available (empty when it turned out to be absent).
 */
package com.torronix.enterprise.edgenode;

import java.util.Optional;

import ratpack.exec.Promise;

public final class LookupResult {

    private static final LookupResult NOT_FOUND = new LookupResult(null);

    private final @Nullable Promise<Optional<SubmittedEntry>> submission;

    private LookupResult(@Nullable Promise<Optional<SubmittedEntry>> submission) {
        this.submission = submission;
    }

    public static LookupResult of(Promise<Optional<SubmittedEntry>> submission) {
        return new LookupResult(submission);
    }

    public static LookupResult notFound() {
        return NOT_FOUND;
    }

    public boolean isFound() {
        return submission != null;
    }

    public Promise<Optional<SubmittedEntry>> submission() {
        return submission == null ? Promises.empty() : submission;
    }
}
