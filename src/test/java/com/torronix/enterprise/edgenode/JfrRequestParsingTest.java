/*
 * Tests parsing of JFR download time ranges and of mark requests from query parameters. Both
 * parsers take a lookup function, here a Map's get, so a missing key reads as null. Each returns a
 * Result that holds either a value or an error message.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JfrRequestParsingTest {

    private static Result<JfrDownloadParams.TimeRange, String> range(Map<String, String> params) {
        return JfrDownloadParams.parseTimeRange(params::get);
    }

    @Test
    void timeRangeModes() {
        // A bare number for duration is milliseconds, so 60000 gives a one minute span between
        // start and end.
        JfrDownloadParams.TimeRange lastMinute = range(Map.of("duration", "60000")).value();
        assertEquals(Duration.ofMinutes(1), Duration.between(lastMinute.start(), lastMinute.end()));
        JfrDownloadParams.TimeRange fromStart = range(Map.of("start", "2024-01-01T00:00:00Z")).value();
        assertEquals(Instant.parse("2024-01-01T00:00:00Z"), fromStart.start());
        // Giving only start leaves end null, and giving no parameters leaves both null.
        assertNull(fromStart.end());
        JfrDownloadParams.TimeRange whole = range(Map.of()).value();
        assertNull(whole.start());
        assertNull(whole.end());
        // Equal start and end, both epoch millis 5, are accepted; only a start after the end is
        // refused below.
        assertEquals(Instant.ofEpochMilli(5), range(Map.of("start", "5", "end", "5")).value().end());
    }

    @Test
    void timeRangeErrors() {
        // duration also accepts ISO-8601 such as PT1M, but not together with end.
        assertEquals("Invalid parameters: cannot specify 'duration' along with 'start' or 'end' time", range(Map.of("duration", "PT1M", "end", "0")).error());
        // A negative number is refused. An empty string fails the format check rather than
        // counting as absent.
        assertEquals("Invalid 'duration' value: must be positive", range(Map.of("duration", "-1")).error());
        assertEquals("Invalid 'duration' format: must be a number (milliseconds) or ISO-8601 duration", range(Map.of("duration", "")).error());
        assertEquals("Invalid 'start' time format: must be epoch millis or ISO-8601 instant", range(Map.of("start", "yesterday")).error());
        // Times must be whole epoch millis or an ISO instant, and 1.5 is neither.
        assertEquals("Invalid 'end' time format: must be epoch millis or ISO-8601 instant", range(Map.of("end", "1.5")).error());
        // A start of 2 is after an end of 1.
        assertEquals("Invalid parameters: 'start' time must be before 'end' time", range(Map.of("start", "2", "end", "1")).error());
    }

    @Test
    void markRequests() {
        // Without ts the timestamp is MarkEvent.UNSET_TIMESTAMP. With ts, the value is trimmed
        // before parsing, so ' 42 ' gives 42.
        assertEquals(new MarkRequestParser.MarkRequest("v", MarkEvent.UNSET_TIMESTAMP), MarkRequestParser.parseMarkRequest(Map.of("value", "v")::get).value());
        assertEquals(42, MarkRequestParser.parseMarkRequest(Map.of("value", "v", "ts", " 42 ")::get).value().timestamp());
        // A blank value counts as missing, and that error is reported even though ts 'x' is also
        // invalid.
        assertEquals("Missing 'value' parameter", MarkRequestParser.parseMarkRequest(Map.of("value", " ", "ts", "x")::get).error());
        // 1025 characters is one over the 1024 limit.
        assertEquals("Invalid 'value': must be at most 1024 characters", MarkRequestParser.parseMarkRequest(Map.of("value", "v".repeat(1025))::get).error());
        assertEquals("Invalid 'ts' format: must be epoch millis", MarkRequestParser.parseMarkRequest(Map.of("value", "v", "ts", "1.5")::get).error());
    }
}
