/*
 * Keeps an in-memory two-way map between project public ids and integer reference ids, and
 * persists changes to it through ProjectMappingDao in the background. On start, loadMappings fills
 * both maps from stored rows and sets the id counter, and only then do the recurring flush and a
 * one-off stale-entry cleanup begin. Lookups and getOrCreateReferenceId read and change the maps
 * directly, while every change to be persisted is queued as a PendingOperation. Each recurring
 * iteration drains that queue and runs the operations, retrying failed ones and dropping the
 * mapping once retries run out.
 */
package com.torronix.edge.node.project;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.node.store.BuildCacheNodeConfig;
import com.torronix.enterprise.edgenode.Catalog;
import com.torronix.enterprise.edgenode.EqualityUtils;
import com.torronix.enterprise.edgenode.ExecutionTasks;
import com.torronix.enterprise.edgenode.Nullable;
import com.torronix.enterprise.edgenode.Operations;
import com.torronix.enterprise.edgenode.Pausable;
import com.torronix.enterprise.edgenode.ProjectMappingDao;
import com.torronix.enterprise.edgenode.ProjectMappingService;
import com.torronix.enterprise.edgenode.ProjectReference;
import com.torronix.enterprise.edgenode.StoreEntry;
import com.torronix.ratpack.exec.recurring.IntervalRecurringService;
import com.torronix.ratpack.exec.recurring.RecurringService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.service.StartEvent;

@Singleton
public class BuildCacheNodeProjectMappingService extends IntervalRecurringService implements Pausable, ProjectMappingService {

    private static final Logger logger = LoggerFactory.getLogger(BuildCacheNodeProjectMappingService.class);

    /**
     * Pending persistence operations, in the order they were queued.
     * They are drained and run by the recurring task.
     */
    final Queue<PendingOperation> pendingOperations = new ConcurrentLinkedQueue<>();

    /**
     * Current mappings keyed by project public id (i.e. inverted from {@link #mappingsByReferenceId}).
     */
    private final Map<String, Mapping> mappingsByPublicId = new ConcurrentHashMap<>();

    /**
     * Current mappings keyed by reference id (i.e. inverted from {@link #mappingsByPublicId}).
     */
    private final Map<Integer, ProjectReference> mappingsByReferenceId = new ConcurrentHashMap<>();

    /**
     * The counter we use to generate new project referenceIds
     */
    private final AtomicInteger referenceIdCounter = new AtomicInteger();

