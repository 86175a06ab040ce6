/*
 * Turns the node's controller connection state into a status message carrying HTML for display.
 * currentStatus first asks RegistrationConfigService for the connection settings asynchronously.
 * Only when settings exist does it read the ControllerClient's current status, then map each
 * status type to an error flag and an HTML fragment. Text taken from the server, such as the
 * version, the node page address and the error message, is HTML-escaped before it is embedded;
 * fixed text is inserted as-is. A status type without a branch is logged and reported as an
 * unexpected error.
 */
package com.torronix.enterprise.edgenode;

import com.google.common.html.HtmlEscapers;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.node.controller.client.ControllerConnectionStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;

@Singleton
final class ControllerConnectionStatusMessages {
    /**
     * Used only for status types that currentStatus does not recognise.
     */
    private static final Logger logger = LoggerFactory.getLogger(ControllerConnectionStatusMessages.class);

    private final RegistrationConfigService registrationConfig;
    private final ControllerClient controllerClient;

    @Inject
    ControllerConnectionStatusMessages(RegistrationConfigService registrationConfig, ControllerClient controllerClient) {
        this.registrationConfig = registrationConfig;
        this.controllerClient = controllerClient;
    }

    /**
     * Returns a promise because the settings lookup is itself a Promise; the controller status is
     * read inside the map, so it reflects the moment the settings resolve, not the moment of the
     * call.
     */
    Promise<ConnectionStatusMessage> currentStatus() {
        return registrationConfig.connectionSettings().map(connectionDetails -> {
            // With no settings the controller client is never consulted, and the message is not
            // flagged as an error.
            if (connectionDetails.isEmpty()) {
                return new ConnectionStatusMessage(false, HtmlContent.unsafeOf("No connection settings have been set."));
            }

            ControllerConnectionStatus controllerConnectionStatus = controllerClient.connectionStatus();

            // Idle, Connecting and SignedOut all show the same in-progress "Connecting…" text and
            // are not treated as errors.
            if (controllerConnectionStatus instanceof ControllerConnectionStatus.Idle
                || controllerConnectionStatus instanceof ControllerConnectionStatus.Connecting
                || controllerConnectionStatus instanceof ControllerConnectionStatus.SignedOut)
            {
                return new ConnectionStatusMessage(false, HtmlContent.unsafeOf("<span class='connecting'>Connecting…</span>"));
            } else if (controllerConnectionStatus instanceof ControllerConnectionStatus.SignedIn) {
                // The address is rendered with toASCIIString and then escaped separately for the
                // href and for the link text; for example, a query containing & becomes &amp; in
                // both places.
                String nodePageAddressRaw = ((ControllerConnectionStatus.SignedIn) controllerConnectionStatus).details.nodePageAddress.toASCIIString();
                String nodePageHtml =
                    "Connected to Develocity " + escapeHtml(((ControllerConnectionStatus.SignedIn) controllerConnectionStatus).details.gradleEnterpriseVersion) + "<br>" +
                    "<a class=\"node-page\" href=\"" + escapeHtml(nodePageAddressRaw) + "\">" + escapeHtml(nodePageAddressRaw) + "</a>";
                return new ConnectionStatusMessage(false, HtmlContent.unsafeOf(nodePageHtml));
            } else if (controllerConnectionStatus instanceof ControllerConnectionStatus.ControllerError) {
                return errorResult(HtmlContent.unsafeOf("Develocity returned an error.<br>Message: " + escapeHtml(((ControllerConnectionStatus.ControllerError) controllerConnectionStatus).message)));
            } else if (controllerConnectionStatus instanceof ControllerConnectionStatus.SignInFailure) {
                return errorResult(HtmlContent.unsafeOf("Connecting failed.</br>" + describeFailure(((ControllerConnectionStatus.SignInFailure) controllerConnectionStatus).reason)));
            } else if (controllerConnectionStatus instanceof ControllerConnectionStatus.UnknownError) {
                return errorResult(HtmlContent.unsafeOf("An unknown error occurred trying to connect."));
            } else if (controllerConnectionStatus instanceof ControllerConnectionStatus.ConnectionFailed) {
                return errorResult(HtmlContent.unsafeOf("A connection could not be made to the specified server.<br/>Please check the settings."));
            } else if (controllerConnectionStatus instanceof ControllerConnectionStatus.NotController) {
                return errorResult(HtmlContent.unsafeOf("Connecting failed.</br>The provided address is not the address of a Develocity server."));
            } else {
                // Only the simple class name is logged, so an unrecognised subtype can be
                // identified in the log while the user sees only the generic text.
                logger.error("Unhandled controller connection status: {}", controllerConnectionStatus.getClass().getSimpleName());
                return new ConnectionStatusMessage(true, HtmlContent.unsafeOf("An unexpected error occurred."));
            }
        });
    }

    /**
     * Sets the error flag; every failure branch except the final fallback goes through here.
     */
    private ConnectionStatusMessage errorResult(HtmlContent messageHtml) {
        return new ConnectionStatusMessage(true, messageHtml);
    }

    /**
     * Applies Guava's HTML escaper; used for the version and the error message as well as the
     * address.
     */
    private String escapeHtml(String text) {
        return HtmlEscapers.htmlEscaper().escape(text);
    }

    /**
     * Maps each sign-in failure reason to a fixed sentence, and the default branch covers any
     * reason without a case, so a non-null reason never yields null. A null reason would make the
     * switch throw.
     */
    private String describeFailure(SignInFailureReason registrationFailure) {
        switch (registrationFailure) {
            case UNKNOWN_NODE:
                return "The server has no record of a node with the supplied key.";
            case NODE_DISABLED:
                return "This build cache node has been disabled by Develocity.";
            case UNSUPPORTED_VERSION:
                return "The Develocity version does not support this version of the build cache node software.";
            case CALLBACK_REJECTED:
                return "A different build cache node responded at the provided address.";
            case CALLBACK_ERRORED:
                return "Develocity could not contact this node via the provided address.";
            case INCORRECT_SECRET:
                return "The provided secret is incorrect.";
            default:
                return "An unknown error occurred.";
        }
    }
}
