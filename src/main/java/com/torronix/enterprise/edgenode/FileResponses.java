/*
 * Serves a file from disk as an Armeria HTTP response. fileResponse hands the work to the
 * request's blocking executor, where readFileResponse checks the file and answers HEAD with
 * headers only. A small file is read into one buffer through readFully, and a larger one goes to
 * FileChunkStreamer. The streamer reads one chunk at a time on the same executor and waits for
 * each chunk to be consumed before reading the next. Every path that opens the FileChannel closes
 * it through closeQuietly.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.stream.StreamMessage;
import com.linecorp.armeria.common.stream.StreamWriter;
import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileResponses
{
    private static final Logger logger = LoggerFactory.getLogger(FileResponses.class);

    private FileResponses()
    {
    }

    /**
     * Zero or negative chunk sizes are rejected before any task is scheduled; the returned
     * response completes once the blocking read has decided the headers.
     */
    public static HttpResponse fileResponse(Path path, ServiceRequestContext ctx, int chunkBytes)
    {
        if (chunkBytes <= 0) {
            throw new IllegalArgumentException("chunkBytes must be positive, was " + chunkBytes);
        }
        return HttpResponse.of(CompletableFuture.supplyAsync(
            () -> readFileResponse(path, ctx, chunkBytes),
            ctx.blockingTaskExecutor()));
    }

    private static HttpResponse readFileResponse(Path path, ServiceRequestContext ctx, int chunkBytes)
    {
        try {
            // only regular files are served
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            // Directories and other non-regular files get 404 instead of an attempt to read them.
            if (!attributes.isRegularFile()) {
                return HttpResponse.of(HttpStatus.NOT_FOUND);
            }
            // HEAD takes the length from the attributes already read and never opens the file.
            if (ctx.method() == HttpMethod.HEAD) {
                return HttpResponse.of(ResponseHeaders.builder(HttpStatus.OK).contentLength(attributes.size()).endOfStream(true).build());
            }
            // perform the file IO on the blocking request dispatcher
            FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
            long size;
            // If the size cannot be read, the channel is closed here because no later step owns it
            // yet, and the error then reaches the IOException handler below.
            try {
                size = channel.size();
            }
            catch (IOException e) {
                closeQuietly(channel, path);
                throw e;
            }
            ResponseHeaders headers = ResponseHeaders.builder(HttpStatus.OK).contentLength(size).build();
            // The int cast cannot overflow because size is at most chunkBytes, itself an int; with
            // chunkBytes 65536, a 1000-byte file is read into one 1000-byte buffer while a
            // 70000-byte file is streamed.
            if (size <= chunkBytes) {
                return HttpResponse.of(headers, readFully(path, channel, (int) size, ctx.alloc()));
            }
            return HttpResponse.of(headers,
                new FileChunkStreamer(path, channel, size, chunkBytes, ctx.alloc(), ctx.blockingTaskExecutor()).start());
        }
        catch (NoSuchFileException e) {
            // NoSuchFileException is an IOException, so this clause must stay before the general
            // one for a missing file to give 404 instead of a failed response.
            return HttpResponse.of(HttpStatus.NOT_FOUND);
        }
        catch (IOException e) {
            return HttpResponse.ofFailure(e);
        }
    }

    /**
     * Reads exactly length bytes with positional reads and owns the channel: it is closed on every
     * exit, including the empty case and errors.
     */
    private static HttpData readFully(Path path, FileChannel channel, int length, ByteBufAllocator alloc) throws IOException
    {
        ByteBuf buf = null;
        try {
            if (length == 0) {
                return HttpData.empty();
            }
            buf = alloc.buffer(length);
            while (buf.isWritable()) {
                // A negative count means end of file came before length bytes, which happens if
                // the file shrank after its size was read.
                if (buf.writeBytes(channel, buf.writerIndex(), buf.writableBytes()) < 0) {
                    throw new IOException(path + " ended at " + buf.writerIndex() + " of " + length + " bytes");
                }
            }
            HttpData data = HttpData.wrap(buf);
            // Clearing buf hands the buffer over to the HttpData, so the finally block does not
            // release it.
            buf = null;
            return data;
        }
        finally {
            if (buf != null) {
                buf.release();
            }
            closeQuietly(channel, path);
        }
    }

    /**
     * Close failures are only logged, so callers on error and completion paths keep their own
     * result or exception.
     */
    static void closeQuietly(FileChannel channel, Path path)
    {
        try {
            channel.close();
        }
        catch (IOException e) {
            logger.warn("Failed to close {}", path, e);
        }
    }

    /**
     * Streams a file in chunks of {@code chunkBytes} or less. The file reads are performed on the given executor, and
     * the next chunk is only read once the previous one has been consumed. The channel is closed when the stream
     * completes.
     */
    static final class FileChunkStreamer
    {
        private final Path path;
        private final FileChannel channel;
        private final long length;
        private final int chunkBytes;
        private final ByteBufAllocator alloc;
        private final Executor executor;
        private final StreamWriter<HttpData> writer;
        /**
         * Position of the next byte to read; it advances only after a chunk has been fully read,
         * and the stream is closed when it reaches length.
         */
        private long offset;

        FileChunkStreamer(Path path, FileChannel channel, long length, int chunkBytes, ByteBufAllocator alloc, Executor executor)
        {
            this.writer = StreamMessage.streaming();
            this.path = path;
            this.channel = channel;
            this.length = length;
            this.chunkBytes = chunkBytes;
            this.alloc = alloc;
            this.executor = executor;
        }

        StreamWriter<HttpData> start()
        {
            // Whatever ends the stream, whether a normal close, an error or an abort by the
            // consumer, runs this handler, which makes it the single place the streamer closes the
            // channel.
            writer.whenComplete().handle((v, e) -> {
                closeQuietly(channel, path);
                return null;
            });
            if (length == 0) {
                // special case the empty file: write nothing
                writer.close();
            }
            else {
                // kick things off asynchronously
                executor.execute(this::writeNextChunkSafely);
            }
            return writer;
        }

        private void writeNextChunkSafely()
        {
            // Any throwable from reading or scheduling ends the stream with that cause, which in
            // turn closes the channel.
            try {
                writeNextChunk();
            }
            catch (Throwable e) {
                writer.close(e);
            }
        }

        /**
         * Writes a chunk to the writer and if successful, schedules {@link #writeNextChunkSafely} for when the chunk
         * has been consumed, until all the data has been streamed or an error occurs.
         */
        private void writeNextChunk()
        {
            if (!writer.isOpen()) {
                // stop pulling data on exception or stream cancellation
                return;
            }
            // For example, a 20000-byte file with chunkBytes 8192 is read as chunks of 8192, 8192
            // and 3616 bytes.
            int chunkSize = (int) Math.min(chunkBytes, length - offset);
            ByteBuf buf = null;
            try {
                // read the chunk synchronously on the blocking executor
                buf = alloc.buffer(chunkSize);
                while (buf.isWritable()) {
                    // Reads at an explicit position, so the channel's own position is never used
                    // or moved.
                    if (buf.writeBytes(channel, offset + buf.writerIndex(), buf.writableBytes()) < 0) {
                        throw new IOException(path + " ended at " + (offset + buf.writerIndex()) + " of " + length + " bytes");
                    }
                }
            }
            catch (Throwable e) {
                if (buf != null) {
                    buf.release();
                }
                // Within this class only the completion handler closes the channel, so
                // ClosedChannelException means the stream has already ended and there is nothing
                // to report.
                if (!(e instanceof ClosedChannelException)) {
                    writer.close(e);
                }
                return;
            }
            offset += chunkSize;
            // attempt to write the chunk
            if (!writer.tryWrite(HttpData.wrap(buf))) {
                // the stream has already been closed
                return;
            }
            // If the whole file has been read then close the stream immediately, otherwise wait for a consumer to
            // take the chunk before reading the next one.
            if (offset == length) {
                writer.close();
            }
            else {
                // Reading the next chunk only after this one is consumed keeps at most one chunk
                // in flight per response, and the read runs back on the blocking executor.
                writer.whenConsumed().thenRunAsync(this::writeNextChunkSafely, executor);
            }
        }
    }
}
