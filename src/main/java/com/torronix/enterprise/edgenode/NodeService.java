/*
 * A Ratpack service of the node: the management server delivers its start and stop events.
 */
package com.torronix.enterprise.edgenode;

import ratpack.service.Service;

public interface NodeService extends Service {
}