    private final ProjectMappingDao projectMappingDao;
    private final Catalog<? extends StoreEntry> catalog;
    /**
     * Set by pause; while true, drainQueue hands out nothing, the flush loop stops and cleanup is
     * skipped, but mappings are still created and their operations queued.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);

    @Inject
    public BuildCacheNodeProjectMappingService(ProjectMappingDao projectMappingDao,
                                               Catalog<? extends StoreEntry> catalog,
                                               BuildCacheNodeConfig buildCacheNodeConfig,
                                               ExecController executionController) {
        // The persistence interval comes from the build cache node config; each iteration only
        // flushes the queue.
        super("Persist project mappings", executionController, buildCacheNodeConfig.getProjectMappingPersistInterval(), RecurringService.Scheduling.NEXT);
        this.projectMappingDao = projectMappingDao;
        this.catalog = catalog;
    }

    @Override
    public void runIteration() throws Exception {
        flushPending().then();
    }

    @Override
    public void onStart(StartEvent event) {
        // Mappings are loaded before the recurring flush and the cleanup start, because cleanup
        // compares in-memory mappings with the catalog and new ids depend on the counter that
        // loadMappings sets.
        loadMappings().then(() -> {
            super.onStart(event);
            ExecutionTasks.fork(BuildCacheNodeProjectMappingService.class, "Delete stale project mappings")
                .start(createCleanupOperation());
        });
    }

    private Operation createCleanupOperation() {
        // With nothing mapped, nothing can be stale, so the catalog is not queried.
        if (super.isStopped() || paused.get() || mappingsByPublicId.isEmpty()) {
            return Operation.noop();
        }
        return catalog.getProjectReferenceIds().map(this::findStaleEntries).nextOp(staleEntries -> {
            // The stopped state is checked again because the catalog lookup completes
            // asynchronously.
            if (staleEntries.isEmpty() || super.isStopped()) {
                return Operation.noop();
            }
            return Operation.of(() -> {
                // Each stale entry is removed from the maps, and a delete of its reference id is
                // queued for a later flush.
                staleEntries.forEach(entry -> {
                    var publicId = entry.getValue().publicId();
                    var referenceId = entry.getKey();
                    removeMapping(publicId, referenceId);
                    enqueueDelete(referenceId);
                });
            });
        }).operation();
    }

    private Set<Map.Entry<Integer, ProjectReference>> findStaleEntries(
        Set<Integer> projectReferenceIdsFromCatalog
    ) {
        // An entry is stale when its reference id is absent from the catalog; with mappings for 1,
        // 2 and 3 and catalog ids {1, 3}, only the entry for 2 is returned.
        return mappingsByReferenceId.entrySet()
            .stream()
            .filter(entry -> !projectReferenceIdsFromCatalog.contains(entry.getKey()))
            .collect(Collectors.toSet());
    }

    private void removeMapping(String projectPublicId, int projectReferenceId) {
        // The reference-id entry is removed inside computeIfPresent, which ties that removal to
        // the public-id entry. Returning null drops the public-id entry unless the public id has
        // been mapped to another reference id since, and nothing happens when it is unknown.
        mappingsByPublicId.computeIfPresent(projectPublicId, (__, mapping) -> {
            mappingsByReferenceId.remove(projectReferenceId);
            return mapping.referenceId() == projectReferenceId ? null : mapping;
        });
    }

    @Override
    public Promise<Integer> getOrCreateReferenceId(ProjectReference projectReference) {
        // The lookup runs when the promise is subscribed; known public ids go through
        // resolveExistingReference, unknown ones through assignReferenceId.
        return Promise.sync(() -> {
            var existingMapping = mappingsByPublicId.get(projectReference.publicId());
            if (existingMapping != null) {
                return resolveExistingReference(projectReference, existingMapping);
            }
            return assignReferenceId(projectReference);
        });
    }

    @Override
    public Optional<ProjectReference> findByReferenceId(int referenceId) {
        return Optional.ofNullable(mappingsByReferenceId.get(referenceId));
    }

    @Override
    public Optional<Integer> findReferenceId(String projectPublicId) {
        return Optional.ofNullable(mappingsByPublicId.get(projectPublicId)).map(Mapping::referenceId);
    }

    @Override
    public List<Integer> getReferenceIds() {
        // Returns a new list built from the key set at the time of the call.
        return mappingsByReferenceId.keySet().stream().toList();
    }

    @Override
    public void pause() {
        paused.set(true);
    }

    @Override
    public void resume() {
        paused.set(false);
    }

    Operation flushPending() {
        if (pendingOperations.isEmpty()) {
            return Operation.noop();
        }
        // Failed operations are queued again until they run out of attempts; mapError turns the
        // failure into a success, so the operations after a failed one still run
        return Operations.forEachUntil(
            () -> super.isStopped() || paused.get(),
            drainQueue(),
            pendingOperation -> pendingOperation.operation()
                .mapError(failure -> {
                    // With MAX_ATTEMPTS at 3, the first and second failures bring attempts to 1
                    // and 2 and queue the operation again; the third brings it to 3, shouldRetry
                    // is false and the project is discarded.
                    pendingOperation.recordAttempt();
                    if (pendingOperation.shouldRetry()) {
                        // drainQueue was called once before the loop, so a retry added here waits
                        // for the next iteration.
                        pendingOperations.add(pendingOperation);
                    } else {
                        discardProject(pendingOperation.referenceId(), failure);
                    }
                })
        );
    }

    private void storeMapping(int referenceId, ProjectReference project) {
        // compute holds the public-id entry while deciding. A project equal to the current one
        // keeps the current mapping. Otherwise the new reference id is put in the reference-id map
        // and becomes this public id's mapping.
        mappingsByPublicId.compute(project.publicId(), (__, current) -> {
            if (current != null && project.equals(current.project())) {
                return current;
            }
            // The newly assigned mapping overrides the one previously stored
            if (current != null && current.project().isComplete()) {
                // A delete of the previous reference id is queued only when the previous project
                // is complete.
                enqueueDelete(current.referenceId());
            }
            mappingsByReferenceId.put(referenceId, project);
            return new Mapping(referenceId, project);
        });
    }

    private Operation loadMappings() {
        return projectMappingDao.findAll().next(entries -> {
            entries.forEach(entry -> {
                var currentMapping = mappingsByPublicId.get(entry.publicId());
                // drop a mapping with a lower reference id for the same public id before storing the loaded one
                if (currentMapping != null && currentMapping.referenceId() < entry.referenceId()) {
                    mappingsByPublicId.remove(entry.publicId());
                    mappingsByReferenceId.remove(currentMapping.referenceId());
                }
                storeMapping(entry.referenceId(), ProjectReference.of(entry.publicId(), entry.internalId()));
            });
            // The counter resumes from the reference id of the last row returned, or 0 when there
            // are none; the next new id is that value plus one.
            referenceIdCounter.set(entries.isEmpty() ? 0 : entries.get(entries.size() - 1).referenceId());
        }).operation();
    }

    private List<PendingOperation> drainQueue() {
        // While paused, the queue is left intact and the queued operations wait until resume.
        if (paused.get()) {
            return Collections.emptyList();
        }
        var operations = new ArrayList<PendingOperation>();
        // Polls until the queue is empty, so operations added during the drain may also be taken
        // in this pass.
        var pendingOperation = pendingOperations.poll();
        while (pendingOperation != null) {
            operations.add(pendingOperation);
            pendingOperation = pendingOperations.poll();
        }
        return operations;
    }

    /**
     * Assigns a referenceId to a project, reusing an existing mapping when present
     */
    private int assignReferenceId(ProjectReference projectReference) {
        var existingMapping = mappingsByPublicId.get(projectReference.publicId());
        if (existingMapping != null) {
            return resolveExistingReference(projectReference, existingMapping);
        }
        // no mapping for this public id yet, add it
        var newReferenceId = referenceIdCounter.incrementAndGet();
        storeMapping(newReferenceId, projectReference);
        // The mapping is read back because another call may have stored one for this public id
        // first; the insert is queued only when this call's id is the one kept.
        var stored = mappingsByPublicId.get(projectReference.publicId());
        if (stored.referenceId() == newReferenceId) {
            enqueueCreate(projectReference, newReferenceId);
        }
        return stored.referenceId();
    }

