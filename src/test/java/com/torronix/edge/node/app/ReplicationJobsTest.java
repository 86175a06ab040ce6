/*
 * Drives one node that replicates from a ControllerStandIn and judges the outcome from outside.
 * The outcome is read from meter values in the node's Prometheus registry, files under the entries
 * folder of the data directory, and rows in project_mapping. Each step changes the parent or the
 * node, then waits with ParentConnectionTest.await until those readings settle. The start, put and
 * get helpers come from CacheApiJobsTest.
 */
package com.torronix.edge.node.app;

import static com.torronix.edge.node.app.CacheApiJobsTest.get;
import static com.torronix.edge.node.app.CacheApiJobsTest.put;
import static com.torronix.edge.node.app.ParentConnectionTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torronix.stubs.controller.ControllerStandIn;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Catalog replication, preemptive copies, project mappings and uploads through a node that
 * replicates from the parent stand-in.
 */
class ReplicationJobsTest {

    @TempDir
    Path dir;

    /**
     * Sends the request to the parent's controller API with the body "content of " plus the path,
     * and returns only the status code.
     */
    static int parent(String method, String address, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address + "/edge/controller-api/" + path))
            .method(method, HttpRequest.BodyPublishers.ofString("content of " + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /**
     * Answers the raw body of the parent's entry listing; the key checks are plain substring
     * matches.
     */
    static String catalogKeys(String address) {
        return unchecked(() -> HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(address + "/edge/controller-api/entries")).build(),
            HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Wraps checked exceptions in IllegalStateException so the helpers fit inside await's
     * BooleanSupplier lambdas.
     */
    static <T> T unchecked(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static double meter(EdgeNode node, String name, String... tags) {
        var registry = node.injector().getInstance(PrometheusMeterRegistry.class);
        Gauge gauge = registry.find(name).tags(tags).gauge();
        var counter = registry.find(name).tags(tags).counter();
        // A gauge is read first, then a counter; a meter not yet registered reads 0, so await
        // keeps polling instead of failing.
        return gauge != null ? gauge.value() : counter == null ? 0 : counter.count();
    }

    static long localEntries(Path dataDir) {
        return unchecked(() -> {
            // Counts regular files only, not directories; try-with-resources closes the walk's
            // stream.
            try (Stream<Path> files = Files.walk(dataDir.resolve("entries"))) {
                return files.filter(Files::isRegularFile).count();
            }
        });
    }

    static int mappings(EdgeNode node) {
        return unchecked(() -> {
            try (Connection connection = node.injector().getInstance(DataSource.class).getConnection();
                 ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM project_mapping")) {
                // COUNT(*) always yields exactly one row, so a single next() reaches it.
                count.next();
                return count.getInt(1);
            }
        });
    }

    @Test
    void replicatesTheParentCatalogCopiesAheadAndUploads() throws Exception {
        var standIn = new ControllerStandIn(0, "s3cret", Set.of("a"), Duration.ofSeconds(15), Duration.ofSeconds(1)).start();
        int port = standIn.port();
        String address = "http://127.0.0.1:" + port;
        // Three manifests plus one plain entry give the parent a catalog of four entries.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, parent("PUT", address, "upload/img/" + i, "X-Universal-Cache-Entry-Type", "manifest"));
        }
        assertEquals(200, parent("PUT", address, "upload/plain/1"));
        EdgeNode node = CacheApiJobsTest.start(dir, """
            {"node2NodeReplication": {"catalogSnapshotManifestBackfill": true, "maxConcurrentPreemptiveCopies": 1},
             "edgeNode": {"maxPreemptiveCopyBacklog": 1},
             "buildCacheNode": {"projectMappingPersistInterval": "PT0.2S"}}""",
            "--node-id", "a", "--parent-address", address, "--access-key", "s3cret", "--replication");
        // The array holds the current parent, so the finally block stops the restarted instance
        // when the first one has been replaced.
        var parent = new ControllerStandIn[] {standIn};
        try {
            // the synced catalog; of three manifests one is copied, one waits and one is rejected
            await(() -> meter(node, "edge.replication.parent.catalog.size") == 4);
            await(() -> meter(node, "edge.replication.preemptive.rejected", "cause", "MANIFEST_BACKLOG_FULL") == 1);
            await(() -> localEntries(dir) == 2);

            // an entry stored on the node is uploaded, listed by the parent and comes back as ADD
            assertEquals(200, put(node, "local/1", "stored here".getBytes()));
            await(() -> catalogKeys(address).contains("local/1"));
            await(() -> meter(node, "edge.replication.parent.catalog.size") == 5);

            // a manifest added at the parent is copied ahead of demand and served locally
            assertEquals(200, parent("PUT", address, "upload/img/new", "X-Universal-Cache-Entry-Type", "manifest"));
            // The new manifest is copied without any request for it, taking the local file count
            // from 2 to 4.
            await(() -> localEntries(dir) == 4);
            // The Server-Timing header shows the entry was loaded from the node's local store.
            assertEquals("edge-load;desc=\"local\"", get(node, "img/new").headers().firstValue("Server-Timing").orElseThrow());
            assertEquals(200, parent("DELETE", address, "entries/plain/1"));
            assertEquals(200, parent("POST", address, "purge/img/new"));
            // Deleting the plain entry and purging the new manifest takes the catalog back to 4
            // and removes the purged copy locally, leaving 3 files.
            await(() -> meter(node, "edge.replication.parent.catalog.size") == 4 && localEntries(dir) == 3);

            // a non-default project gets a mapping, written in the background
            assertEquals(200, parent("PUT", address, "upload/p/1?project=p&internalProjectId=3"));
            await(() -> mappings(node) == 1);

            // a parent that no longer knows the token (a new run) refuses it, and the node syncs again
            standIn.stop();
            // The restart reuses the same port so the node's configured address still reaches it;
            // the new parent's catalog holds only the entry uploaded next, so the size drops to 1.
            parent[0] = new ControllerStandIn(port, "s3cret", Set.of("a"), Duration.ofSeconds(15), Duration.ofSeconds(1)).start();
            assertEquals(200, parent("PUT", address, "upload/after/1"));
            await(() -> meter(node, "edge.replication.parent.catalog.size") == 1);
        } finally {
            node.stop();
            parent[0].stop();
        }
    }
}
