/*
 * What the node page shows: the node's name, id and version, and the message of its parent
 * connection status.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ratpack.exec.Promise;

@Singleton
public class NodeUiSupport {

    private final EdgeNodeAppContext config;
    private final ControllerConnectionStatusMessages statusMessages;

    @Inject
    NodeUiSupport(EdgeNodeAppContext config, ControllerConnectionStatusMessages statusMessages) {
        this.config = config;
        this.statusMessages = statusMessages;
    }

    public String nodeName() {
        return config.nodeName();
    }

    public String nodeId() {
        return config.nodeId();
    }

    public String version() {
        return NodeVersions.CURRENT.toVersionString();
    }

    /**
     * The parent connection status message as an HTML fragment.
     */
    public Promise<String> statusMessageHtml() {
        return statusMessages.currentStatus().map(status -> status.message().html());
    }
}
