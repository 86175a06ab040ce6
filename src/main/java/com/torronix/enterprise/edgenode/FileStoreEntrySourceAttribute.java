/*
 * Records whether a file store entry came from a peer or from the parent on the current server
 * request, using an attribute key on the request context.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.server.ServiceRequestContext;

import io.netty.util.AttributeKey;

import ratpack.exec.Execution;

public final class FileStoreEntrySourceAttribute {

    public static final AttributeKey<FileStoreEntrySource> SOURCE_ATTRIBUTE_KEY = AttributeKey.valueOf("FILESTORE_ENTRY_SOURCE");

    public enum FileStoreEntrySource {
        PEER, DEVELOCITY
    }

    /**
     * Sets the source on the current request context, if there is one.
     *
     * @param fileStoreEntrySource source to be set for the current request
     */
    public static void setEntrySource(FileStoreEntrySource fileStoreEntrySource) {
        // Looks up the request context registered in the current execution; without one, the
        // optional is empty and nothing is set.
        Execution.current()
                .maybeGet(ServiceRequestContext.class)
                .map(requestContext -> requestContext.setAttr(SOURCE_ATTRIBUTE_KEY, fileStoreEntrySource));
    }
}
