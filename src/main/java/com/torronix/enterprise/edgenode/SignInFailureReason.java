/*
 * Why the parent refused to sign the node in.
 */
package com.torronix.enterprise.edgenode;

public enum SignInFailureReason {
    UNKNOWN_NODE,
    NODE_DISABLED,
    UNSUPPORTED_VERSION,
    CALLBACK_REJECTED,
    CALLBACK_ERRORED,
    INCORRECT_SECRET
}
