/*
 * Ends startup after its cause has been printed: the main class exits with a non-zero code and
 * without a stack trace.
 */
package com.torronix.enterprise.edgenode;

public final class StartupFailure extends RuntimeException {

    private StartupFailure() {
        super("Startup failed", null, false, false);
    }

    public static StartupFailure create() {
        return new StartupFailure();
    }
}
