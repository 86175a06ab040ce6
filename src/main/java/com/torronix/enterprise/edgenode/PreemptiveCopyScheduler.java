/*
 * Copies parent entries into the local store ahead of demand, through a FIFO backlog and a limit
 * on concurrent copies. enqueue adds an entry and drains; drain starts copies while permits are
 * available, and each finished copy frees its permit and drains again, so the backlog keeps moving
 * without a dedicated thread. Rejections, in-flight copies and backlog size are exposed through
 * PreemptiveCopyMetrics.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.replication.Node2NodeReplicationConfig;
import com.torronix.edge.edge2controller.v1.Entry;
import com.torronix.edge.node.app.EdgeNodeConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ratpack.exec.Promise;
import ratpack.func.Action;

/**
 * Preemptively copies entries from the parent, with a bounded number of concurrent copies.
 *
 * <p>When {@link EdgeNodeConfig#maxPreemptiveCopyBacklog()} is positive, the backlog is bounded at that many entries;
 * entries arriving at a full backlog are rejected.
 */
@Singleton
public class PreemptiveCopyScheduler {

    private final ConcurrencyLimiter concurrencyLimiter;
    private final int maxBacklog;
    private final PreemptiveCopyMetrics metrics;
    private final EntryConverter entryConverter;
    private final EntryStore store;
    private final ReplicationSource replicationSource;
    private final Queue<Entry> backlog = new ConcurrentLinkedQueue<>();
    /**
     * Tracked separately because counting a concurrent queue's size is linear and inexact.
     */
    private final AtomicInteger backlogSize = new AtomicInteger();

    @Inject
    public PreemptiveCopyScheduler(Node2NodeReplicationConfig config, EdgeNodeConfig edgeNodeConfig, EntryConverter catalogEntryConverter,
                                   EntryStore store, ReplicationSource replicationSource, PreemptiveCopyMetrics metrics) {
        this.concurrencyLimiter = new ConcurrencyLimiter(config.maxConcurrentPreemptiveCopies);
        this.maxBacklog = edgeNodeConfig.maxPreemptiveCopyBacklog();
        this.metrics = metrics;
        this.entryConverter = catalogEntryConverter;
        this.store = store;
        this.replicationSource = replicationSource;

        metrics.registerInFlightGauge(concurrencyLimiter::activeCount);
        metrics.registerBacklogGauge(backlogSize::get);
    }

    public void enqueue(Entry entry) {
        // A maximum of zero or less leaves the backlog unbounded; with a maximum of 100 and 100
        // entries waiting, the entry is dropped and counted under the manifest or the plain cause.
        if (maxBacklog > 0 && backlogSize.get() >= maxBacklog) {
            metrics.recordRejection(EntryTypes.isManifest(entry.hasEntryType() ? entry.getEntryType() : null)
                    ? PreemptiveCopyMetrics.RejectionCause.MANIFEST_BACKLOG_FULL
                    : PreemptiveCopyMetrics.RejectionCause.BACKLOG_FULL);
            return;
        }
        backlog.add(entry);
        backlogSize.incrementAndGet();
        drain();
    }

    private void drain() {
        // a completing copy drains as well
        while (backlog.peek() != null) {
            var permit = concurrencyLimiter.tryAcquire();
            // All permits are taken; the entries left are drained when a running copy closes its
            // permit.
            if (permit == null) {
                return;
            }
            @Nullable Entry entry = backlog.poll();
            // A concurrent drain took the last entry after the peek; the unused permit is
            // returned.
            if (entry == null) {
                permit.close();
                continue;
            }
            backlogSize.decrementAndGet();
            replicate(entry, permit);
        }
    }

    private void replicate(Entry entry, ConcurrencyLimiter.Permit permit) {
        try {
            // The store loads the key through replicationSource; the per-entry handler yields
            // null, so the loaded value is discarded.
            ExecutionTasks.fork(getClass(), "replicate " + entry.getStoreKey()).start(execution ->
                    Promise.flatten(() -> entryConverter.toStoreKey(entry))
                            .flatMap(storeKey -> store.load(storeKey, storeEntry -> Promise.ofNull(), replicationSource))
                            .close(() -> {
                                // Runs whether the load succeeds or fails, so permits are always
                                // given back and waiting entries continue.
                                permit.close();
                                drain();
                            })
                            .then(Action.noop())
            );
        } catch (RuntimeException e) {
            // If the fork itself fails, the close callback will never run, so the permit is
            // returned here.
            permit.close();
            throw e;
        }
    }

}
