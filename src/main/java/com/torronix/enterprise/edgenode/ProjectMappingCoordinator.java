/*
 * Ensures each non-default project seen in catalog entries has a mapping in ProjectMappingService,
 * creating missing mappings in forked executions. registerEntries and registerEntry are the entry
 * points used during catalog sync and event handling; they look up by public project id and only
 * start a creation when none is found. All creations pass through one shared throttle of size one,
 * so they run one after another. findMapping and createProjectMapping delegate straight to the
 * service.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.edge2controller.v1.Entry;
import com.torronix.edge.edge2controller.v1.Project;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.exec.Throttle;
import ratpack.func.Action;

@Singleton
public class ProjectMappingCoordinator {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectMappingCoordinator.class);
    private final ProjectMappingService mappingService;
    private final Throttle throttle;

    @Inject
    public ProjectMappingCoordinator(ProjectMappingService projectMappingService) {
        this.mappingService = projectMappingService;
        // Size one makes mapping creations strictly sequential across all callers.
        this.throttle = Throttle.ofSize(1);
    }

    /**
     * Converts the {@link Project} to a {@link ProjectReference} and creates a mapping for it through the
     * {@link ProjectMappingService}
     * @param project the project to create a mapping for
     */
    Promise<Integer> createProjectMapping(Project project) {
        return mappingService.getOrCreateReferenceId(toMappingKey(project));
    }

    /**
     * Registers the project of each entry, see {@link #registerEntry(Entry)}
     * @param entries list of catalog entries to register the projects of
     */
    void registerEntries(List<Entry> entries) {
        entries.forEach(this::registerEntry);
    }

    /**
     * Creates a mapping for the entry's project unless it is the default project or already mapped
     * @param entry catalog entry to register the project of
     */
    void registerEntry(Entry entry) {
        if (DefaultProjectMatcher.isDefaultProject(entry)) {
            return;
        }
        Project project = entry.getProject();
        String publicProjectId = project.getPublicProjectId();
        // The lookup runs on the caller, and only a missing mapping costs a forked execution.
        if (mappingService.findReferenceId(publicProjectId).isEmpty()) {
            ExecutionTasks.fork(getClass(), "create project " + publicProjectId)
                    .start(execution -> {
                        LOG.debug("Creating mapping for unknown project: {}", project);
                        // The result is discarded; the fork only triggers creation, and the
                        // throttle queues it behind any running creation.
                        createProjectMapping(project).throttled(throttle).then(Action.noop());
                    });
        }
    }

    private static ProjectReference toMappingKey(Project project) {
         // The mapping key pairs the public id with the internal id.
         return ProjectReference.of(
                project.getPublicProjectId(),
                project.getInternalProjectId());
    }

    Optional<ProjectReference> findMapping(int projectReferenceId) {
        return mappingService.findByReferenceId(projectReferenceId);
    }
}
