/*
 * The node's local store: entry files under the data dir's "entries" directory, named by a hash
 * of their key and trust, indexed in the catalog table. A store streams the content into the temp
 * dir, checks the declared length and moves the file into place; when maxCacheSize is set, the
 * least recently used entries are evicted until the store fits it again, and each eviction goes to
 * the evicted-miss tracker. A lookup hands its handler a hit, a refusal of an entry that the block
 * rules refuse, or a miss; on a miss with a loader, the entry is loaded through it and stored.
 * purge removes an entry's file and row.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.hash.Hashing;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.Clock;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Blocking;
import ratpack.exec.Promise;
import ratpack.exec.Result;
import ratpack.file.FileIo;

/**
 * Keeps a running total of stored bytes in totalSize, loaded from the catalog at construction and
 * adjusted by every put, purge, eviction and removal of a row whose file is gone; these
 * adjustments and the matching catalog and file changes happen under one lock so they stay in
 * step. File and database work runs through Blocking so it stays off the event loop. Block rules
 * are checked both when an entry is stored and each time it is found, so a hit can still come back
 * as a refusal. Loading through a cluster source reuses store, so loaded entries get the same
 * checks, size limit and eviction.
 */
@Singleton
public class EntryStore implements FileStoreManager {

    private static final Logger LOG = LoggerFactory.getLogger(EntryStore.class);
    /**
     * How many rows one recency query returns; evictToFit queries again when a whole batch is used
     * up and the store is still too large.
     */
    private static final int EVICTION_BATCH = 100;

    private final Path entriesDir;
    private final Path tempDir;
    private final DefaultCatalogDao catalog;
    /**
     * Empty means no limit; evictToFit then compares against Long.MAX_VALUE and never evicts.
     */
    private final Optional<Long> maxCacheBytes;
    private final EvictedMissTracker evictedMissTracker;
    private final BlockRuleEnforcer blockRules;
    private final Clock clock;
    private final Object lock = new Object();
    private long totalSize;

    @Inject
    public EntryStore(EdgeLayout layout, EdgeNodeAppContext config, DefaultCatalogDao catalog, EvictedMissTracker evictedMissTracker,
                      BlockRuleEnforcer blockRules, Clock clock) throws IOException, SQLException {
        this(layout, config.maxCacheSize().map(StorageSize::getBytes), catalog, evictedMissTracker, blockRules, clock);
    }

    EntryStore(EdgeLayout layout, Optional<Long> maxCacheBytes, DefaultCatalogDao catalog, EvictedMissTracker evictedMissTracker,
               BlockRuleEnforcer blockRules, Clock clock) throws IOException, SQLException {
        this.entriesDir = Files.createDirectories(layout.dataDir().resolve("entries"));
        this.tempDir = Files.createDirectories(layout.tempDir());
        this.catalog = catalog;
        this.maxCacheBytes = maxCacheBytes;
        this.evictedMissTracker = evictedMissTracker;
        this.blockRules = blockRules;
        this.clock = clock;
        // The total starts from the sizes already recorded in the catalog, so a restart resumes
        // with the right figure.
        this.totalSize = catalog.totalSize();
    }

    public Promise<StoreResult> store(SubmittedEntry submission) {
        StoreKey key = submission.storeKey();
        // Block rules are checked before any bytes are read, so a refused entry never reaches
        // disk.
        BlockDecision decision = blockRules.evaluateEntry(submission.metadata(), key);
        if (decision.isBlocked()) {
            return Promise.value(new StoreResult.Blocked(decision.refusal().orElseThrow()));
        }
        // An entry larger than the whole limit is rejected up front because eviction never removes
        // the entry just stored; with a 100-byte limit, a 150-byte entry is rejected here.
        if (maxCacheBytes.filter(max -> submission.size() > max).isPresent()) {
            return Promise.value(new StoreResult.Rejected("larger than the maximum cache size"));
        }
        // Content goes to a temp file first and is moved into place only when complete, so a
        // partial upload never appears under its key; a failed write deletes the temp file.
        return Blocking.get(() -> Files.createTempFile(tempDir, "entry", ".tmp")).flatMap(temp ->
            FileIo.write(submission.content(), FileIo.open(temp, StandardOpenOption.WRITE))
                .onError(e -> Blocking.exec(() -> Files.deleteIfExists(temp)))
                .flatMap(written -> Blocking.get(() -> {
                    // The byte count must match the declared size exactly; declaring 1000 and
                    // sending 600 gives "received 600 of 1000 bytes" and the temp file is removed.
                    if (written != submission.size()) {
                        Files.deleteIfExists(temp);
                        return new StoreResult.Rejected("received " + written + " of " + submission.size() + " bytes");
                    }
                    return new StoreResult.Stored(put(temp, key, submission.size(), submission.metadata()));
                })));
    }

    /**
     * Stores an entry that a replication source delivered.
     */
    public Promise<Optional<StoredEntry>> replicate(SubmittedEntry entry) {
        // Blocked and rejected replications both come back as empty.
        return store(entry).map(result -> result instanceof StoreResult.Stored stored ? Optional.of(stored.entry()) : Optional.empty());
    }

    public <T> Promise<T> lookup(StoreKey key, LookupHandler<T> handler) {
        return lookup(key, handler, null);
    }

    public <T> Promise<T> lookup(StoreKey key, LookupHandler<T> handler, @Nullable StoreLookup loader) {
        return Blocking.get(() -> findLocal(key)).flatMap(local -> {
            if (local.isPresent()) {
                return handler.handle(toLookup(local.get()));
            }
            return loader == null ? handler.handle(LookupHandler.Lookup.miss()) : loadThrough(key, loader).flatMap(handler::handle);
        });
    }

