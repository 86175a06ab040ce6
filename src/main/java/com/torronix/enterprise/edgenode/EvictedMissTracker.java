/*
 * Remembers the entries the store evicted in the last 7 days (a 64-bit hash of key and trust,
 * with the hour of the eviction packed above the size: 22 bits of hour, 42 of size) in 256
 * shards, with the number of entries per hour, and counts the misses on them: each miss once in
 * recentlyEvictedMissCount, and the bytes of one entry once in recentlyEvictedMissBytes (the
 * byte records). An evicted key under a prefix also marks the prefix, for lookup-latest. The
 * requested target is the maximum cache size (-1 without one) and the hour it last changed.
 * MissTrackerSnapshot writes and restores this state.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.hash.Hashing;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.java.storage.StorageSize;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ratpack.exec.Promise;

@Singleton
public class EvictedMissTracker implements MissTracker {

    /**
     * The top 8 bits of a hash pick one of these shards (see shardOf), so the shard count has to
     * stay 256.
     */
    static final int SHARDS = 256;
    /**
     * 168 hours; an entry whose eviction hour is at or before the current hour minus this counts
     * as expired.
     */
    static final int RETENTION_HOURS = 7 * 24;
    /**
     * Each entry value packs the eviction hour into the upper 22 bits and the size into the lower
     * 42. For example, hour 500000 and size 1000 give 500000 << 42 | 1000; >>> 42 returns 500000,
     * and & SIZE_MASK returns 1000.
     */
    private static final int SIZE_BITS = 42;
    private static final long SIZE_MASK = (1L << SIZE_BITS) - 1;

    /**
     * target is the configured maximum cache size in bytes, or -1 without one; changeHour is the
     * hour that target last changed.
     */
    record RequestedTarget(long target, long changeHour) {
    }

    /**
     * Hashes and values of one shard, filled by the collect methods.
     */
    static final class Slice {
        /**
         * Only the first count slots of the arrays are valid; clear resets count and keeps the
         * arrays, so one Slice can be reused across shards.
         */
        int count;
        long[] hashes = new long[64];
        long[] sizes = new long[64];

        void clear() {
            count = 0;
        }

        void add(long hash, long size) {
            // When full, both arrays double together (64, then 128, …) so hashes[i] and sizes[i]
            // stay paired.
            if (count == hashes.length) {
                hashes = Arrays.copyOf(hashes, count * 2);
                sizes = Arrays.copyOf(sizes, count * 2);
            }
            hashes[count] = hash;
            sizes[count++] = size;
        }
    }

    private static final class Shard {
        /**
         * Maps hash to the packed hour and size; byteRecords holds the hashes whose bytes have
         * already been counted once, each with its size.
         */
        final Long2LongOpenHashMap entries = new Long2LongOpenHashMap();
        final Long2LongOpenHashMap byteRecords = new Long2LongOpenHashMap();

        Shard() {
            // With -1 as the default, put and remove on an absent hash return -1, which the
            // callers tell apart from real packed values; those are never negative while the hour
            // fits in 22 bits.
            entries.defaultReturnValue(-1);
        }
    }

    /**
     * Each shard is locked by synchronizing on itself; entriesByHour is locked separately and
     * never while a shard lock is held.
     */
    private final Shard[] shards = new Shard[SHARDS];
    // guarded by itself
    private final Long2IntOpenHashMap entriesByHour = new Long2IntOpenHashMap();
    /**
     * Set on every change and cleared by hasChangesSinceLastWrite, so a snapshot is written only
     * after something changed.
     */
    private final AtomicBoolean changed = new AtomicBoolean();
    private final Clock clock;
    private final Counter missCount;
    private final Counter missBytes;
    private final long currentTarget;
    private volatile RequestedTarget requestedTarget;

    @Inject
    public EvictedMissTracker(EdgeNodeAppContext config, MeterRegistry meterRegistry, Clock clock) {
        this(config.maxCacheSize().map(StorageSize::getBytes).orElse(-1L), meterRegistry, clock);
    }

    EvictedMissTracker(long maxCacheBytes, MeterRegistry meterRegistry, Clock clock) {
        for (int i = 0; i < SHARDS; i++) {
            shards[i] = new Shard();
        }
        this.clock = clock;
        this.currentTarget = maxCacheBytes;
        // Long.MIN_VALUE as the change hour means no change hour is known; Restore.complete
        // replaces it.
        this.requestedTarget = new RequestedTarget(maxCacheBytes, Long.MIN_VALUE);
        this.missCount = Counter.builder("edge.capacity.recently.evicted.misses")
            .description("Misses on entries the node evicted in the last 7 days (recentlyEvictedMissCount)")
            .register(meterRegistry);
        this.missBytes = Counter.builder("edge.capacity.recently.evicted.miss.bytes")
            .description("Bytes of the entries of those misses, each entry once (recentlyEvictedMissBytes)")
            .register(meterRegistry);
    }

    /**
     * The store evicted the entry of the key.
     */
    public void recordRemoved(StoreKey key, long size) {
        long hour = currentHour();
        // Expiring first keeps the histogram small before a new hour is added to it.
        expire(hour);
        put(hash(key), hour, size);
        String text = key.asString();
        int slash = text.lastIndexOf('/');
        // A key with a segment after its last slash also records its prefix with the same trust
        // flag: "a/b/c" also records "a/b/". Keys like "/x" or "a/" record only themselves.
        if (slash > 0 && slash < text.length() - 1) {
            put(hash(StoreKey.parse(text.substring(0, slash + 1)).withTrusted(key.isTrusted())), hour, size);
        }
        changed.set(true);
    }

    private void put(long hash, long hour, long size) {
        Shard shard = shardOf(hash);
        long previous;
        synchronized (shard) {
            // Sizes above 42 bits are capped at SIZE_MASK so they cannot spill into the hour bits.
            previous = shard.entries.put(hash, hour << SIZE_BITS | Math.min(size, SIZE_MASK));
            // A fresh eviction drops any old byte record, so the next miss on this entry counts
            // its bytes again.
            shard.byteRecords.remove(hash);
        }
        synchronized (entriesByHour) {
            // Re-evicting a hash moves it from its old hour to the new one in the histogram.
            if (previous >= 0) {
                entriesByHour.addTo(previous >>> SIZE_BITS, -1);
            }
            entriesByHour.addTo(hour, 1);
            // Hours whose count reaches zero are removed, so expire and newestHour see only hours
            // that still hold entries.
            entriesByHour.values().removeIf(count -> count == 0);
        }
    }

    @Override
    public boolean wasRecentlyEvicted(List<StoreKey> keys) {
        expire(currentHour());
        // true when any key, under its own trust flag, has an unexpired entry.
        return keys.stream().anyMatch(key -> sizeOf(hash(key)) >= 0);
    }

    @Override
    public void recordEvictedMiss(List<StoreKey> keys) {
        expire(currentHour());
        // A call counts at most one miss: the first key with an entry increments missCount, and
        // the loop returns after it.
        for (StoreKey key : keys) {
            long hash = hash(key);
            long size = sizeOf(hash);
            if (size >= 0) {
                missCount.increment();
                Shard shard = shardOf(hash);
                boolean bytesCounted;
                synchronized (shard) {
                    // The bytes of an entry count once, however many misses follow, until the
                    // entry is evicted again or removed.
                    bytesCounted = shard.byteRecords.containsKey(hash);
                    shard.byteRecords.put(hash, size);
                }
                if (!bytesCounted) {
                    missBytes.increment(size);
                }
                changed.set(true);
                return;
            }
        }
    }

    @Override
    public void recordEvictedHit(List<StoreKey> keys) {
        for (StoreKey key : keys) {
            long hash = hash(key);
            Shard shard = shardOf(hash);
            long removed;
            synchronized (shard) {
                // A key found again loses its entry and byte record, so later misses on it no
                // longer count until it is evicted again.
                removed = shard.entries.remove(hash);
                shard.byteRecords.remove(hash);
            }
            if (removed >= 0) {
                synchronized (entriesByHour) {
                    entriesByHour.addTo(removed >>> SIZE_BITS, -1);
                    entriesByHour.values().removeIf(count -> count == 0);
                }
                changed.set(true);
            }
        }
    }

    @Override
    public Sink openSink(StoreLookup source) {
        return new Sink() {
            private final List<StoreKey> missed = new ArrayList<>();
            // Each sink adds at most one miss, counted either through record or through finish.
            private boolean counted;

            @Override
            public Promise<LookupResult> lookup(StoreKey storeKey) {
                // Every key looked up through the sink is remembered, so record and finish
                // consider only keys this sink asked for.
                missed.add(storeKey);
                return source.lookup(storeKey);
            }

            @Override
            public void record(StoreKey key) {
                if (!counted && missed.contains(key) && wasRecentlyEvicted(List.of(key))) {
                    counted = true;
                    recordEvictedMiss(List.of(key));
                }
            }

            @Override
            public void finish() {
                // If record never counted, finish checks all looked-up keys and counts the first
                // one that was recently evicted.
                if (!counted && wasRecentlyEvicted(missed)) {
                    counted = true;
                    recordEvictedMiss(missed);
                }
            }
        };
    }

    /**
     * The size of the evicted entry of the hash, -1 when none was evicted in the last 7 days.
     */
    private long sizeOf(long hash) {
        Shard shard = shardOf(hash);
        long value;
        synchronized (shard) {
            value = shard.entries.getOrDefault(hash, -1L);
        }
        // The age is checked here as well, so an entry past the cutoff reads as absent even when
        // expire has not yet dropped it.
        return value < 0 || value >>> SIZE_BITS <= currentHour() - RETENTION_HOURS ? -1 : value & SIZE_MASK;
    }

    /**
     * Drops the entries of the hours older than 7 days.
     */
    private void expire(long hour) {
        long cutoff = hour - RETENTION_HOURS;
        synchronized (entriesByHour) {
            // The histogram gives a cheap check; the full scan of all 256 shards runs only when
            // some hour is at or before the cutoff.
            if (entriesByHour.keySet().longStream().noneMatch(h -> h <= cutoff)) {
                return;
            }
            // The histogram lock is released before the shard scan, which locks one shard at a
            // time.
            entriesByHour.keySet().removeIf(h -> h <= cutoff);
        }
        for (Shard shard : shards) {
            synchronized (shard) {
                shard.entries.long2LongEntrySet().removeIf(entry -> {
                    boolean expired = entry.getLongValue() >>> SIZE_BITS <= cutoff;
                    if (expired) {
                        // The byte record goes with its entry, so a byte record never lasts longer
                        // than its entry.
                        shard.byteRecords.remove(entry.getLongKey());
                    }
                    return expired;
                });
            }
        }
        changed.set(true);
    }

    long currentHour() {
        return clock.millis() / 3_600_000L;
    }

    static long hash(StoreKey key) {
        return Hashing.murmur3_128().newHasher()
            .putString(key.asString(), StandardCharsets.UTF_8)
            .putBoolean(key.isTrusted())
            .hash().asLong();
    }

    private Shard shardOf(long hash) {
        // The unsigned shift leaves the top 8 bits, 0 to 255, so any hash maps to a valid shard.
        return shards[(int) (hash >>> 56)];
    }

    // The snapshot API of MissTrackerSnapshot.

    boolean hasChangesSinceLastWrite() {
        // Reading clears the flag, so a change that arrives during the write marks the tracker
        // changed again for the next one.
        return changed.getAndSet(false);
    }

    void markSnapshotFailed() {
        // Sets the flag again so the next snapshot cycle writes the state once more.
        changed.set(true);
    }

    void collectRemovedEntries(int shardIndex, Slice slice, Long2IntOpenHashMap entriesInMap) {
        slice.clear();
        Shard shard = shards[shardIndex];
        synchronized (shard) {
            for (Long2LongMap.Entry entry : shard.entries.long2LongEntrySet()) {
                slice.add(entry.getLongKey(), entry.getLongValue());
                // The histogram is built from the same locked pass that copies the entries, so it
                // matches exactly what this shard contributed.
                entriesInMap.addTo(entry.getLongValue() >>> SIZE_BITS, 1);
            }
        }
    }

    void collectByteRecords(int shardIndex, Slice slice) {
        slice.clear();
        Shard shard = shards[shardIndex];
        synchronized (shard) {
            for (Long2LongMap.Entry entry : shard.byteRecords.long2LongEntrySet()) {
                slice.add(entry.getLongKey(), entry.getLongValue());
            }
        }
    }

    RequestedTarget requestedTarget() {
        return requestedTarget;
    }

    long newestHour() {
        synchronized (entriesByHour) {
            return entriesByHour.keySet().longStream().max().orElse(Long.MIN_VALUE);
        }
    }

    Restore startRestore(Long2IntOpenHashMap entriesInMap, long expectedNewestHour) {
        return new Restore(entriesInMap, expectedNewestHour);
    }

    /**
     * Collects the records of a snapshot file; complete checks them against the file's histogram
     * and newest hour, and throws IllegalStateException when they disagree.
     */
    final class Restore {
        private final Long2IntOpenHashMap expectedEntriesByHour;
        private final long expectedNewestHour;
        private final Long2LongOpenHashMap entries = new Long2LongOpenHashMap();
        private final Long2LongOpenHashMap byteRecords = new Long2LongOpenHashMap();
        private final Long2IntOpenHashMap restoredEntriesByHour = new Long2IntOpenHashMap();
        private int added;

        /**
         * The histogram and newest hour come from the snapshot file; complete compares the
         * restored records against them.
         */
        private Restore(Long2IntOpenHashMap expectedEntriesByHour, long expectedNewestHour) {
            this.expectedEntriesByHour = expectedEntriesByHour;
            this.expectedNewestHour = expectedNewestHour;
        }

        void addEntry(long hash, long value) {
            // added counts every record, including repeated hashes that entries.size() does not,
            // so duplicates are caught in complete.
            added++;
            entries.put(hash, value);
            restoredEntriesByHour.addTo(value >>> SIZE_BITS, 1);
        }

        void addByteRecord(long hash, long size) {
            byteRecords.put(hash, size);
        }

        void complete(long target, long changeHour) {
            long newest = restoredEntriesByHour.keySet().longStream().max().orElse(Long.MIN_VALUE);
            // The restore is rejected if a hash repeats, the per-hour counts or newest hour differ
            // from the file's, or a byte record has no entry.
            if (added != entries.size() || !restoredEntriesByHour.equals(expectedEntriesByHour) || newest != expectedNewestHour
                || byteRecords.keySet().longStream().anyMatch(hash -> !entries.containsKey(hash))) {
                throw new IllegalStateException("The restored entries do not match the snapshot's histogram");
            }
            // The maps are installed only after every check passes; restored records are added to
            // whatever the shards already hold.
            for (Long2LongMap.Entry entry : entries.long2LongEntrySet()) {
                Shard shard = shardOf(entry.getLongKey());
                synchronized (shard) {
                    shard.entries.put(entry.getLongKey(), entry.getLongValue());
                }
            }
            for (Long2LongMap.Entry entry : byteRecords.long2LongEntrySet()) {
                Shard shard = shardOf(entry.getLongKey());
                synchronized (shard) {
                    shard.byteRecords.put(entry.getLongKey(), entry.getLongValue());
                }
            }
            synchronized (entriesByHour) {
                restoredEntriesByHour.long2IntEntrySet().forEach(e -> entriesByHour.addTo(e.getLongKey(), e.getIntValue()));
            }
            // If the configured target differs from the saved one, the change hour becomes the
            // current hour and the state is marked changed so it is written again. Otherwise the
            // saved change hour is kept and nothing is marked.
            boolean targetChanged = target != currentTarget;
            requestedTarget = new RequestedTarget(currentTarget, targetChanged ? currentHour() : changeHour);
            changed.set(targetChanged);
            // Expiring runs last, so entries that aged out while the node was down are dropped
            // from the restored state.
            expire(currentHour());
        }

        void discard() {
            // Empties the collected maps without touching the tracker, for a file that will not be
            // completed.
            entries.clear();
            byteRecords.clear();
        }
    }
}
