/*
 * Builds the submissions that the cache API hands to the store.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Singleton;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

@Singleton
public class SubmissionFactory {

    public SubmittedEntry create(StoreKey storeKey, Publisher<? extends ByteBuf> content, EntryMetadata metadata, long contentLength) {
        return new SubmittedEntry(storeKey, content, metadata, contentLength);
    }
}
