/*
 * Periodically measures the total bytes of all regular files under a temporary directory and keeps
 * the latest figure for readers. Unless the cancellation token is set, each iteration hands the
 * walk to a blocking thread. That thread overwrites the volatile size when the walk finishes.
 * getTempDirSize returns whatever was stored last, which is ZERO until the first walk completes.
 */
package com.torronix.edge.node.metrics.tempdir;

import com.google.common.io.Files;
import com.torronix.enterprise.edgenode.CancellationToken;
import com.torronix.enterprise.java.storage.StorageSize;
import com.torronix.ratpack.exec.recurring.RecurringService;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.StreamSupport;

import ratpack.exec.Blocking;
import ratpack.exec.ExecController;

public class EdgeNodeMonitorTempDirSizeTask extends RecurringService {
    private final Path tempDir;
    private final Duration updateInterval;
    private final CancellationToken cancellationToken;
    /**
     * Updated from a blocking thread by {@link Blocking}
     */
    private volatile StorageSize tempDirSize = StorageSize.ZERO;

    public EdgeNodeMonitorTempDirSizeTask(Path tempDir, Duration updateInterval, ExecController executionController, CancellationToken cancellationToken) {
        super(EdgeNodeMonitorTempDirSizeTask.class.getSimpleName(), executionController, Scheduling.INLINE);
        this.tempDir = tempDir;
        this.updateInterval = updateInterval;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public void runIteration() throws Exception {
        // Once cancelled, iterations do nothing and the last measured size stays in place.
        if (cancellationToken.isCancelled()) {
            return;
        }

        Blocking.op(() -> {
            this.tempDirSize = StorageSize.ofBytes(computeSize());
        }).then();
    }

    @Override
    public Duration getInterval() {
        return updateInterval;
    }

    long computeSize() {
        // Walks the tree breadth-first, directories included, but only regular files contribute;
        // for example, files of 10 and 20 bytes in a nested folder sum to 30.
        Iterable<File> filesRecursively = Files.fileTraverser().breadthFirst(tempDir.toFile());
        return StreamSupport.stream(filesRecursively.spliterator(), false)
            .filter(File::isFile)
            .mapToLong(File::length)
            .sum();
    }

    public StorageSize getTempDirSize() {
        return tempDirSize;
    }
}
