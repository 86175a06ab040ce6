/*
 * The node's mappings between the parent's projects and the integer reference ids that the local
 * catalog stores with its entries.
 */
package com.torronix.enterprise.edgenode;

import java.util.List;
import java.util.Optional;

import ratpack.exec.Promise;

public interface ProjectMappingService {

    /**
     * The reference id of the project, assigning a new one when the project is not mapped yet.
     */
    Promise<Integer> getOrCreateReferenceId(ProjectReference projectReference);

    Optional<ProjectReference> findByReferenceId(int referenceId);

    Optional<Integer> findReferenceId(String projectPublicId);

    List<Integer> getReferenceIds();
}
