/*
 * The state of the node's connection to its parent, as ControllerClient last saw it.
 */
package com.torronix.buildcache.common.node.controller.client;

import com.torronix.enterprise.edgenode.SignInFailureReason;

import java.net.URI;

public abstract class ControllerConnectionStatus {

    private ControllerConnectionStatus() {
    }

    /** No connection attempt yet. */
    public static final class Idle extends ControllerConnectionStatus {
    }

    /** Signing in. */
    public static final class Connecting extends ControllerConnectionStatus {
    }

    /** Signed in; the parent answers the node's reports. */
    public static final class SignedIn extends ControllerConnectionStatus {
        public final Details details;

        public SignedIn(Details details) {
            this.details = details;
        }

        public static final class Details {
            public final String gradleEnterpriseVersion;
            public final URI nodePageAddress;

            public Details(String gradleEnterpriseVersion, URI nodePageAddress) {
                this.gradleEnterpriseVersion = gradleEnterpriseVersion;
                this.nodePageAddress = nodePageAddress;
            }
        }
    }

    /** The parent no longer knows the node's session; the next round signs in again. */
    public static final class SignedOut extends ControllerConnectionStatus {
    }

    /** The parent answered with an error. */
    public static final class ControllerError extends ControllerConnectionStatus {
        public final String message;

        public ControllerError(String message) {
            this.message = message;
        }
    }

    /** The parent refused to sign the node in. */
    public static final class SignInFailure extends ControllerConnectionStatus {
        public final SignInFailureReason reason;

        public SignInFailure(SignInFailureReason reason) {
            this.reason = reason;
        }
    }

    /** A failure of no known kind. */
    public static final class UnknownError extends ControllerConnectionStatus {
    }

    /** Nothing answers at the parent address. */
    public static final class ConnectionFailed extends ControllerConnectionStatus {
    }

    /** Something answers at the parent address, but it is not a parent. */
    public static final class NotController extends ControllerConnectionStatus {
    }
}
