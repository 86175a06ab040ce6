/*
 * Adds services and decorators to the Armeria server of the API port before it is built.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.server.ServerBuilder;

public interface ServerConfigurer {

    void configure(ServerBuilder builder);
}
