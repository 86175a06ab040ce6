/*
 * JFR event type that records a caller-supplied string and an optional caller timestamp, so points
 * in a recording can be matched to outside events. It records no stack trace.
 * MarkRequestParser.MarkRequest.publish fills its fields and commits it.
 */
package com.torronix.enterprise.edgenode;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timestamp;

@Category({"Develocity", "Edge"})
@Description("Marker emitted on request, to correlate the recording with external events.")
@Label("Mark")
@Name(MarkEvent.EVENT_NAME)
@StackTrace(false)
public class MarkEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.edge.node.Mark";
    // Sentinel for "no caller timestamp". The parser passes the same Long.MIN_VALUE when ts is
    // absent.
    public static final long UNSET_TIMESTAMP = Long.MIN_VALUE;

    @Name("value")
    @Label("Value")
    public @Nullable String value;

    @Name("externalTimestamp")
    @Label("External Timestamp")
    @Description("Timestamp provided by the caller, in milliseconds since epoch, or Long.MIN_VALUE if none was provided.")
    @Timestamp // marks the value as a point in time in milliseconds since epoch
    public long externalTimestamp = UNSET_TIMESTAMP;
}
