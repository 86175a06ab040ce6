/*
 * Checks that the project mapping service retries a failed mapping write in later flushes, drops
 * it after three attempts, and still writes the other mapping. The DAO is made to fail every
 * insert for public id "p". A second service over the same database then loads the stored mappings
 * on start and hands out further ids. Each step runs through `run`, which waits for its execution
 * to end, so the steps happen strictly in order on the one-thread controller.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torronix.edge.node.project.BuildCacheNodeProjectMappingService;
import com.torronix.edge.node.store.ImmutableBuildCacheNodeConfig;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ratpack.exec.ExecController;
import ratpack.exec.Execution;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.internal.DefaultExecController;
import ratpack.func.Action;

class ProjectMappingRulesTest {

    @TempDir
    Path dir;

    /**
     * Forks an execution and blocks until it completes. An error in it, such as a failed
     * assertion, completes the future exceptionally, so `get` rethrows it wrapped and fails the
     * test. `get` throws a timeout exception after five seconds.
     */
    static void run(ExecController controller, Action<Execution> action) throws Exception {
        var done = new CompletableFuture<Void>();
        controller.fork().onError(done::completeExceptionally).onComplete(e -> done.complete(null)).start(action);
        done.get(5, TimeUnit.SECONDS);
    }

    static BuildCacheNodeProjectMappingService service(ProjectMappingDao dao, ExecController controller) {
        // Both services in this test get the same catalog, which always answers with the
        // one-element set {2}.
        Catalog<StoreEntry> catalog = () -> Promise.value(Set.of(2));
        return new BuildCacheNodeProjectMappingService(dao, catalog, ImmutableBuildCacheNodeConfig.builder().build(), controller);
    }

    @Test
    void retriesAFailedWriteThenDropsItAndReadsTheWrittenOnesBackAtStart() throws Exception {
        var failures = new AtomicInteger();
        var database = NodeDatabase.open(dir);
        var failingDao = new ProjectMappingDao(database.dataSource()) {
            @Override
            public Operation insert(MappingRow row) {
                // Only inserts for "p" fail. Each attempt bumps the counter before throwing, so
                // the counter counts write attempts, not flushes.
                return !row.publicId().equals("p") ? super.insert(row) : Operation.of(() -> {
                    failures.incrementAndGet();
                    throw new SQLException("refused");
                });
            }
        };
        try (ExecController controller = new DefaultExecController(1)) {
            var service = service(failingDao, controller);
            // p is requested with internal id 7 and q with none. q must get id 2, checked inside
            // the execution so a mismatch fails `run`.
            run(controller, e -> service.getOrCreateReferenceId(ProjectReference.of("p", 7))
                .flatMap(p -> service.getOrCreateReferenceId(ProjectReference.of("q", null))).then(q -> assertEquals(2, q)));

            // three attempts for p, each in its own flush, then p is dropped; q is written all the same
            for (int i = 0; i < 4; i++) {
                run(controller, e -> service.runIteration());
            }
            // Exactly three attempts although four flushes ran, so the fourth flush no longer
            // tries p.
            assertEquals(3, failures.get());
            assertEquals(Optional.empty(), service.findReferenceId("p"));

            // A plain DAO on the same data source, so this service sees only rows that were
            // actually written.
            var restarted = service(new ProjectMappingDao(database.dataSource()), controller);
            run(controller, e -> restarted.onStart(null));
            assertEquals(Optional.of(ProjectReference.of("q", null)), restarted.findByReferenceId(2));
            // new ids continue after the highest stored one
            run(controller, e -> restarted.getOrCreateReferenceId(ProjectReference.of("r", 5)).then(r -> assertEquals(3, r)));
            // a complete project under another internal id is remapped, and the new id is returned
            run(controller, e -> restarted.getOrCreateReferenceId(ProjectReference.of("r", 6)).then(r -> assertEquals(4, r)));
            // After the remapping, public id r resolves to the new id 4, not 3.
            assertEquals(Optional.of(4), restarted.findReferenceId("r"));
            restarted.onStop(null);
        }
    }
}
