/*
 * Tests EntryStore's size limit, its eviction order and its length checks against a real catalog
 * database in a temp dir. The store gets a 1000 limit, a DefaultCatalogDao over NodeDatabase, and
 * an EvictedMissTracker that remembers evicted keys. Ratpack promises from the store run on a
 * one-thread exec controller and are waited on through await. Entries are in-memory buffers whose
 * declared length is passed separately.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ratpack.exec.ExecController;
import ratpack.exec.Promise;
import ratpack.exec.internal.DefaultExecController;
import ratpack.stream.Streams;

class EntryStoreRulesTest {

    @TempDir
    Path dir;

    @Test
    void evictsTheLeastRecentlyUsedEntryAndRejectsWrongLengthsAndEntriesOverTheMaximum() throws Exception {
        var layout = EdgeLayout.create(dir, Optional.empty(), DirectoryValidationSettings.of(Duration.ofSeconds(5), false));
        var catalog = new DefaultCatalogDao(NodeDatabase.open(dir).dataSource());
        var registry = new SimpleMeterRegistry();
        var tracker = new EvictedMissTracker(1000, registry, Clock.systemUTC());
        // The 1000 passed here is the limit the test works against. 400 + 400 fits, but one more
        // 400 would reach 1200, so storing c must evict an entry, and an entry of 1001 is refused.
        var store = new EntryStore(layout, Optional.of(1000L), catalog, tracker, new BlockRuleEnforcer(new ConfigurationService(layout), registry), Clock.systemUTC());
        StoreKey a = StoreKey.parse("k/a"), b = StoreKey.parse("k/b"), c = StoreKey.parse("k/c");
        try (ExecController controller = new DefaultExecController(1)) {
            assertInstanceOf(StoreResult.Stored.class, await(controller, store.store(entry(a, 400, 400))));
            assertInstanceOf(StoreResult.Stored.class, await(controller, store.store(entry(b, 400, 400))));
            // Looking up a makes it recently used, so b is the least recently used entry when c
            // arrives.
            assertTrue(await(controller, store.<Boolean>lookup(a, lookup -> Promise.value(lookup.isHit()))));
            assertInstanceOf(StoreResult.Stored.class, await(controller, store.store(entry(c, 400, 400))));
            assertTrue(catalog.find(a).isPresent() && catalog.find(c).isPresent());
            assertFalse(catalog.find(b).isPresent());
            // The evicted key b is recorded in the miss tracker, while the kept key a is not.
            assertTrue(tracker.wasRecentlyEvicted(List.of(b)));
            assertFalse(tracker.wasRecentlyEvicted(List.of(a)));

            StoreKey d = StoreKey.parse("k/d");
            // A real length of 10 with a declared length of 11 or of 9 is refused in either
            // direction. 1001 is refused for being one over the limit. None of these reach the
            // catalog or evict a or c.
            assertInstanceOf(StoreResult.Rejected.class, await(controller, store.store(entry(d, 10, 11))));
            assertInstanceOf(StoreResult.Rejected.class, await(controller, store.store(entry(d, 10, 9))));
            assertInstanceOf(StoreResult.Rejected.class, await(controller, store.store(entry(d, 1001, 1001))));
            assertFalse(catalog.find(d).isPresent());
            assertTrue(catalog.find(a).isPresent() && catalog.find(c).isPresent());
            // Refused writes leave no files behind in the layout's temp dir.
            try (var temp = Files.list(layout.tempDir())) {
                assertEquals(0, temp.count());
            }
        }
    }

    private static SubmittedEntry entry(StoreKey key, int length, long declared) {
        // The content is one zero-filled buffer of the given length. declared is a separate
        // argument so that it can disagree with the real content length.
        return new SubmittedEntry(key, Streams.publish(List.of(Unpooled.wrappedBuffer(new byte[length]))).bindExec(), new EntryMetadata(Instant.now(), null, null), declared);
    }

    private static <T> T await(ExecController controller, Promise<T> promise) throws Exception {
        var result = new CompletableFuture<T>();
        // Forks an execution that subscribes to the promise and completes the future with its
        // value or its error. The ten second get stops a promise that never completes from hanging
        // the test.
        controller.fork().onError(result::completeExceptionally).start(e -> promise.then(result::complete));
        return result.get(10, TimeUnit.SECONDS);
    }
}
