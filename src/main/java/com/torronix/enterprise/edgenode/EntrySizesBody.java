/*
 * Record body whose EMPTY constant shares one instance over an immutable empty map, for replies
 * that report no sizes.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.obfuscation.KeepRecord;

import java.util.Map;

/**
 * A body mapping entry keys to their sizes.
 * <br>
 * Example:
 * <pre><code>
 * {
 *   "entrySizes": {
 *     "digest1": 2045,
 *     "digest2": 5291
 *   }
 * }
 * </code></pre>
 */
@KeepRecord
public record EntrySizesBody(Map<String, Long> entrySizes) {
    static final EntrySizesBody EMPTY = new EntrySizesBody(Map.of());
}
