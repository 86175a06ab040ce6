/*
 * Starts real edge nodes on a temporary data directory and drives the cache API over loopback HTTP
 * with java.net.http, checking status codes, bodies, headers and Micrometer counters. Nodes are
 * launched either through start, which writes conf/config.json first, or through startOnPort,
 * which builds the whole command line for a fixed port. Each test stops every node it started in a
 * finally block. Some tests rewrite config.json while the node runs and then poll with await until
 * the node answers under the new rules.
 */
package com.torronix.edge.node.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import com.torronix.enterprise.edgenode.CliContext;
import com.torronix.enterprise.edgenode.DataDirResolver;
import com.torronix.enterprise.edgenode.PeerDiscoveryEndpointGroup;
import com.torronix.stubs.controller.ControllerStandIn;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;


/**
 * The cache API jobs through a started node, with the CLI's User-Agent.
 */
class CacheApiJobsTest {

    /**
     * Sent as the User-Agent on every cache request here, both through get and put and in the
     * direct send calls.
     */
    static final String CLI = "develocity-artifact-cache/1.4.0";

    /**
     * JUnit gives each test its own fresh directory; most tests use it as the data directory, and
     * the peer test uses its a/ and b/ subdirectories for two nodes.
     */
    @TempDir
    Path dir;


    /**
     * Headers are passed as alternating name and value strings. A null body sends no body, as GET
     * and HEAD need.
     */
    static HttpResponse<byte[]> send(EdgeNode node, String method, String path, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.apiPort() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // HttpRequest.Builder.headers rejects an empty array, so it is only called when at least
        // one pair was given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        // Uses a new client for each call and reads the whole body into a byte array, which comes
        // back empty for HEAD.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * The config is written before startup so the node reads it when it starts; it overwrites any
     * earlier file, so a restart with "{}" begins again from an empty config.
     */
    static EdgeNode start(Path dataDir, String config, String... args) throws Exception {
        Files.createDirectories(dataDir.resolve("conf"));
        Files.writeString(dataDir.resolve("conf/config.json"), config);
        return EdgeNodeMainTest.startNode(dataDir, List.of(args));
    }

    /**
     * Uses a fixed port rather than 0 because the advertised address, which carries the port, has
     * to be known before start. The metrics port 0 lets the system choose one. The caller's args
     * come after these defaults.
     */
    static EdgeNode startOnPort(Path dataDir, int port, String... args) throws Exception {
        EdgeNodeMain main = new EdgeNodeMain();
        List<String> all = new ArrayList<>(List.of("--data-dir", dataDir.toString(), "--bind-address", "127.0.0.1", "--port", String.valueOf(port),
            "--metrics-port", "0", "--advertised-address", "http://127.0.0.1:" + port));
        all.addAll(List.of(args));
        new CommandLine(main).parseArgs(all.toArray(String[]::new));
        CliContext context = new CliContext(dataDir, System.getProperties(), new CliContext.Console(System.out));
        return EdgeNode.start(main.config(DataDirResolver.resolveDirectories(context, false, main.dataDir, null, Duration.ofSeconds(10), false)), main.environment);
    }

    static HttpResponse<byte[]> get(EdgeNode node, String key) throws Exception {
        return send(node, "GET", "/artifact-cache/cache/" + key, null, "User-Agent", CLI);
    }

    static int put(EdgeNode node, String key, byte[] content, String... headers) throws Exception {
        List<String> all = new ArrayList<>(List.of("User-Agent", CLI));
        all.addAll(List.of(headers));
        return send(node, "PUT", "/artifact-cache/cache/" + key, content, all.toArray(String[]::new)).statusCode();
    }

    /**
     * Looks the counter up by name in the node's Prometheus registry. A counter that was never
     * registered reads as 0, so an assertion of 0 also passes when the counter is absent.
     */
    static double counter(EdgeNode node, String name) {
        var counter = node.injector().getInstance(PrometheusMeterRegistry.class).find(name).counter();
        return counter == null ? 0 : counter.count();
    }

    @Test
    void storesAndServesEntriesAndRefusesBadStores() throws Exception {
        // The config sets maxEntrySize to 1MiB (1,048,576 bytes, which the max-entry-size header
        // echoes), requires an identity, and blocks keys under bad/ with a rule named no-bad.
        EdgeNode node = start(dir, """
            {"cacheControl": {"maxEntrySize": "1MiB"},
             "blockRules": {"requireIdentity": true, "rules": [{"name": "no-bad", "keyPrefix": "bad/"}]}}""");
        try {
            // 300,000 bytes from a fixed seed: under the 1MiB limit and the same on every run.
            byte[] content = new byte[300_000];
            new Random(1).nextBytes(content);
            assertEquals(200, put(node, "a/b/c", content));
            HttpResponse<byte[]> served = get(node, "a/b/c");
            assertEquals(200, served.statusCode());
            assertArrayEquals(content, served.body());
            // The "local" description shows the hit came from the node's own store.
            assertEquals("edge-load;desc=\"local\"", served.headers().firstValue("Server-Timing").orElseThrow());
            assertEquals("1048576", served.headers().firstValue("X-Universal-Cache-Max-Entry-Size").orElseThrow());
            // One successful PUT leaves exactly one file under entries.
            assertEquals(1, Files.list(dir.resolve("entries")).count());
            assertEquals(404, get(node, "a/b/d").statusCode());
            HttpResponse<byte[]> head = send(node, "HEAD", "/artifact-cache/cache/a/b/c", null, "User-Agent", CLI);
            assertEquals(200, head.statusCode());
            assertEquals("300000", head.headers().firstValue("Content-Length").orElseThrow());
            assertEquals(0, head.body().length);
            assertEquals(404, send(node, "HEAD", "/artifact-cache/cache/a/b/d", null, "User-Agent", CLI).statusCode());

            // A key containing "..", an entry type with a space and "!", and an identity with a
            // space are each answered with 400 before any rule is checked.
            assertEquals(400, put(node, "a/../c", content));
            assertEquals(400, put(node, "a/c", content, "X-Universal-Cache-Entry-Type", "Bad Type!"));
            assertEquals(400, put(node, "a/c", content, "X-Universal-Cache-Entry-Type", "manifest", "X-Universal-Cache-Entry-Identity", "no identity"));
            // (1 << 20) + 1 = 1,048,577 bytes, one byte over the limit, so the node answers 413
            // and still reports the limit.
            HttpResponse<byte[]> tooLarge = send(node, "PUT", "/artifact-cache/cache/a/big", new byte[(1 << 20) + 1], "User-Agent", CLI);
            assertEquals(413, tooLarge.statusCode());
            assertEquals("1048576", tooLarge.headers().firstValue("X-Universal-Cache-Max-Entry-Size").orElseThrow());
            // A body from ofInputStream has no known length, so the client sends it chunked
            // without a Content-Length, and the node answers 411.
            HttpRequest chunked = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.apiPort() + "/artifact-cache/cache/a/chunked"))
                .header("User-Agent", CLI).PUT(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(content))).build();
            assertEquals(411, HttpClient.newHttpClient().send(chunked, HttpResponse.BodyHandlers.discarding()).statusCode());

