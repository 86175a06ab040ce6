/*
 * In-memory copy of the parent's catalog keyed by CatalogEntry key, filled from protobuf Entry
 * messages and exposed to metrics as a size gauge. addEntries and removeEntries convert each entry
 * to store key, public project id and trusted flag before touching the cache. The size counter is
 * adjusted next to every cache change that adds or removes a key, and the gauge reads its sum on
 * demand.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.edge2controller.v1.Entry;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

@Singleton
class ParentCatalog implements CatalogCollection<CatalogEntry> {

    /**
     * Counter behind the size gauge, updated alongside the cache rather than derived from it.
     */
    final LongAdder size = new LongAdder();
    private final KeyedCache<CatalogEntry> entries;
    private final EntryConverter entryConverter;

    @Inject
    ParentCatalog(EntryConverter catalogEntryConverter, PrometheusMeterRegistry meterRegistry) {
        entryConverter = catalogEntryConverter;
        entries = new KeyedCache<>(CatalogEntry::key);

        Gauge.builder("edge.replication.parent.catalog.size", size::sum)
                .description("The Edge node parent catalog size")
                .register(meterRegistry);
    }

    @Override
    public boolean contains(CatalogEntry item) {
        return entries.contains(item);
    }

    @Override
    public void add(CatalogEntry item) {
        // Increments only when the key is new, as an entry under a held key replaces it.
        if (entries.add(item)) {
            size.increment();
        }
    }

    @Override
    public void addAll(List<CatalogEntry> items) {
        items.forEach(this::add);
    }

    @Override
    public boolean remove(CatalogEntry item) {
        if (entries.remove(item)) {
            // Decrements only when the cache reports a removal, so removing an absent entry leaves
            // the count unchanged.
            size.decrement();
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        entries.clear();
        size.reset();
    }

    public void removeAll(List<CatalogEntry> removeEntries) {
        for (CatalogEntry entry : removeEntries) {
            remove(entry);
        }
    }

    public boolean containsStoreKey(StoreKey key) {
        // Converts the store key to a catalog entry, and looks it up by that entry's key.
        return contains(entryConverter.toCatalogEntry(key));
    }

    void addEntries(List<Entry> entries) {
        addAll(toCatalogEntries(entries));
    }

    void removeEntries(List<Entry> entries) {
        removeAll(toCatalogEntries(entries));
    }

    private static List<CatalogEntry> toCatalogEntries(List<Entry> entries) {
        return entries.stream()
                .map(ParentCatalog::toCatalogEntry)
                .toList();
    }

    private static CatalogEntry toCatalogEntry(Entry entry) {
        return CatalogEntry.of(
                entry.getStoreKey(),
                entry.getProject().getPublicProjectId(),
                entry.getTrusted());
    }
}
