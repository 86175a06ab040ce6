/*
 * An entry held by the store: its key, its size in bytes, its metadata, its content as a stream
 * of buffers, and the file with that content when the entry has one on disk.
 */
package com.torronix.enterprise.edgenode;

import io.netty.buffer.ByteBuf;

import java.nio.file.Path;
import java.util.Optional;

import org.reactivestreams.Publisher;

public interface StoreEntry {

    StoreKey key();

    long size();

    EntryMetadata metadata();

    Publisher<ByteBuf> content();

    Optional<Path> file();
}
