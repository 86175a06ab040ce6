/*
 * Resolves the data directory and the optional config directory from command-line input and
 * validates both through EdgeLayout.create. It turns each validation failure into a console
 * message with advice, then aborts startup. Relative inputs resolve against the CLI working
 * directory. Without a data dir input, the default depends on container mode, and the messages
 * speak of the container volume only when that default failed.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.base.StandardSystemProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

public final class DataDirResolver {

    private static final String CONTAINER_DATA_DIR = "/data";

    DataDirResolver() {
    }

    /**
     * @throws StartupFailure if the configured data and config directories cannot be validated
     */
    public static EdgeLayout resolveDirectories(CliContext context, boolean containerMode, @MaybeNull String dataDirInput, @MaybeNull String configDirInput, Duration validationTimeout, boolean requireWritableConfigFile) {
        // Path.resolve makes a relative input relative to context.workingDir and keeps an absolute
        // input as it is.
        Path resolvedDataDir = dataDirInput == null ? defaultDataDir(context, containerMode) : context.workingDir.resolve(dataDirInput);
        // A null config input leaves the Optional empty, so EdgeLayout.create receives no config
        // directory.
        Optional<Path> resolvedConfigDir = Optional.ofNullable(configDirInput).map(context.workingDir::resolve);
        try {
            return EdgeLayout.create(resolvedDataDir, resolvedConfigDir, DirectoryValidationSettings.of(validationTimeout, requireWritableConfigFile));
        } catch (DirectoryValidationException e) {
            String dirKindName = e.dirKind.name().toLowerCase(Locale.ROOT);
            // True only when the default container data dir failed, rather than a path the user
            // gave; the messages then refer to the mounted volume.
            boolean dataDirInsideContainerVolume = containerMode && dataDirInput == null && e.dirKind == DirectoryValidationException.DirKind.DATA;
            if (e.reason == DirectoryValidationException.Reason.DIR_IS_FILE) {
                if (dataDirInsideContainerVolume) {
                    context.console.printError("ERROR: Volume mounted to " + CONTAINER_DATA_DIR + " of container is a file.",
                            "Please mount a different volume when staring the container.");
                } else {
                    context.console.printError("ERROR: Specified " + dirKindName + " directory '" + e.path + "' is a file.",
                            "Please specify a different path with " + e.dirKind.helpLocation + ".");
                }
            } else if (e.reason == DirectoryValidationException.Reason.FAILED_TO_CREATE) {
                if (dataDirInsideContainerVolume) {
                    context.console.printError("ERROR: Could not create a directory or file within " + CONTAINER_DATA_DIR + ".",
                            "Please check the permissions for the volume mounted to this path.");
                } else {
                    context.console.printError("ERROR: Could not create a directory or file in the " + dirKindName + " directory '" + e.path + "'.",
                            "Please check the permissions or specify a different path with " + e.dirKind.helpLocation + ".");
                }
            } else if (e.reason == DirectoryValidationException.Reason.VALIDATION_TIMEOUT) {
                if (dataDirInsideContainerVolume) {
                    context.console.printError("ERROR: Directory validation of the " + CONTAINER_DATA_DIR + " volume timed out ( "
                                    + validationTimeout.toString() + ").",
                            "Please check that your mounted volume is accessible.");
                } else {
                    context.console.printError("ERROR: Directory validation of the " + dirKindName + " directory at '" + e.path + "' timed out ("
                                    + validationTimeout.toString() + ").",
                            "Please check its status or specify a different path with " + e.dirKind.helpLocation + ".");
                }
            } else if (e.reason == DirectoryValidationException.Reason.VALIDATION_INTERRUPTED) {
                context.console.println("ERROR: Directory validation of the " + dirKindName + " directory at '" + e.path + "' was interrupted.");
            } else {
                // Any other reason counts as unexpected and is thrown instead of printed.
                throw Unexpected.value(e.reason);
            }
            // Every printed message ends here, so the caller sees a StartupFailure instead of the
            // validation exception.
            throw StartupFailure.create();
        }
    }

    @SuppressFBWarnings(value = "SECPTI", justification = "Reading file at user specified location is intentional")
    static Path defaultDataDir(CliContext context, boolean containerMode) {
        // In container mode the default is CONTAINER_DATA_DIR; otherwise it is an edge-node
        // directory under the temp dir.
        return containerMode ? context.workingDir.resolve(CONTAINER_DATA_DIR) : defaultDataDir(context);
    }

    private static Path defaultDataDir(CliContext context) {
        // Reads java.io.tmpdir from the context's properties, so the value is whatever the
        // CliContext holds.
        Object tmpDir = context.systemProperties.get(StandardSystemProperty.JAVA_IO_TMPDIR.key());
        if (tmpDir == null) {
            throw new IllegalStateException(StandardSystemProperty.JAVA_IO_TMPDIR.key() + " is null");
        }
        // Example: a tmpdir of /tmp gives /tmp/edge-node; the warning below is printed every time
        // this default is used.
        Path dataDir = context.workingDir.resolve(tmpDir.toString()).resolve("edge-node").toAbsolutePath();
        context.console.println("WARNING: Using default data dir location '" + dataDir.toAbsolutePath() + "' which is in temp space and could be deleted at any time (use '--data-dir=<dir>' to specify a persistent location).");
        return dataDir;
    }
}
