/*
 * Adds routes to the management server's Ratpack chain.
 */
package com.torronix.enterprise.edgenode;

import ratpack.handling.Chain;

public interface ChainContributor {

    void registerRoutes(Chain chain) throws Exception;
}
