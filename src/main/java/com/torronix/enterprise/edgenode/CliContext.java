/*
 * What the command line runs in: its working directory, the system properties and the console
 * that startup messages go to.
 */
package com.torronix.enterprise.edgenode;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

public final class CliContext {

    final Path workingDir;
    final Map<Object, Object> systemProperties;
    final Console console;

    public CliContext(Path workingDir, Map<Object, Object> systemProperties, Console console) {
        this.workingDir = workingDir;
        this.systemProperties = systemProperties;
        this.console = console;
    }

    public static CliContext system() {
        return new CliContext(Path.of("").toAbsolutePath(), System.getProperties(), new Console(System.out));
    }

    public static final class Console {
        private final PrintStream out;

        public Console(PrintStream out) {
            this.out = out;
        }

        public void println(String line) {
            out.println(line);
        }

        /**
         * Prints an error and the advice that follows it on the next line.
         */
        public void printError(String error, String advice) {
            out.println(error);
            out.println(advice);
        }
    }
}
