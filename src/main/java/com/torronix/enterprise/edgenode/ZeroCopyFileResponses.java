/*
 * Serves a file without copying it through a heap or pooled buffer: the file is memory-mapped and
 * the mapping is handed to Netty as the response body. Missing and non-regular files answer 404,
 * HEAD answers the headers only.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.CompletableFuture;

public final class ZeroCopyFileResponses {

    private ZeroCopyFileResponses() {
    }

    public static HttpResponse fileResponse(Path path, ServiceRequestContext ctx) {
        return HttpResponse.of(CompletableFuture.supplyAsync(() -> mappedFileResponse(path, ctx), ctx.blockingTaskExecutor()));
    }

    private static HttpResponse mappedFileResponse(Path path, ServiceRequestContext ctx) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            if (!attributes.isRegularFile()) {
                return HttpResponse.of(HttpStatus.NOT_FOUND);
            }
            ResponseHeaders headers = ResponseHeaders.builder(HttpStatus.OK).contentLength(attributes.size()).build();
            if (ctx.method() == HttpMethod.HEAD || attributes.size() == 0) {
                return HttpResponse.of(headers);
            }
            // The mapping stays valid after the channel is closed.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                var mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                return HttpResponse.of(headers, HttpData.wrap(Unpooled.wrappedBuffer(mapped)));
            }
        } catch (NoSuchFileException e) {
            return HttpResponse.of(HttpStatus.NOT_FOUND);
        } catch (IOException e) {
            return HttpResponse.ofFailure(e);
        }
    }
}
