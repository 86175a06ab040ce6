/*
 * Exercises the node's management port and the features that follow conf/config.json in the data
 * directory: JFR recording, the UI behind Basic credentials, Prometheus metrics and public
 * metrics. Tests write the file, start a node, then rewrite the file and poll with await until the
 * node's answer changes. Requests go through one shared HttpClient with empty bodies and come back
 * as raw bytes, decoded as UTF-8 where text is compared.
 */
package com.torronix.edge.node.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagementPortTest {

    @TempDir
    Path dir;

    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Creates conf if needed and replaces the whole file on each call, so every write states the
     * full config.
     */
    private void writeConfig(String json) throws Exception {
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/config.json"), json);
    }

    private HttpResponse<byte[]> send(String method, int port, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).method(method, HttpRequest.BodyPublishers.noBody());
        // Headers come as name and value pairs; the builder is only called when some are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    // Retries until the response says what is expected, as the node reads its file every second.
    private HttpResponse<byte[]> await(String expected, String method, int port, String path) throws Exception {
        HttpResponse<byte[]> response = send(method, port, path);
        // At most 51 requests with 100 ms pauses, about five seconds. The last response is
        // returned even if it never matched, so the caller's assertion reports the failure.
        for (int i = 0; i < 50 && !text(response).contains(expected); i++) {
            Thread.sleep(100);
            response = send(method, port, path);
        }
        return response;
    }

    @Test
    void jfrRecordingFollowsTheFeatureOnBothPorts() throws Exception {
        // A "ui" section with no features leaves JFR off, and both ports answer the same not-found
        // text.
        writeConfig("{\"ui\": {}}");
        EdgeNode node = EdgeNodeMainTest.startNode(dir);
        try {
            HttpResponse<byte[]> off = send("POST", node.apiPort(), "/jfr-mark?value=x");
            assertEquals(404, off.statusCode());
            assertEquals("No active JFR recording found", text(off));
            assertEquals("No active JFR recording found", text(send("GET", node.managementPort(), "/download-jfr")));

            writeConfig("{\"ui\": {}, \"features\": {\"jfrRecording\": true}}");
            // The first mark may arrive before the new file is read, so the test polls until
            // "Marked"; the ts value is given as epoch millis.
            assertEquals(200, await("Marked", "POST", node.apiPort(), "/jfr-mark?value=build-42&ts=1700000000000").statusCode());
            assertEquals("Marked", text(send("POST", node.managementPort(), "/jfr-mark?value=mgmt")));
            // A ts that is not a number is refused with 400 and the expected format.
            HttpResponse<byte[]> badTs = send("POST", node.managementPort(), "/jfr-mark?value=x&ts=soon");
            assertEquals(400, badTs.statusCode());
            assertEquals("Invalid 'ts' format: must be epoch millis", text(badTs));
            // Giving start together with duration is refused with 400.
            assertEquals(400, send("GET", node.apiPort(), "/download-jfr?duration=PT1M&start=0").statusCode());

            // Each port's download is gzip-compressed JFR data, unzipped to a file; its Mark
            // events must hold the values marked through both ports, so both ports use the same
            // recording.
            for (int port : new int[] {node.apiPort(), node.managementPort()}) {
                HttpResponse<byte[]> download = send("GET", port, "/download-jfr?duration=PT5M");
                assertEquals(200, download.statusCode());
                Path file = dir.resolve("recording-" + port + ".jfr");
                Files.write(file, new GZIPInputStream(new ByteArrayInputStream(download.body())).readAllBytes());
                assertTrue(RecordingFile.readAllEvents(file).stream()
                    .filter(event -> event.getEventType().getName().equals("com.torronix.edge.node.Mark"))
                    .map((RecordedEvent event) -> event.getString("value"))
                    .toList().containsAll(java.util.List.of("build-42", "mgmt")));
            }

            writeConfig("{\"ui\": {}, \"features\": {\"jfrRecording\": false}}");
            // Turning the feature off ends the recording, and downloads fall back to 404.
            assertEquals(404, await("No active", "GET", node.apiPort(), "/download-jfr").statusCode());
        } finally {
            node.stop();
        }
    }

    @Test
    void uiAsksForCredentialsFallsThroughWithoutThemAndIsMissingWithoutSection() throws Exception {
        // A credentials section under "ui" puts the UI and JFR download behind Basic
        // authentication.
        writeConfig("{\"ui\": {\"credentials\": {\"username\": \"admin\", \"password\": \"s3cret\"}}}");
        // The node name holds angle brackets so the page shows it HTML-escaped, as &lt; and &gt;.
        EdgeNode node = EdgeNodeMainTest.startNode(dir, "--node-name", "Edge <one>");
        try {
            int port = node.managementPort();
            HttpResponse<byte[]> challenge = send("GET", port, "/");
            assertEquals(401, challenge.statusCode());
            assertTrue(challenge.headers().firstValue("WWW-Authenticate").orElseThrow().startsWith("Basic "));
            assertEquals(401, send("GET", port, "/", "Authorization", basic("admin:wrong")).statusCode());
            HttpResponse<byte[]> page = send("GET", port, "/", "Authorization", basic("admin:s3cret"));
            assertEquals(200, page.statusCode());
            assertTrue(text(page).contains("<dd>Edge &lt;one&gt;</dd>"), text(page));
            // /internal-health answers without credentials, while /download-jfr still asks for
            // them.
            assertEquals(200, send("GET", port, "/internal-health").statusCode());
            assertEquals(401, send("GET", port, "/download-jfr").statusCode());

            // Without credentials the UI page is gone (404), and /download-jfr reaches the JFR
            // handler, which says no recording is active.
            writeConfig("{\"ui\": {}}");
            assertEquals(404, await("No active", "GET", port, "/download-jfr").statusCode());
            assertEquals(404, send("GET", port, "/").statusCode());

            // With no "ui" section at all, /download-jfr gets a plain Not Found, while
            // /internal-health is still served.
            writeConfig("{}");
            assertEquals(404, await("Not Found", "GET", port, "/download-jfr").statusCode());
            assertEquals(200, send("GET", port, "/internal-health").statusCode());
        } finally {
            node.stop();
        }
    }

    private static String basic(String credentials) {
        // For example "admin:s3cret" becomes "Basic " followed by the Base64 of its UTF-8 bytes.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void metricsScrapeAndPublicMetricsInProdOnly() throws Exception {
        // Public metrics list one metric by name and one group by prefix, and relabel "state" as
        // "threadState".
        writeConfig("{\"buildCacheNode\": {\"tempDirSizeThreshold\": \"PT0.2S\"},"
            + " \"publicMetrics\": {\"metricNames\": [\"edge.tempdir.size\"], \"metricGroups\": [\"jvm.threads\"], \"metricLabels\": {\"state\": \"threadState\"}}}");
        EdgeNode node = EdgeNodeMainTest.startNode(dir);
        try {
            // One request to each endpoint gives each per-endpoint payload counter a count of 1;
            // the check-in request is refused with 403 because the node has no private key.
            send("POST", node.apiPort(), "/jfr-mark");
            assertEquals(403, send("GET", node.apiPort(), "/artifact-cache/check-in").statusCode());
            // A 1234-byte file in tmp must show up as the temp-directory gauge value 1234.0 once
            // the node has measured it.
            Files.write(dir.resolve("tmp/blob"), new byte[1234]);
            String metrics = text(await("} 1234.0", "GET", node.managementPort(), "/metrics"));
            for (String name : new String[] {"jvm_memory_used_bytes", "process_files_open_files", "netty_allocator_memory_used",
                "netty_eventexecutor_tasks_pending", "armeria_server_connections", "edge_http_server_response_payload_size_bytes_count",
                "edge_startup_duration_seconds", "edge_tempdir_size_bytes{edge_identifier=\"edge-node\",edge_instance="}) {
                assertTrue(metrics.contains(name), name);
            }
            // (?s) lets . cross line breaks, so the whole scrape is matched in one pass.
            assertTrue(metrics.matches("(?s).*edge_tempdir_size_bytes\\{[^}]*} 1234.0.*"), metrics);
            assertTrue(metrics.matches("(?s).*edge_http_server_request_payload_size_bytes_count\\{[^}]*endpoint=\"/jfr-mark\"} 1.*"), metrics);
            assertTrue(metrics.matches("(?s).*edge_http_server_response_payload_size_bytes_count\\{[^}]*endpoint=\"/artifact-cache/check-in\"} 1.*"), metrics);

            String publicMetrics = text(send("GET", node.managementPort(), "/public-metrics"));
            // The named metric comes first with empty labels; the jvm.threads group carries the
            // renamed threadState label, and metrics outside the list, such as jvm.memory, are
            // left out.
            assertTrue(publicMetrics.startsWith("[{\"name\":\"edge.tempdir.size\",\"labels\":{},\"values\":{\"value\":1234.0}}"), publicMetrics);
            assertTrue(publicMetrics.contains("\"labels\":{\"threadState\":\"runnable\"}"), publicMetrics);
            assertTrue(!publicMetrics.contains("jvm.memory"), publicMetrics);
        } finally {
            node.stop();
        }
        // The same data directory started in DEV answers 404 on /public-metrics, so that endpoint
        // exists only in the default environment.
        EdgeNode dev = EdgeNodeMainTest.startNode(dir, "--environment", "DEV");
        try {
            assertEquals(404, send("GET", dev.managementPort(), "/public-metrics").statusCode());
        } finally {
            dev.stop();
        }
    }
}