    /**
     * Looks the key up, loading it through the source when the store lacks it.
     */
    public <T> Promise<T> load(StoreKey key, LookupHandler<T> handler, StoreLookup source) {
        return lookup(key, handler, source);
    }

    private Promise<LookupHandler.Lookup> loadThrough(StoreKey key, StoreLookup loader) {
        // A result that is not found turns into an empty submission, which becomes a miss below.
        return loader.lookup(key)
            .flatMap(result -> result.isFound() ? result.submission() : Promises.<SubmittedEntry>empty())
            .flatMap(submission -> submission.isEmpty()
                ? Promise.value(LookupHandler.Lookup.miss())
                : store(submission.get()).map(stored -> switch (stored) {
                    case StoreResult.Stored s -> LookupHandler.Lookup.hit(s.entry());
                    // An entry loaded from the cluster is refused here if the block rules refuse
                    // it, and the refusal carries through to the handler.
                    case StoreResult.Blocked b -> LookupHandler.Lookup.refused(b.refusal());
                    case StoreResult.Rejected r -> {
                        LOG.warn("The entry {} loaded from the cluster was not stored: {}", key, r.reason());
                        yield LookupHandler.Lookup.miss();
                    }
                }))
            .mapError(ReplicationException.class, e -> {
                LOG.warn("Loading {} from the cluster failed: {}", key, e.getMessage());
                return LookupHandler.Lookup.miss();
            });
    }

    @Override
    public Promise<Result<Boolean>> purge(StoreKey key) {
        return Blocking.get(() -> {
            synchronized (lock) {
                Optional<DefaultCatalogDao.Row> row = catalog.find(key);
                // The file is deleted even when there is no row, so a file without a row is
                // removed too, though the result is then false.
                Files.deleteIfExists(fileOf(key));
                if (row.isEmpty()) {
                    return false;
                }
                catalog.delete(key);
                totalSize -= row.get().size();
                return true;
            }
        }).map(Result::success).mapError(Result::error);
    }

    private LookupHandler.Lookup toLookup(StoredEntry entry) {
        // Rules are evaluated again at lookup, so rules added after an entry was stored still
        // refuse it.
        BlockDecision decision = blockRules.evaluateEntry(entry.metadata(), entry.key());
        return decision.refusal().map(LookupHandler.Lookup::refused).orElseGet(() -> LookupHandler.Lookup.hit(entry));
    }

    private Optional<StoredEntry> findLocal(StoreKey key) throws SQLException {
        Optional<DefaultCatalogDao.Row> row = catalog.find(key);
        if (row.isEmpty()) {
            return Optional.empty();
        }
        Path file = fileOf(key);
        // A row whose file is missing is removed and its size subtracted, and the lookup reports a
        // miss.
        if (!Files.isRegularFile(file)) {
            synchronized (lock) {
                catalog.delete(key);
                totalSize -= row.get().size();
            }
            return Optional.empty();
        }
        // Each hit stamps the row with the clock's current instant.
        catalog.touch(key, clock.instant());
        return Optional.of(new StoredEntry(key, row.get().size(), row.get().metadata(), file));
    }

    private StoredEntry put(Path temp, StoreKey key, long size, EntryMetadata metadata) throws IOException, SQLException {
        Path file = fileOf(key);
        synchronized (lock) {
            // Replacing a key adjusts the total by the difference: a 300-byte entry replaced by a
            // 500-byte one adds 200.
            long previousSize = catalog.find(key).map(DefaultCatalogDao.Row::size).orElse(0L);
            Files.createDirectories(file.getParent());
            // REPLACE_EXISTING overwrites the key's old file, and ATOMIC_MOVE lets the file appear
            // in one step rather than partly written.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            catalog.put(new DefaultCatalogDao.Row(key, size, metadata), clock.instant());
            totalSize += size - previousSize;
            evictToFit(key);
        }
        return new StoredEntry(key, size, metadata, file);
    }

    /**
     * Evicts the least recently used entries, other than the one just stored, while the store is
     * larger than maxCacheSize.
     */
    private void evictToFit(StoreKey stored) throws SQLException {
        // A full batch that holds only the stored entry, or an empty catalog, ends the loop even
        // while still over the limit.
        long max = maxCacheBytes.orElse(Long.MAX_VALUE);
        while (totalSize > max) {
            var rows = catalog.leastRecentlyUsed(EVICTION_BATCH).stream().filter(row -> !row.key().equals(stored)).toList();
            if (rows.isEmpty()) {
                return;
            }
            for (var row : rows) {
                // Eviction stops mid-batch once the store fits: limit 1000, total 1250, rows of
                // 200 and 100 give 1050 then 950, and the loop stops.
                if (totalSize <= max) {
                    return;
                }
                try {
                    Files.deleteIfExists(fileOf(row.key()));
                } catch (IOException e) {
                    // The method declares only SQLException, so a failed delete escapes as
                    // UncheckedIOException out of put, after the new entry has already been moved
                    // in and recorded.
                    throw new UncheckedIOException(e);
                }
                catalog.delete(row.key());
                totalSize -= row.size();
                evictedMissTracker.recordRemoved(row.key(), row.size());
                LOG.debug("Evicted {} ({} bytes)", row.key(), row.size());
            }
        }
    }

    private Path fileOf(StoreKey key) {
        // The trust prefix gives a trusted and an untrusted key with the same text different
        // files, and the first two hex characters of the hash pick one of up to 256
        // subdirectories.
        String hash = Hashing.sha256().hashString((key.isTrusted() ? "t:" : "u:") + key.asString(), StandardCharsets.UTF_8).toString();
        return entriesDir.resolve(hash.substring(0, 2)).resolve(hash);
    }
}
