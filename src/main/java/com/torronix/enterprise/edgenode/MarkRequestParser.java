/*
 * Turns the value and ts query parameters of a mark request into a MarkRequest or a failure
 * message, and lets the request emit itself as a JFR MarkEvent. Parsing takes a lookup function
 * instead of a request object, so any source that returns null for an absent key will work.
 */
package com.torronix.enterprise.edgenode;

import java.util.function.Function;

/**
 * Parses query parameters of a `/jfr-mark` request into a {@link #MarkRequest}.
 */
public final class MarkRequestParser {

    static final String MARK_PATH = "jfr-mark";
    static final String MARKED_MESSAGE = "Marked";
    static final int MAX_VALUE_LENGTH = 1024;

    public record MarkRequest(String value, long timestamp) {
        /**
         * Fills a new MarkEvent and commits it. JFR writes a committed event only when that event
         * type is enabled in a running recording.
         */
        public void publish() {
            MarkEvent event = new MarkEvent();
            event.value = value;
            event.externalTimestamp = timestamp;
            event.commit();
        }
    }

    private MarkRequestParser() {}

    public static Result<MarkRequest, String> parseMarkRequest(Function<String, @Nullable String> queryParams) {
        String value = queryParams.apply("value");
        // The value is checked before ts, so a request with both a bad value and a bad ts reports
        // only the value error.
        if (value == null || value.isBlank()) {
            return Result.failure("Missing 'value' parameter");
        }
        // Length counts UTF-16 chars: 1024 characters pass and 1025 fail.
        if (value.length() > MAX_VALUE_LENGTH) {
            return Result.failure("Invalid 'value': must be at most " + MAX_VALUE_LENGTH + " characters");
        }
        String tsStr = queryParams.apply("ts");
        if (tsStr == null || tsStr.isBlank()) {
            // No value was provided, use the default unset value
            return Result.success(new MarkRequest(value, MarkEvent.UNSET_TIMESTAMP));
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " parses to 42, while "1.5" or "abc"
            // lands in the catch.
            long ts = Long.parseLong(tsStr.trim());
            return Result.success(new MarkRequest(value, ts));
        } catch (NumberFormatException e) {
            return Result.failure("Invalid 'ts' format: must be epoch millis");
        }
    }
}
