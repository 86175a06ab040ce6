/*
 * An entry of the local store: a file under the data dir, indexed in the catalog table.
 */
package com.torronix.enterprise.edgenode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.nio.file.Path;
import java.util.Optional;

import org.reactivestreams.Publisher;

import ratpack.file.FileIo;

public record StoredEntry(StoreKey key, long size, EntryMetadata metadata, Path path) implements StoreEntry {

    private static final int READ_BUFFER_SIZE = 64 * 1024;

    @Override
    public Publisher<ByteBuf> content() {
        return FileIo.readStream(FileIo.open(path), ByteBufAllocator.DEFAULT, READ_BUFFER_SIZE);
    }

    @Override
    public Optional<Path> file() {
        return Optional.of(path);
    }
}
