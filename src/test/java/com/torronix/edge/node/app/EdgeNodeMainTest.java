/*
 * Starts edge nodes through EdgeNodeMain's option parsing and checks both the running node and the
 * command line's failure paths. startNode parses options with picocli into an EdgeNodeMain,
 * resolves the data directory, builds the config and starts an EdgeNode with optional extra Guice
 * modules. The other test classes in this package reuse startNode. Each test that starts a node
 * stops it in a finally block, so its ports and database are released even when an assertion
 * fails. The failure tests instead run the whole command through CommandLine.execute and check its
 * exit code and printed text.
 */
package com.torronix.edge.node.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.torronix.enterprise.edgenode.CliContext;
import com.torronix.enterprise.edgenode.DataDirResolver;
import com.torronix.enterprise.edgenode.EdgeNodeAppContext;
import com.torronix.enterprise.edgenode.NodeDatabase;

import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.RepairResult;
import org.flywaydb.core.api.output.ValidateResult;
import org.flywaydb.core.internal.util.CommandExtensionUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class EdgeNodeMainTest {

    /**
     * JUnit gives each test a fresh empty directory, which serves as the node's data directory so
     * that no two tests share files or a database.
     */
    @TempDir
    Path dir;

    /**
     * Starts a node as the command line does, on free loopback ports.
     */
    static EdgeNode startNode(Path dataDir, String... extraArgs) throws Exception {
        // Delegates with no extra Guice modules.
        return startNode(dataDir, List.of(extraArgs));
    }

    /**
     * Options in extraArgs come after the fixed loopback and port options; each module is handed
     * to EdgeNode.start along with the node's own, so a test can add bindings such as extra span
     * processors.
     */
    static EdgeNode startNode(Path dataDir, List<String> extraArgs, Module... modules) throws Exception {
        EdgeNodeMain main = new EdgeNodeMain();
        // Port 0 lets the operating system pick free ports for the API and metrics servers, so
        // nodes in parallel tests never clash; tests read the real ports back through apiPort()
        // and managementPort().
        List<String> args = new ArrayList<>(List.of("--data-dir", dataDir.toString(), "--bind-address", "127.0.0.1", "--port", "0", "--metrics-port", "0"));
        args.addAll(extraArgs);
        // parseArgs only fills the fields of main and does not run the command, which is why the
        // config is built and the node started by hand below.
        new CommandLine(main).parseArgs(args.toArray(String[]::new));
        // The context reads the real system properties and prints to standard output; its resolved
        // directories feed main.config, and the parsed environment goes to EdgeNode.start
        // unchanged.
        CliContext context = new CliContext(dataDir, System.getProperties(), new CliContext.Console(System.out));
        return EdgeNode.start(main.config(DataDirResolver.resolveDirectories(context, false, main.dataDir, null, Duration.ofSeconds(10), false)), main.environment, modules);
    }

    @Test
    void startsAnswersOnTheApiPortAndStops() throws Exception {
        EdgeNode node = startNode(dir, "--max-cache-size=10GiB");
        try {
            // 10L << 30 is 10 × 2^30 = 10,737,418,240 bytes, so this checks that "10GiB" is read
            // in binary units.
            assertEquals(10L << 30, node.injector().getInstance(EdgeNodeAppContext.class).maxCacheSize().orElseThrow().getBytes());
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.apiPort() + "/")).build(), HttpResponse.BodyHandlers.ofString());
            // No route answers "/" on the API port, so a 404 is enough to show the server is
            // listening and answering.
            assertEquals(404, response.statusCode());
        } finally {
            node.stop();
        }
    }

    @Test
    void flywayCommandsRunOnTheNodesDatabase() throws Exception {
        EdgeNode node = startNode(dir);
        try {
            // The Flyway configuration comes from the node's own NodeDatabase, so the commands act
            // on the database the node just migrated.
            Configuration flyway = node.injector().getInstance(NodeDatabase.class).flywayConfiguration();
            assertTrue(((ValidateResult) CommandExtensionUtils.runCommandExtension(flyway, "validate", List.of())).validationSuccessful);
            assertInstanceOf(RepairResult.class, CommandExtensionUtils.runCommandExtension(flyway, "repair", List.of()));
            // Any flag passed to repair is refused, and the message lists the flags it was given.
            FlywayException refused = assertThrows(FlywayException.class, () -> CommandExtensionUtils.runCommandExtension(flyway, "repair", List.of("-x")));
            assertEquals("repair does not accept flags: [-x]", refused.getMessage());
        } finally {
            node.stop();
        }
    }

    @Test
    void spanProcessorThatThrowsDoesNotBreakTheNodesTracing() throws Exception {
        List<String> seen = new ArrayList<>();
        // Binds two processors into the SpanProcessor set: one with no list, which throws on every
        // callback, and one that records. The span must still reach the recording processor at
        // both start and end.
        EdgeNode node = startNode(dir, List.of(), binder -> {
            Multibinder<SpanProcessor> processors = Multibinder.newSetBinder(binder, SpanProcessor.class);
            processors.addBinding().toInstance(new Recording(null));
            processors.addBinding().toInstance(new Recording(seen));
        });
        try {
            node.injector().getInstance(Tracer.class).spanBuilder("get").startSpan().end();
            assertEquals(List.of("start get", "end get"), seen);
        } finally {
            node.stop();
        }
    }

    /**
     * Records its callbacks, or throws on each when it has no list.
     */
    private record Recording(List<String> seen) implements SpanProcessor {
        @Override
        public void onStart(Context parentContext, ReadWriteSpan span) {
            record("start " + span.getName());
        }

        /**
         * The SDK calls onStart only when this returns true, and onEnd only when isEndRequired
         * does, so both must be true for the throwing processor to be reached at all.
         */
        @Override
        public boolean isStartRequired() {
            return true;
        }

        @Override
        public void onEnd(ReadableSpan span) {
            record("end " + span.getName());
        }

        @Override
        public boolean isEndRequired() {
            return true;
        }

        private void record(String event) {
            // A null list marks the failing processor; every callback it gets throws.
            if (seen == null) {
                throw new IllegalStateException("processor failed: " + event);
            }
            seen.add(event);
        }
    }

    /**
     * Runs the command line, which must end with exit code 1, and answers what it printed.
     */
    private static String outputOfFailedStart(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // The command prints its errors to System.out, so standard output is swapped for a buffer
        // and restored in finally, even if execute throws.
        System.setOut(new PrintStream(out, true));
        int exitCode;
        try {
            exitCode = new CommandLine(new EdgeNodeMain()).execute(args);
        } finally {
            System.setOut(original);
        }
        // Exit code 1 marks a start that failed after parsing; a value picocli cannot parse ends
        // with 2 instead, as in sizeOptionThatIsNoSizeIsRefused.
        assertEquals(1, exitCode);
        return out.toString();
    }

    @Test
    void dataDirThatIsAFileEndsStartWithTheErrorAndAdvice() throws Exception {
        // A regular file named data is given as the data directory, which must end the start with
        // both the error and the advice line.
        Path file = Files.createFile(dir.resolve("data"));
        assertEquals("ERROR: Specified data directory '" + file + "' is a file.\n"
            + "Please specify a different path with --data-dir.\n", outputOfFailedStart("--data-dir", file.toString()));
    }

    @Test
    void settingRefusedAtStartEndsItWithTheRefusal() {
        // 4KiB is below the 8KiB lower bound, so the start is refused even though every other
        // option is valid.
        assertEquals("ERROR: The response chunk size must be between 8KiB and 1MiB, was 4KiB\n", outputOfFailedStart("--data-dir", dir.toString(),
            "--bind-address", "127.0.0.1", "--port", "0", "--metrics-port", "0", "--response-chunk-size", "4KiB"));
    }

    @Test
    void sizeOptionThatIsNoSizeIsRefused() {
        StringWriter err = new StringWriter();
        // picocli writes parameter errors to its err writer and returns exit code 2 without
        // starting anything; setErr captures that text.
        int exitCode = new CommandLine(new EdgeNodeMain()).setErr(new PrintWriter(err)).execute("--max-cache-size=ten");
        assertEquals(2, exitCode);
        assertTrue(err.toString().contains("Invalid value for option '--max-cache-size'"), err.toString());
    }
}
