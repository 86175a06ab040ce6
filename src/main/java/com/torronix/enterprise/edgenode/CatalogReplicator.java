/*
 * Mirrors the parent catalog into ParentCatalog, first through a one-off get-catalog sync and then
 * through a resumable event stream of add, remove and purge events. startReplication picks the
 * path: once syncCatalog completes, it stores the final resume token, sets catalogSynced and calls
 * openEventStream. At most one CatalogEventStream is current at a time; currentStream and
 * resumeToken change only under stateLock, and callbacks from a stream that is no longer current
 * are ignored. An OUT_OF_RANGE error from the stream clears the token and catalogSynced, so the
 * next startReplication syncs again. unavailableSince records when replication stopped delivering.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.torronix.buildcache.common.replication.Node2NodeReplicationConfig;
import com.torronix.edge.edge2controller.v1.CatalogEntries;
import com.torronix.edge.edge2controller.v1.CatalogEvent;
import com.torronix.edge.edge2controller.v1.CatalogEventType;
import com.torronix.edge.edge2controller.v1.CatalogEvents;
import com.torronix.edge.edge2controller.v1.Entry;
import com.torronix.edge.edge2controller.v1.Project;
import com.torronix.edge.node.app.TokenExceptionThrottlingLoggerService;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogReplicator {

    static final Logger log = LoggerFactory.getLogger(CatalogReplicator.class);

    /**
     * Factor applied to the configured keepalive interval to get the stale timeout; with a 10s
     * interval, a stream that has received nothing for more than 30s is reopened.
     */
    static final int KEEPALIVE_TIMEOUT_MULTIPLIER = 3;

    final ProjectMappingCoordinator projectMapping;
    final Clock clock;
    final ParentCatalog parentCatalog;
    private final ReplicationClient parentNodeClient;
    final PreemptiveCopyScheduler entryLoader;
    final EntryConverter entryConverter;
    final TokenExceptionThrottlingLoggerService throttledLogger;
    final FileStoreManager fileStoreManager;
    private final EdgeConfigHolder edgeConfigHolder;
    final boolean directEntryLoading;
    final boolean manifestBackfill;
    private final ReadThroughMode readThroughMode;

    /**
     * Held for the whole asynchronous sync, so at most one get-catalog request runs at a time;
     * every terminal path of the sync calls unlock.
     */
    final ReentrantLock catalogLock = new ReentrantLock();
    /**
     * Set only when a sync completes and cleared only when the parent refuses the resume token.
     */
    volatile boolean catalogSynced;
    /**
     * Holds the get-catalog subscription while a sync runs, so stop can cancel it.
     */
    final SubscriptionHolder<Subscription> subscriptionHolder = SubscriptionHolders.create();

    /**
     * Set by the first markUnavailable after a stream is subscribed, and cleared when a new stream
     * subscribes, so it keeps the start of the current outage.
     */
    @Nullable
    Instant unavailableSince;

    // Guards the current stream and the resume token.
    final Object stateLock = new Object();

    /** The attached event stream; {@code null} when detached. */
    @Nullable
    CatalogEventStream currentStream;

    /**
     * Where the next stream resumes from; written by a completed sync and after each handled event
     * batch, and cleared when the parent rejects it.
     */
    @Nullable
    String resumeToken;

    @Inject
    public CatalogReplicator(
            ProjectMappingCoordinator projectMappingFacade,
            Clock clock,
            ParentCatalog parentCatalog,
            ReplicationClient parentNodeClient,
            EntryConverter catalogEntryConverter,
            EdgeNodeAppContext edgeAppContext,
            PreemptiveCopyScheduler parentEntryLoader,
            TokenExceptionThrottlingLoggerService tokenExceptionThrottlingLoggerService,
            FileStoreManager fileStoreManager,
            ReadThroughMode readThroughMode,
            Node2NodeReplicationConfig replicationConfig,
            EdgeConfigHolder edgeConfigHolder) {
        this.projectMapping = projectMappingFacade;
        this.clock = clock;
        this.parentCatalog = parentCatalog;
        this.parentNodeClient = parentNodeClient;
        this.entryConverter = catalogEntryConverter;
        this.directEntryLoading = edgeAppContext.isDirectEntryLoading();
        this.entryLoader = parentEntryLoader;
        this.throttledLogger = tokenExceptionThrottlingLoggerService;
        this.fileStoreManager = fileStoreManager;
        this.edgeConfigHolder = edgeConfigHolder;
        this.readThroughMode = readThroughMode;
        this.manifestBackfill = replicationConfig.catalogSnapshotManifestBackfill;
    }

    /**
     * Kicks off replication of the parent catalog. In read-through mode, or once the catalog is synced, only the
     * event stream is opened. Otherwise the catalog is first synced, and the stream is opened from the sync's
     * resume token once it completes.
     */
    void startReplication() {
        // In read-through mode the catalog is never fully synced and only events are followed.
        if (readThroughMode.isEnabled() || catalogSynced) {
            // read-through mode or catalog already synced: stream events only
            openEventStream();
        } else {
            // kick off syncing the existing catalog; the stream opens when it completes, resuming
            // from the sync's resume token
            syncCatalog();
        }
    }

    /**
     * Reopens the event stream if the current one has gone stale, then attaches a new stream if
     * there is none.
     */
    void openEventStream() {
        // Runs before the active-stream check so that a stale stream is cancelled and replaced in
        // this same call.
        checkKeepalive();
        if (hasActiveStream()) {
            return;
        }
        ExecutionTasks.fork(getClass(), "stream catalog events").start(execution -> {
            var stream = openStream();
            // Another caller attached a stream between the check above and this task.
            if (stream == null) {
                return;
            }
            try {
                parentNodeClient.streamEvents(stream.openedFrom).subscribe(stream);
            } catch (Exception e) {
                // the stream was stored as the current one; detach it
                stream.detach(false);
                throw e;
            }
        });
    }

    private boolean hasActiveStream() {
        synchronized (stateLock) {
            return currentStream != null;
        }
    }

    // reopens the stream when nothing arrived within a multiple of the keepalive interval
    private void checkKeepalive() {
        Optional<Duration> keepAliveInterval = edgeConfigHolder.keepAliveInterval();
        if (keepAliveInterval.isPresent() && edgeConfigHolder.isKeepAliveCheckEnabled()) {
            // The product of interval and multiplier is passed on, so the staleness threshold and
            // the logged seconds are both the multiplied value.
            reopenIfStale(keepAliveInterval.get().multipliedBy(KEEPALIVE_TIMEOUT_MULTIPLIER));
        }
    }

    private void reopenIfStale(Duration staleTimeout) {
        if (cancelStreamIf(stream -> stream.isStale(staleTimeout))) {
            log.warn("The Edge node received no catalog events or keepalives from Develocity for {} seconds. Reopening the event stream.", staleTimeout.toSeconds());
            // Cancelling does not invoke the stream's own detach, so unavailability is recorded
            // here.
            markUnavailable();
        }
    }

    /**
     * Cancels the current stream if it matches the condition, and detaches it.
     */
    private boolean cancelStreamIf(Predicate<CatalogEventStream> condition) {
        CatalogEventStream stream;
        synchronized (stateLock) {
            stream = currentStream;
            if (stream == null || !condition.test(stream)) {
                return false;
            }
            // The stream is detached under the lock, but cancelled outside it, so cancel callbacks
            // never run while holding stateLock.
            currentStream = null;
        }
        var subscription = stream.subscription;
        // Null while onSubscribe has not yet run; that later onSubscribe sees the stream is no
        // longer current and cancels the subscription itself.
        if (subscription != null) {
            subscription.cancel();
        }
        return true;
    }

    private @Nullable CatalogEventStream openStream() {
        synchronized (stateLock) {
            if (currentStream != null) {
                return null;
            }
            // The new stream captures the current resume token; a null token opens the stream
            // without resuming.
            currentStream = new CatalogEventStream(resumeToken);
            return currentStream;
        }
    }

    /**
     * Subscriber for one event stream, identified by object identity against currentStream; once
     * superseded it ignores events and its detach returns false.
     */
    final class CatalogEventStream implements Subscriber<CatalogEvents> {

        final @Nullable String openedFrom;

        volatile @Nullable Subscription subscription;

        /**
         * Starts at creation, so a stream that never delivers or never subscribes also becomes
         * stale.
         */
        private volatile Instant lastEventAt = clock.instant();

        CatalogEventStream(@Nullable String openedFrom) {
            this.openedFrom = openedFrom;
        }

        boolean isStale(Duration staleTimeout) {
            return clock.instant().isAfter(lastEventAt.plus(staleTimeout));
        }

        @Override
        public void onSubscribe(Subscription s) {
            synchronized (stateLock) {
                // The stream was cancelled or replaced before subscribing.
                if (currentStream != this) {
                    s.cancel();
                    return;
                }
                this.subscription = s;
            }
            log.info("Starting event replication");
            // A subscribed stream counts as available again, ending the outage window.
            unavailableSince = null;
            // Requests an unbounded number of batches; flow control is left to the transport.
            s.request(Long.MAX_VALUE);
        }

        public void handleEvents(CatalogEvents catalogEvents) {
            // Updated even for a superseded stream; staleness only matters for the current one.
            lastEventAt = clock.instant();
            log.debug("Received catalog events of {} entries", catalogEvents.getCatalogEventsCount());
            if (!isCurrent()) {
                return;
            }

            // One batch can mix types; ADD is handled before REMOVE and PURGE_REQUESTED, so an
            // entry both added and removed in one batch ends up removed.
            Map<CatalogEventType, List<CatalogEvent>> groupedEvents = catalogEvents.getCatalogEventsList().stream()
                    .collect(Collectors.groupingBy(CatalogEvent::getCatalogEventType));
            List<CatalogEvent> addEvents = groupedEvents.get(CatalogEventType.ADD);
            if (addEvents != null) {
                List<Entry> entries = addEvents.stream().map(CatalogEvent::getEntry).toList();
                parentCatalog.addEntries(entries);
                // entries are preemptively copied when direct loading is on or they are manifests;
                // otherwise the mapping of their (non-default) project is registered
                for (Entry entry : entries) {
                    if (directEntryLoading || CatalogReplicator.isManifestEntry(entry)) {
                        entryLoader.enqueue(entry);
                    } else if (!entry.getProject().equals(Project.getDefaultInstance())) {
                        projectMapping.registerEntry(entry);
                    }
                }
            }

            List<CatalogEvent> removeEvents = groupedEvents.get(CatalogEventType.REMOVE);
            if (removeEvents != null) {
                List<Entry> entries = removeEvents.stream().map(CatalogEvent::getEntry).toList();
                parentCatalog.removeEntries(entries);
            }

            List<CatalogEvent> purgeEvents = groupedEvents.get(CatalogEventType.PURGE_REQUESTED);
            if (purgeEvents != null) {
                for (Entry entry : purgeEvents.stream().map(CatalogEvent::getEntry).toList()) {
                    // Each purge runs asynchronously and is only logged; failures do not stop the
                    // batch or the resume token update.
                    entryConverter.toStoreKey(entry)
                            .flatMap(fileStoreManager::purge)
                            .then(result -> {
                                if (result.isSuccess()) {
                                    log.debug("Purged entry: {}", entry);
                                } else {
                                    log.warn("Failed to purge entry: {}", entry);
                                }
                            });
                }
            }

            // The token is advanced only after the batch is applied and only if this stream is
            // still current, so a reopened stream replays rather than skips unapplied events.
            synchronized (stateLock) {
                if (currentStream == this && catalogEvents.hasResumeToken()) {
                    resumeToken = catalogEvents.getResumeToken();
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            // OUT_OF_RANGE is how the parent refuses the resume token.
            boolean expired = t instanceof StatusRuntimeException e && e.getStatus().getCode() == Status.Code.OUT_OF_RANGE;
            // Detaching first makes sure that only the current stream logs and marks
            // unavailability.
            if (!detach(expired)) {
                // this stream was already superseded
                return;
            }
            if (expired) {
                // the resume token is no longer valid - fall back to catalog syncing
                log.info("Resume refused, re-syncing catalog: {}", ((StatusRuntimeException) t).getStatus().getDescription());
            } else if (t instanceof StatusRuntimeException e) {
                log.info("Stopping event replication (reason: {})", e.getStatus().getCode());
            } else if (t instanceof EdgeStreamException) {
                throttledLogger.logThrottled("parent-catalog-events", () -> log.warn("Error listening for catalog events", t));
            } else {
                log.error("Error listening for catalog events", t);
            }
            markUnavailable();
        }

        @Override
        public void onComplete() {
            // A normal end of stream also leaves no stream attached; the next openEventStream
            // reattaches.
            if (detach(false)) {
                markUnavailable();
            }
        }

        private boolean isCurrent() {
            synchronized (stateLock) {
                return currentStream == this;
            }
        }

        /**
         * Leaves this stream; returns {@code false} if it was already superseded. For an out of range
         * token, additionally switches back to get catalog.
         */
        boolean detach(boolean expired) {
            synchronized (stateLock) {
                if (currentStream != this) {
                    return false;
                }
                currentStream = null;
                // Clearing both makes the next startReplication run a full sync instead of
                // resuming.
                if (expired) {
                    resumeToken = null;
                    catalogSynced = false;
                }
                return true;
            }
        }

        @Override
        public void onNext(CatalogEvents catalogEvents) {
            handleEvents(catalogEvents);
        }
    }

    /**
     * Whether the entry has a manifest entry type.
     */
    static boolean isManifestEntry(Entry entry) {
        return entry.hasEntryType()
                && EntryTypes.isManifest(entry.getEntryType());
    }

    /**
     * Syncs the parent catalog through get catalog and opens the event stream from the sync's resume token once
     * it completes. With manifest backfill, manifest entries are enqueued for preemptive copying and the project
     * mappings of the other entries are registered; otherwise the project mappings of all entries are registered.
     */
    private void syncCatalog() {
        // Cheap pre-check that avoids forking a task while a sync is already running; the tryLock
        // below is the real guard.
        if (catalogSynced || catalogLock.isLocked()) {
            return;
        }
        ExecutionTasks.fork(getClass(), "get catalog").start(execution -> {
            if (!catalogLock.tryLock()) {
                return;
            }
            // A sync may have completed between the check above and acquiring the lock.
            if (catalogSynced) {
                catalogLock.unlock();
                return;
            }
            try {
                // Delivery is asynchronous, so the lock stays held after subscribe returns until
                // onError or onComplete.
                parentNodeClient.getCatalog().subscribe(new Subscriber<CatalogEntries>() {

                    /** The latest resume token received while syncing. */
                    @Nullable
                    private String resumeToken;
                    @Override
                    public void onSubscribe(Subscription s) {
                        // A sync replaces what an earlier sync and its events left, so entries
                        // removed while the node could not follow the events are dropped.
                        parentCatalog.clear();
                        s.request(Long.MAX_VALUE);
                        // Kept so stop can cancel the sync midway.
                        subscriptionHolder.set(s);
                    }

                    public void handleEntries(CatalogEntries catalogEntries) {
                        log.debug("Received catalog event of {} entries", catalogEntries.getEntriesCount());
                        if (catalogEntries.hasResumeToken()) {
                            // Only the last token seen is kept, and it becomes the shared token
                            // only on completion, so a failed sync leaves the previous token
                            // untouched.
                            resumeToken = catalogEntries.getResumeToken();
                        }
                        List<Entry> entries = catalogEntries.getEntriesList();
                        parentCatalog.addEntries(entries);
                        if (manifestBackfill) {
                            // partitioningBy always yields both keys, so the two get calls never
                            // return null even when one side is empty.
                            Map<Boolean, List<Entry>> entriesByType = entries.stream()
                                    .collect(Collectors.partitioningBy(CatalogReplicator::isManifestEntry));
                            projectMapping.registerEntries(entriesByType.get(false));
                            entriesByType.get(true).forEach(entryLoader::enqueue);
                        } else {
                            projectMapping.registerEntries(entries);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (t instanceof EdgeStreamException) {
                            throttledLogger.logThrottled("sync-catalog", () -> log.warn("Error syncing catalog", t));
                        } else {
                            log.error("Error syncing catalog", t);
                        }
                        // Leaves catalogSynced false, so a later startReplication retries the
                        // sync.
                        markUnavailable();
                        subscriptionHolder.clear();
                        catalogLock.unlock();
                    }

                    @Override
                    public void onComplete() {
                        synchronized (stateLock) {
                            // Published under stateLock because openStream reads the token there.
                            CatalogReplicator.this.resumeToken = resumeToken;
                        }
                        catalogSynced = true;
                        // Replication counts as unavailable until the event stream opened next
                        // subscribes.
                        markUnavailable();
                        subscriptionHolder.clear();
                        catalogLock.unlock();
                        log.debug("Catalog synced");
                        // Called after unlock and after catalogSynced is set, so openEventStream
                        // resumes from the token just stored.
                        openEventStream();
                    }

                    @Override
                    public void onNext(CatalogEntries catalogEntries) {
                        handleEntries(catalogEntries);
                    }
                });
            } catch (Exception e) {
                // Subscribing threw, so no callback will unlock.
                catalogLock.unlock();
                throw e;
            }
        });
    }

    void markUnavailable() {
        // Keeps the earliest time of an ongoing outage; repeated failures do not move it forward.
        if (unavailableSince == null) {
            unavailableSince = clock.instant();
        }
    }

    @Nullable
    Instant getUnavailableSince() {
        // Returns the current time while replication is available, so callers always get a
        // non-null instant.
        return unavailableSince == null ? clock.instant() : unavailableSince;
    }

    void stop() {
        // Cancels a sync in progress, if any.
        if (subscriptionHolder.isPresent()) {
            subscriptionHolder.get().cancel();
        }
        // The always-true condition detaches and cancels whatever stream is current.
        cancelStreamIf(stream -> true);
    }
}
