/*
 * An entry handed to the store: its key, its content, its metadata and its declared length.
 */
package com.torronix.enterprise.edgenode;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

public record SubmittedEntry(StoreKey storeKey, Publisher<? extends ByteBuf> content, EntryMetadata metadata, long size) {
}
