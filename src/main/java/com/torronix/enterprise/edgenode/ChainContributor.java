/*
 * Adds routes to the management server's Ratpack chain: execute is handed the chain.
 */
package com.torronix.enterprise.edgenode;

public interface ChainContributor {

    void execute(Object chain) throws Exception;
}
