/*
 * The parent connection's status for display: whether it is an error, and its HTML.
 */
package com.torronix.enterprise.edgenode;

public record ConnectionStatusMessage(boolean error, HtmlContent message) {
}
