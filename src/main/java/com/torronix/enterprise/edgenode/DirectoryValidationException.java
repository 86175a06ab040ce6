/*
 * A data or config directory that failed validation: which directory, where, and why.
 */
package com.torronix.enterprise.edgenode;

import java.nio.file.Path;

public final class DirectoryValidationException extends Exception {

    public enum DirKind {
        DATA("--data-dir"),
        CONFIG("--config-dir");

        /**
         * Where the user sets this directory, named in the advice of the error messages.
         */
        final String helpLocation;

        DirKind(String helpLocation) {
            this.helpLocation = helpLocation;
        }
    }

    public enum Reason {
        DIR_IS_FILE,
        FAILED_TO_CREATE,
        VALIDATION_TIMEOUT,
        VALIDATION_INTERRUPTED
    }

    final DirKind dirKind;
    final Reason reason;
    final Path path;

    DirectoryValidationException(DirKind dirKind, Reason reason, Path path) {
        super(dirKind + " directory '" + path + "': " + reason);
        this.dirKind = dirKind;
        this.reason = reason;
        this.path = path;
    }
}