            // A key under bad/ gets 422, with the refusal reason and the matching rule's name in
            // the headers.
            HttpResponse<byte[]> blocked = send(node, "PUT", "/artifact-cache/cache/bad/x", content, "User-Agent", CLI);
            assertEquals(422, blocked.statusCode());
            assertEquals("BLOCKED_BY_RULE", blocked.headers().firstValue("X-Universal-Cache-Refusal-Reason").orElseThrow());
            assertEquals("no-bad", blocked.headers().firstValue("X-Universal-Cache-Refusal-Rule").orElseThrow());
            // Under requireIdentity, a manifest without an identity header is refused with 422;
            // the same PUT with an identity succeeds below.
            HttpResponse<byte[]> noIdentity = send(node, "PUT", "/artifact-cache/cache/m/1", content, "User-Agent", CLI, "X-Universal-Cache-Entry-Type", "manifest");
            assertEquals(422, noIdentity.statusCode());
            assertEquals("MISSING_IDENTITY", noIdentity.headers().firstValue("X-Universal-Cache-Refusal-Reason").orElseThrow());
            assertEquals(200, put(node, "m/2", content, "X-Universal-Cache-Entry-Type", "manifest", "X-Universal-Cache-Entry-Identity", "sha256:abc"));
        } finally {
            node.stop();
        }
    }

    @Test
    void servesARefusedEntryAsNotFoundAndFallsBackFromTrustedToUntrusted() throws Exception {
        // Both entries are stored first under an empty config, so they are untrusted and no rule
        // blocks bad/1 at store time.
        EdgeNode node = start(dir, "{}", "--response-chunk-size=8KiB");
        try {
            byte[] content = "untrusted".getBytes();
            assertEquals(200, put(node, "t/1", content));
            assertEquals(200, put(node, "bad/1", content));
            Files.writeString(dir.resolve("conf/config.json"), """
                {"requestTrust": {"trustedAddresses": ["127.0.0.0/8"]}, "blockRules": {"rules": [{"keyPrefix": "bad/"}]}}""");
            // The config is reloaded while the node runs, so this polls until bad/1, which is
            // already stored, answers 404 with the block reason.
            HttpResponse<byte[]> refused = await(() -> get(node, "bad/1"), 404);
            assertEquals("BLOCKED_BY_RULE", refused.headers().firstValue("X-Universal-Cache-Refusal-Reason").orElseThrow());
            // The loopback client is now trusted but t/1 has only its untrusted copy, so the node
            // falls back to it and reports the applied trust as untrusted.
            HttpResponse<byte[]> fallback = get(node, "t/1");
            assertEquals(200, fallback.statusCode());
            assertArrayEquals(content, fallback.body());
            assertEquals("untrusted", fallback.headers().firstValue("X-Universal-Cache-Applied-Trust").orElseThrow());

            // A PUT made while trusted stores a trusted copy, and that copy is served from then
            // on.
            assertEquals(200, put(node, "t/1", "trusted".getBytes()));
            assertArrayEquals("trusted".getBytes(), get(node, "t/1").body());
            assertEquals(200, put(node, "t/2", content));
            // This config drops the block rule and serves trusted entries only. t/2 was stored
            // while trusted, so it still answers 200. bad/1 was stored before any trusted address
            // was set, so it must answer 404.
            Files.writeString(dir.resolve("conf/config.json"), """
                {"requestTrust": {"trustedAddresses": ["127.0.0.1"], "trustedOnly": true}}""");
            await(() -> get(node, "t/2"), 200);
            await(() -> get(node, "bad/1"), 404);
        } finally {
            node.stop();
        }
    }

    /**
     * Lets await repeat the same request until its status changes.
     */
    interface Call {
        HttpResponse<byte[]> call() throws Exception;
    }

    /**
     * Makes up to 51 calls, 100 ms apart, which is about five seconds in all. It returns the first
     * response with the wanted status, and on the last call it asserts anyway, so a failure shows
     * the last status seen.
     */
    static HttpResponse<byte[]> await(Call call, int status) throws Exception {
        for (int i = 0; ; i++) {
            HttpResponse<byte[]> response = call.call();
            if (response.statusCode() == status || i == 50) {
                assertEquals(status, response.statusCode());
                return response;
            }
            Thread.sleep(100);
        }
    }

    @Test
    void looksUpTheLatestManifestUnderTheFirstMatchingPrefix() throws Exception {
        // The two PUTs below are the only entries under img/app/.
        EdgeNode node = start(dir, "{}");
        try {
            assertEquals(200, put(node, "img/app/1", "one".getBytes()));
            assertEquals(200, put(node, "img/app/2", "two".getBytes()));
            // The first prefix matches nothing, so the lookup moves on to img/app/ and returns
            // img/app/2, stored second. The matched key comes back in a header.
            HttpResponse<byte[]> latest = lookupLatest(node, "{\"prefixes\": [\"img/none/\", \"img/app/\"]}");
            assertEquals(200, latest.statusCode());
            assertArrayEquals("two".getBytes(), latest.body());
            assertEquals("img/app/2", latest.headers().firstValue("X-Matched-Image-Key").orElseThrow());
            // A prefix with no entries and an empty prefix list both give 404. A prefix without a
            // trailing slash and the bare "a" give 400.
            assertEquals(404, lookupLatest(node, "{\"prefixes\": [\"img/none/\"]}").statusCode());
            assertEquals(404, lookupLatest(node, "{\"prefixes\": []}").statusCode());
            assertEquals(400, lookupLatest(node, "{\"prefixes\": [\"img/app\"]}").statusCode());
            assertEquals(400, lookupLatest(node, "{\"prefixes\": [\"a\"]}").statusCode());
            // Eleven prefixes (ten repeated plus one) are refused with 400.
            assertEquals(400, lookupLatest(node, "{\"prefixes\": [" + "\"img/app/\",".repeat(10) + "\"img/app/\"]}").statusCode());
        } finally {
            node.stop();
        }
    }

    static HttpResponse<byte[]> lookupLatest(EdgeNode node, String body) throws Exception {
        return send(node, "POST", "/artifact-cache/cache/lookup-latest", body.getBytes(), "User-Agent", CLI, "Content-Type", "application/json");
    }

    @Test
    void countsMissesOnEvictedEntriesAcrossRestarts() throws Exception {
        // 1KiB is 1,024 bytes. Two 600-byte entries make 1,200 bytes, so storing e/2 evicts e/1,
        // and the miss on e/1 is counted as a recent-eviction miss of 600 bytes.
        EdgeNode node = start(dir, "{}", "--max-cache-size=1KiB");
        try {
            assertEquals(200, put(node, "e/1", new byte[600]));
            assertEquals(200, put(node, "e/2", new byte[600]));
            assertEquals(404, get(node, "e/1").statusCode());
            assertEquals(200, get(node, "e/2").statusCode());
            assertEquals(1, counter(node, "edge.capacity.recently.evicted.misses"));
            assertEquals(600, counter(node, "edge.capacity.recently.evicted.miss.bytes"));
        } finally {
            node.stop();
        }
        // Stopping the node writes the miss tracker's snapshot into the data directory.
        Path snapshot = dir.resolve("evicted-miss-tracker.bin");
        assertTrue(Files.exists(snapshot));

        // After a restart the registry starts fresh. The restored tracker still counts the e/1
        // miss as evicted, but the byte counter is expected to stay at 0.
        node = start(dir, "{}", "--max-cache-size=1KiB");
        try {
            EdgeNode restarted = node;
            await(() -> get(restarted, "e/1"), 404);
            assertEquals(1, counter(node, "edge.capacity.recently.evicted.misses"));
            assertEquals(0, counter(node, "edge.capacity.recently.evicted.miss.bytes"));
        } finally {
            node.stop();
        }

        byte[] corrupted = Files.readAllBytes(snapshot);
        // Flipping one bit in the saved snapshot makes it unreadable. On the next start the node
        // deletes the file and counts one snapshot failure; the loop waits up to about five
        // seconds for the deletion.
        corrupted[9] ^= 1;
        Files.write(snapshot, corrupted);
        node = start(dir, "{}", "--max-cache-size=1KiB");
        try {
            EdgeNode started = node;
            for (int i = 0; i < 50 && Files.exists(snapshot); i++) {
                Thread.sleep(100);
            }
            assertFalse(Files.exists(snapshot));
            assertEquals(1, counter(started, "edge.capacity.miss.tracker.snapshot.failures"));
        } finally {
            node.stop();
        }
    }

    @Test
    void loadsAMissFromAPeerThenFromTheParent() throws Exception {
        // Starts the parent controller in-process on a system-chosen port, knowing node ids a and
        // b. Only node a is started with --peering, and both nodes use the same parent address and
        // access key.
        var parent = new ControllerStandIn(0, "s3cret", Set.of("a", "b"), Duration.ofSeconds(15)).start();
        String address = "http://127.0.0.1:" + parent.port();
        EdgeNode a = startOnPort(dir.resolve("a"), 25904, "--peering", "--node-id", "a", "--parent-address", address, "--access-key", "s3cret");
        EdgeNode b = startOnPort(dir.resolve("b"), 25905, "--node-id", "b", "--parent-address", address, "--access-key", "s3cret");
        try {
            HttpRequest upload = HttpRequest.newBuilder(URI.create(address + "/edge/controller-api/upload/p/1"))
                .PUT(HttpRequest.BodyPublishers.ofString("from parent")).build();
            // The object exists only on the parent, so a's first GET loads it from there, and the
            // Server-Timing description names that source.
            assertEquals(200, HttpClient.newHttpClient().send(upload, HttpResponse.BodyHandlers.discarding()).statusCode());
            HttpResponse<byte[]> loaded = get(a, "p/1");
            assertEquals(200, loaded.statusCode());
            assertArrayEquals("from parent".getBytes(), loaded.body());
            assertTrue(loaded.headers().firstValue("Server-Timing").orElseThrow().endsWith(";desc=\"develocity\""));
            // The repeat GET is served from a's local store.
            assertEquals("edge-load;desc=\"local\"", get(a, "p/1").headers().firstValue("Server-Timing").orElseThrow());

            // q/1 exists only on b. The test waits until a's peer discovery lists exactly one
            // endpoint, then a's miss is loaded from b with the "peer" description.
            assertEquals(200, put(b, "q/1", "from b".getBytes()));
            ParentConnectionTest.await(() -> a.injector().getInstance(PeerDiscoveryEndpointGroup.class).endpoints().size() == 1);
            HttpResponse<byte[]> fromPeer = get(a, "q/1");
            assertEquals(200, fromPeer.statusCode());
            assertArrayEquals("from b".getBytes(), fromPeer.body());
            assertTrue(fromPeer.headers().firstValue("Server-Timing").orElseThrow().endsWith(";desc=\"peer\""));
        } finally {
            a.stop();
            b.stop();
            parent.stop();
        }
    }
}
