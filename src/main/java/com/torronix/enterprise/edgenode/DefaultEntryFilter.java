/*
 * Admits every entry that the replicated parent catalog does not already list, so entries the
 * parent holds are not sent to it again.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;

public class DefaultEntryFilter implements EntryFilter {

    private final ParentCatalog parentCatalog;

    @Inject
    public DefaultEntryFilter(ParentCatalog parentCatalog) {
        this.parentCatalog = parentCatalog;
    }

    @Override
    public boolean admits(StoreEntry entry) {
        return !parentCatalog.containsStoreKey(entry.key());
    }
}
