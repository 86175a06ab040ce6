/*
 * Tells whether a catalog entry belongs to the default project, comparing its project with the
 * protobuf default instance.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.edge.edge2controller.v1.Entry;
import com.torronix.edge.edge2controller.v1.Project;

class DefaultProjectMatcher {

    static boolean isDefaultProject(Entry entry) {
        return Project.getDefaultInstance().equals(entry.getProject());
    }
}
