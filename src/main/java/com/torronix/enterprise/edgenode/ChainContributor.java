/*
 * Adds routes to the management server's Ratpack chain: execute is handed the chain.
 */
package com.torronix.enterprise.edgenode;

import ratpack.handling.Chain;

public interface ChainContributor {

    void execute(Chain chain) throws Exception;
}