    private int resolveExistingReference(ProjectReference projectReference, Mapping existingMapping) {
        // A matching internal id, or an incoming partial reference, keeps the stored reference id
        // unchanged.
        if (isSameProject(projectReference, existingMapping.project) || projectReference.isPartial()) {
            return existingMapping.referenceId();
        }
        if (existingMapping.project.isPartial()) {
            // completing the stored reference with the new internal id
            storeMapping(existingMapping.referenceId(), projectReference);
            // The stored row keeps its reference id and only has its internal id updated.
            storeInternalId(existingMapping.referenceId(), projectReference.internalId());
            return existingMapping.referenceId();
        }
        // the stored reference differs from the one being added, replace it under a new referenceId
        var updated = mappingsByPublicId.computeIfPresent(
            projectReference.publicId(),
            (__, mapping) -> {
                var newReferenceId = referenceIdCounter.incrementAndGet();
                replaceReference(projectReference, mapping, newReferenceId);
                return new Mapping(newReferenceId, projectReference);
            });
        if (updated != null) {
            return updated.referenceId();
        } else {
            return assignReferenceId(projectReference);
        }
    }

    private void replaceReference(ProjectReference projectReference, Mapping existingMapping, int newReferenceId) {
        // The delete of the old id is queued before the insert under the new id.
        mappingsByReferenceId.remove(existingMapping.referenceId());
        mappingsByReferenceId.put(newReferenceId, projectReference);
        enqueueDelete(existingMapping.referenceId());
        enqueueCreate(projectReference, newReferenceId);
    }

    private void storeInternalId(int referenceId, @Nullable Integer internalId) {
        if (internalId != null) {
            enqueueUpdate(referenceId, internalId);
        } else {
            logger.warn("Discarding project mapping {} update because of a <null> internal id.", referenceId);
        }
    }

    private void enqueueUpdate(int referenceId, int internalId) {
        pendingOperations.add(PendingOperation.create(projectMappingDao.updateInternalId(referenceId, internalId), referenceId));
    }

    private void enqueueDelete(int referenceId) {
        pendingOperations.add(PendingOperation.create(projectMappingDao.delete(referenceId), referenceId));
    }

    private void enqueueCreate(ProjectReference projectReference, int referenceId) {
        pendingOperations.add(
            PendingOperation.create(
                projectMappingDao.insert(ProjectMappingDao.MappingRow.of(referenceId, projectReference.publicId(), projectReference.internalId())),
                referenceId
            )
        );
    }

    private void discardProject(int referenceId, Throwable failure) {
        // If the mapping for this reference id is already gone, nothing is logged or removed.
        var projectRef = mappingsByReferenceId.get(referenceId);
        if (projectRef != null) {
            logger.warn(
                "Discarding project with publicId {}, internalId {} and referenceId {}",
                projectRef.publicId(),
                projectRef.internalId(),
                referenceId,
                failure
            );
            removeMapping(projectRef.publicId(), referenceId);
        }
    }

    private static boolean isSameProject(ProjectReference projectRefOne, ProjectReference projectRefTwo) {
        // Only internal ids are compared; the caller found the stored mapping through the same
        // public id.
        return EqualityUtils.nullSafeEquals(projectRefTwo.internalId(), projectRefOne.internalId());
    }

    record Mapping(int referenceId, ProjectReference project) {
    }

    /**
     * The record itself is immutable, so the retry count lives in an AtomicInteger that
     * recordAttempt increments in place.
     */
    record PendingOperation(
        Operation operation,
        int referenceId,
        AtomicInteger attempts
    ) {
        static final int MAX_ATTEMPTS = 3;

        static PendingOperation create(Operation operation, int referenceId) {
            return new PendingOperation(operation, referenceId, new AtomicInteger());
        }

        void recordAttempt() {
            attempts.incrementAndGet();
        }

        boolean shouldRetry() {
            return attempts.get() < MAX_ATTEMPTS;
        }
    }

}
