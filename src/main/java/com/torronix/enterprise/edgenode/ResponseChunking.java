/*
 * Holds the configured response chunk size, checked to lie between 8 KiB and 1 MiB, and picks
 * which file response implementation serves files with it.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.java.storage.StorageSize;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.server.ServiceRequestContext;

import java.nio.file.Path;

@Singleton
public final class ResponseChunking
{
    public static final String LARGE_CHUNK_SIZE_TEXT = "64KiB";
    public static final StorageSize LARGE_CHUNK_SIZE = StorageSize.parse(LARGE_CHUNK_SIZE_TEXT);
    public static final String SMALL_CHUNK_SIZE_TEXT = "8KiB";
    public static final StorageSize SMALL_CHUNK_SIZE = StorageSize.parse(SMALL_CHUNK_SIZE_TEXT);
    public static final String MAX_CHUNK_SIZE_TEXT = "1MiB";
    public static final StorageSize MAX_CHUNK_SIZE = StorageSize.parse(MAX_CHUNK_SIZE_TEXT);
    /**
     * The same size as SMALL_CHUNK_SIZE; configuring a size equal to this one switches file
     * serving to ZeroCopyFileResponses.
     */
    public static final StorageSize FILE_ALTERNATE_CHUNK_SIZE = StorageSize.ofKibibytes(8L);

    private final StorageSize responseChunkSize;

    @Inject
    ResponseChunking(EdgeNodeAppContext edgeNodeAppContext)
    {
        this(edgeNodeAppContext.largeChunkSize());
    }

    /**
     * Throws on a size outside the range, so getBytesAsInt in fileResponse only ever sees at most
     * 1 MiB.
     */
    ResponseChunking(StorageSize responseChunkSize)
    {
        if (!isValidChunkSize(responseChunkSize)) {
            throw new IllegalArgumentException(
                    "The response chunk size must be between " + SMALL_CHUNK_SIZE + " and " + MAX_CHUNK_SIZE
                            + ", was " + responseChunkSize);
        }
        this.responseChunkSize = responseChunkSize;
    }

    public static boolean isValidChunkSize(StorageSize chunkSize)
    {
        // Both bounds are inclusive, so 8 KiB and 1 MiB themselves pass.
        return chunkSize.compare(SMALL_CHUNK_SIZE) >= 0 && chunkSize.compare(MAX_CHUNK_SIZE) <= 0;
    }

    public HttpResponse fileResponse(Path path, ServiceRequestContext ctx)
    {
        // the alternate chunk size selects the other file response implementation
        if (responseChunkSize.equals(FILE_ALTERNATE_CHUNK_SIZE)) {
            return ZeroCopyFileResponses.fileResponse(path, ctx);
        }
        return FileResponses.fileResponse(path, ctx, responseChunkSize.getBytesAsInt());
    }
}
