/*
 * Decides which entries stored at the edge are uploaded to the parent.
 */
package com.torronix.enterprise.edgenode;

public interface EntryFilter {

    boolean admits(StoreEntry entry);
}
