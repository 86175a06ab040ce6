/*
 * Tests how DataDirResolver.resolveDirectories turns the data and config dir options into an
 * EdgeLayout, and what it prints to the console. The CliContext uses the temp dir as working
 * directory, sets java.io.tmpdir to the relative path 'tmp', and writes its console to an
 * in-memory buffer, so the tests can compare the exact output and paths.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataDirResolverTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Each call builds a new context, but all of them share the same out buffer, so console output
     * builds up within a test.
     */
    private CliContext context() {
        return new CliContext(dir, Map.of("java.io.tmpdir", "tmp"), new CliContext.Console(new PrintStream(out, true)));
    }

    @Test
    void configDirThatCannotBeCreatedEndsStartWithItsAdvice() throws Exception {
        // A plain file named 'file' means 'file/conf' cannot be created as a directory, because
        // its parent is not a directory.
        Files.createFile(dir.resolve("file"));

        assertThrows(StartupFailure.class, () -> DataDirResolver.resolveDirectories(context(), false, "data", "file/conf", Duration.ofSeconds(10), false));

        assertEquals("ERROR: Could not create a directory or file in the config directory '" + dir.resolve("file/conf") + "'.\n"
            + "Please check the permissions or specify a different path with --config-dir.\n", out.toString());
    }

    @Test
    void withoutDataDirTheTempDirIsUsedWithAWarning() {
        // With null for both dirs, the data dir becomes tmp/edge-node under the working dir, for
        // example <dir>/tmp/edge-node, and the config dir becomes its conf child.
        EdgeLayout layout = DataDirResolver.resolveDirectories(context(), false, null, null, Duration.ofSeconds(10), false);

        assertEquals(dir.resolve("tmp/edge-node"), layout.dataDir());
        assertEquals(dir.resolve("tmp/edge-node/conf"), layout.configDir());
        assertEquals("WARNING: Using default data dir location '" + dir.resolve("tmp/edge-node") + "' which is in temp space and could be deleted at any time (use '--data-dir=<dir>' to specify a persistent location).\n", out.toString());
    }
}
