package com.torronix.edge.node.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.torronix.enterprise.edgenode.LookupResult;
import com.torronix.enterprise.edgenode.ReplicationSource;
import com.torronix.enterprise.edgenode.UniversalCacheModule;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ratpack.exec.Promise;

/**
 * The cache API jobs through a started node, with the CLI's User-Agent.
 */
class CacheApiJobsTest {

    static final String CLI = "develocity-artifact-cache/1.4.0";

    @TempDir
    Path dir;

    static final Module[] MODULES = {new UniversalCacheModule(), new AbstractModule() {
        @Override
        protected void configure() {
            bind(Clock.class).toInstance(Clock.systemUTC());
            bind(ReplicationSource.class).toInstance(key -> Promise.value(LookupResult.notFound()));
        }
    }};

    static HttpResponse<byte[]> send(EdgeNode node, String method, String path, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.apiPort() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void storesAndServesAnEntry() throws Exception {
        EdgeNode node = EdgeNodeMainTest.startNode(dir, List.of(), MODULES);
        try {
            byte[] content = new byte[300_000];
            new Random(1).nextBytes(content);
            assertEquals(200, send(node, "PUT", "/artifact-cache/cache/a/b/c", content, "User-Agent", CLI).statusCode());
            HttpResponse<byte[]> served = send(node, "GET", "/artifact-cache/cache/a/b/c", null, "User-Agent", CLI);
            assertEquals(200, served.statusCode());
            assertArrayEquals(content, served.body());
            assertEquals(404, send(node, "GET", "/artifact-cache/cache/a/b/d", null, "User-Agent", CLI).statusCode());
            assertEquals(403, send(node, "GET", "/artifact-cache/cache/a/b/c", null).statusCode());
        } finally {
            node.stop();
        }
    }
}
