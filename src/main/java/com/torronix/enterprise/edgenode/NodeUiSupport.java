/*
 * What the node page shows: the node's name, id and version, and the message of its parent
 * connection status when the parent connection provides one (a StatusMessages binding).
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Objects;
import java.util.Optional;

import ratpack.exec.Promise;

@Singleton
public class NodeUiSupport {

    /**
     * The parent connection status message as an HTML fragment.
     */
    public interface StatusMessages {
        Promise<String> currentStatusHtml();
    }

    private final EdgeNodeConfig2 config;
    @Inject(optional = true)
    private @Nullable StatusMessages statusMessages;

    @Inject
    NodeUiSupport(EdgeNodeConfig2 config) {
        this.config = config;
    }

    public String nodeName() {
        return config.nodeName();
    }

    public String nodeId() {
        return config.nodeId();
    }

    /**
     * The version in the node's jar, "unknown" when it runs from classes.
     */
    public String version() {
        return Objects.requireNonNullElse(NodeUiSupport.class.getPackage().getImplementationVersion(), "unknown");
    }

    public Promise<Optional<String>> statusMessageHtml() {
        return statusMessages == null ? Promise.value(Optional.empty()) : statusMessages.currentStatusHtml().map(Optional::of);
    }
}
