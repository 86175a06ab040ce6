/*
 * The node's directories: the data dir holds entries, the database and the temp dir; the config
 * dir (the data dir's "conf" unless given) holds the configuration file. create validates both
 * within the settings' timeout and reports a failure as a DirectoryValidationException.
 */
package com.torronix.enterprise.edgenode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves both paths to absolute, normalized form and then checks them on one worker thread, so a
 * filesystem call that hangs can be abandoned when the settings' timeout runs out. The data dir,
 * its "tmp" subdir and the config dir are checked in that order, each by creating it and writing
 * and deleting a probe file; the first failure stops the rest. The constructor is private, so
 * create is the only way to get an instance, and it returns one only after every check has passed.
 * When settings ask for it, an existing config file must also be writable.
 */
public final class EdgeLayout {

    static final String CONFIG_FILE_NAME = "config.json";

    private final Path dataDir;
    private final Path configDir;

    private EdgeLayout(Path dataDir, Path configDir) {
        this.dataDir = dataDir;
        this.configDir = configDir;
    }

    public static EdgeLayout create(Path dataDir, Optional<Path> configDir, DirectoryValidationSettings settings) throws DirectoryValidationException {
        // The default config dir is resolved against the data dir as given, before normalizing;
        // for example a data dir "data" with no config dir yields "<working dir>/data/conf".
        EdgeLayout layout = new EdgeLayout(dataDir.toAbsolutePath().normalize(),
            configDir.orElse(dataDir.resolve("conf")).toAbsolutePath().normalize());
        var executor = Executors.newSingleThreadExecutor();
        Future<?> validation = executor.submit(() -> {
            validate(layout.dataDir, DirectoryValidationException.DirKind.DATA);
            validate(layout.tempDir(), DirectoryValidationException.DirKind.DATA);
            validate(layout.configDir, DirectoryValidationException.DirKind.CONFIG);
            // A missing config file passes; only one that exists but cannot be written fails, and
            // it is reported as FAILED_TO_CREATE against the config directory, not the file.
            if (settings.requireWritableConfigFile()) {
                Path file = layout.configFile();
                if (Files.exists(file) && !Files.isWritable(file)) {
                    throw new DirectoryValidationException(DirectoryValidationException.DirKind.CONFIG, DirectoryValidationException.Reason.FAILED_TO_CREATE, layout.configDir);
                }
            }
            return null;
        });
        try {
            validation.get(settings.timeout().toMillis(), TimeUnit.MILLISECONDS);
            return layout;
        } catch (ExecutionException e) {
            // The task throws only DirectoryValidationException as a checked exception, and that
            // is the cause cast back here and rethrown.
            throw (DirectoryValidationException) e.getCause();
        } catch (TimeoutException e) {
            // A timeout is blamed on the data dir, whichever of the checks was still running.
            throw new DirectoryValidationException(DirectoryValidationException.DirKind.DATA, DirectoryValidationException.Reason.VALIDATION_TIMEOUT, layout.dataDir);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DirectoryValidationException(DirectoryValidationException.DirKind.DATA, DirectoryValidationException.Reason.VALIDATION_INTERRUPTED, layout.dataDir);
        } finally {
            // Interrupts the worker if it is still stuck after a timeout or interrupt, so the
            // thread does not outlive create.
            executor.shutdownNow();
        }
    }

    // A directory passes when it exists (or can be created) and a file can be written in it.
    private static void validate(Path dir, DirectoryValidationException.DirKind kind) throws DirectoryValidationException {
        // Checked first so that a plain file in the directory's place gets DIR_IS_FILE rather than
        // the generic creation failure.
        if (Files.isRegularFile(dir)) {
            throw new DirectoryValidationException(kind, DirectoryValidationException.Reason.DIR_IS_FILE, dir);
        }
        try {
            Files.createDirectories(dir);
            // Writing a real file proves the directory is writable; the probe is deleted at once,
            // so none is left behind.
            Files.delete(Files.createTempFile(dir, ".validate", ".tmp"));
        } catch (IOException | SecurityException e) {
            throw new DirectoryValidationException(kind, DirectoryValidationException.Reason.FAILED_TO_CREATE, dir);
        }
    }

    public Path dataDir() {
        return dataDir;
    }

    public Path configDir() {
        return configDir;
    }

    public Path configFile() {
        return configDir.resolve(CONFIG_FILE_NAME);
    }

    public Path tempDir() {
        return dataDir.resolve("tmp");
    }
}
