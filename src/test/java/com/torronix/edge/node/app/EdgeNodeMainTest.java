package com.torronix.edge.node.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.torronix.enterprise.edgenode.CliContext;
import com.torronix.enterprise.edgenode.DataDirResolver;
import com.torronix.enterprise.edgenode.EdgeNodeConfig2;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class EdgeNodeMainTest {

    @TempDir
    Path dir;

    /**
     * Starts a node as the command line does, on free loopback ports.
     */
    static EdgeNode startNode(Path dataDir, String... extraArgs) throws Exception {
        EdgeNodeMain main = new EdgeNodeMain();
        new CommandLine(main).parseArgs(java.util.stream.Stream.concat(java.util.stream.Stream.of(
            "--data-dir", dataDir.toString(), "--bind-address", "127.0.0.1", "--port", "0", "--metrics-port", "0"),
            java.util.Arrays.stream(extraArgs)).toArray(String[]::new));
        CliContext context = new CliContext(dataDir, System.getProperties(), new CliContext.Console(System.out));
        return EdgeNode.start(main.config(DataDirResolver.resolveDirectories(context, false, main.dataDir, null, Duration.ofSeconds(10), false)), main.environment);
    }

    @Test
    void startsAnswersOnTheApiPortAndStops() throws Exception {
        EdgeNode node = startNode(dir, "--max-cache-size=10GiB");
        try {
            assertEquals(10L << 30, node.injector().getInstance(EdgeNodeConfig2.class).maxCacheSize().orElseThrow().getBytes());
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.apiPort() + "/")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(404, response.statusCode());
        } finally {
            node.stop();
        }
    }

    @Test
    void dataDirThatIsAFileEndsStartWithTheErrorAndAdvice() throws Exception {
        Path file = Files.createFile(dir.resolve("data"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true));
        int exitCode;
        try {
            exitCode = new CommandLine(new EdgeNodeMain()).execute("--data-dir", file.toString());
        } finally {
            System.setOut(original);
        }
        assertEquals(1, exitCode);
        assertEquals("ERROR: Specified data directory '" + file + "' is a file.\n"
            + "Please specify a different path with --data-dir.\n", out.toString());
    }

    @Test
    void sizeOptionThatIsNoSizeIsRefused() {
        StringWriter err = new StringWriter();
        int exitCode = new CommandLine(new EdgeNodeMain()).setErr(new PrintWriter(err)).execute("--max-cache-size=ten");
        assertEquals(2, exitCode);
        assertTrue(err.toString().contains("Invalid value for option '--max-cache-size'"), err.toString());
    }
}
