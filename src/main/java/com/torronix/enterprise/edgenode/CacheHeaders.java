/*
 * Headers of the cache API's responses.
 */
package com.torronix.enterprise.edgenode;

final class CacheHeaders {

    /**
     * The configured maximum entry size in bytes.
     */
    static final String MAX_ENTRY_SIZE = "X-Universal-Cache-Max-Entry-Size";

    private CacheHeaders() {
    }
}
