/*
 * Parses and validates the time range of a recording download, and supplies the helpers the
 * download response needs: a timestamped attachment filename and gzip compression of a stream into
 * a byte array. parseTimeRange reads three optional parameters through a lookup function and
 * rejects duration combined with start or end. It then delegates to the duration parser or the
 * start/end parser. Every value is tried first as epoch milliseconds and then as ISO-8601 text,
 * and results come back as a Result holding either a TimeRange or a message for the client.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.enterprise.java.storage.StorageSize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

/**
 * Parsed parameters of a `/download-jfr` request into a {@link #TimeRange}.
 * Supports these modes: 1) only `duration`, 2) only `start and/or end`, 3) neither `start`, `end` nor `duration` are present.
 */
public final class JfrDownloadParams {
    static final String DOWNLOAD_PATH = "download-jfr";
    static final String OCTET_STREAM_TYPE = "application/octet-stream";
    static final String NO_RECORDING_MESSAGE = "No active JFR recording found";
    static final String NO_DATA_MESSAGE = "No data available for the specified time range";

    /**
     * The UTC zone makes the filename independent of the server's time zone.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC);
    /**
     * Floor for the initial buffer capacity, because available() is only an estimate and may
     * return 0.
     */
    private static final int MIN_BUFFER_SIZE = StorageSize.ofMegabytes(1).getBytesAsInt();

    private JfrDownloadParams() {}

    /**
     * Resolved time boundaries as {@link Instant}, with either bound being nullable if it wasn't specified.
     */
    public record TimeRange(@Nullable Instant start, @Nullable Instant end) {}

    public static String contentDisposition() {
        // The timestamp is the moment the response is built, not a bound of the requested range.
        return "attachment; filename=\"recording-%s.jfr\"".formatted(TIMESTAMP_FORMAT.format(Instant.now()));
    }

    public static byte[] gzipBytes(InputStream stream) throws IOException {
        // The initial capacity is the larger of available() and 1 MB; the buffer still grows past
        // that as needed.
        var baos = new ByteArrayOutputStream(Math.max(stream.available(), MIN_BUFFER_SIZE));
        // The GZIPOutputStream must be closed before toByteArray so the gzip trailer is written,
        // otherwise the bytes are truncated. The input stream is left open for the caller to
        // close.
        try (var gzipOut = new GZIPOutputStream(baos)) {
            stream.transferTo(gzipOut);
        }
        return baos.toByteArray();
    }

    /**
     * Parses and validates query parameters into resolved time boundaries.
     *
     * Supports three modes:
     * 1. `duration` only
     * 2. `start` and/or `end` (any subset, at least one)
     * 3. no parameters (full recording)
     *
     * Either of `start` and `end` of the returned `TimeRange` is `null` if it wasn't specified.
     */
    public static Result<TimeRange, String> parseTimeRange(Function<String, @Nullable String> queryParams) {
        String durationStr = queryParams.apply("duration");
        String startStr = queryParams.apply("start");
        String endStr = queryParams.apply("end");

        // Presence alone selects the mode, so an empty duration string still takes the duration
        // path and then fails to parse.
        if (durationStr != null) {
            if (startStr != null || endStr != null) {
                return Result.failure("Invalid parameters: cannot specify 'duration' along with 'start' or 'end' time");
            }
            return parseDurationRange(durationStr);
        }
        return parseStartEndRange(startStr, endStr);
    }

    private static Result<TimeRange, String> parseDurationRange(String durationStr) {
        try {
            Duration duration = parseDurationValue(durationStr);
            // Zero is accepted and gives a range where start equals end; only negative durations
            // are rejected.
            if (duration.isNegative()) {
                return Result.failure("Invalid 'duration' value: must be positive");
            }
            Instant endTime = Instant.now();
            // Example: duration=60000 or duration=PT1M gives start one minute before now and end
            // now.
            Instant startTime = endTime.minus(duration);
            return Result.success(new TimeRange(startTime, endTime));
        } catch (DateTimeParseException e) {
            return Result.failure("Invalid 'duration' format: must be a number (milliseconds) or ISO-8601 duration");
        }
    }

    private static Result<TimeRange, String> parseStartEndRange(@Nullable String startStr, @Nullable String endStr) {
        Instant startTime = null;
        Instant endTime = null;

        if (startStr != null) {
            try {
                startTime = parseInstantValue(startStr);
            } catch (DateTimeParseException e) {
                return Result.failure(
                        "Invalid 'start' time format: must be epoch millis or ISO-8601 instant");
            }
        }
        if (endStr != null) {
            try {
                endTime = parseInstantValue(endStr);
            } catch (DateTimeParseException e) {
                return Result.failure("Invalid 'end' time format: must be epoch millis or ISO-8601 instant");
            }
        }

        // Equal instants pass; only a start strictly after the end fails. A single bound is never
        // compared.
        if (startTime != null && endTime != null && startTime.isAfter(endTime)) {
            return Result.failure("Invalid parameters: 'start' time must be before 'end' time");
        }

        // With neither parameter given, both bounds are null, which asks for the full recording.
        return Result.success(new TimeRange(startTime, endTime));
    }

    private static Duration parseDurationValue(String durationStr) {
        try {
            // Whole numbers are milliseconds, so "5000" is five seconds and "-5000" becomes
            // negative and is rejected by the caller.
            return Duration.ofMillis(Long.parseLong(durationStr));
        } catch (NumberFormatException e) {
            // Anything else must be ISO-8601, such as "PT5S". A DateTimeParseException from this
            // call is caught by parseDurationRange.
            return Duration.parse(durationStr);
        }
    }

    private static Instant parseInstantValue(String instantStr) throws DateTimeParseException {
        try {
            // A whole number is epoch millis, so "0" is the epoch itself. Other text must parse as
            // an ISO-8601 instant.
            return Instant.ofEpochMilli(Long.parseLong(instantStr));
        } catch (NumberFormatException e) {
            return Instant.parse(instantStr); // throws DateTimeParseException if not allowed format
        }
    }
}
