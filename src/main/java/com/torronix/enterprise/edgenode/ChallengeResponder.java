/*
 * Answers a client's challenge with its text signed by the key the parent issued for that client,
 * or with an empty response when there is none.
 */
package com.torronix.enterprise.edgenode;

import ratpack.exec.Promise;

public interface ChallengeResponder {

    Promise<Response> respondTo(String challenge, ClientDescriptor clientDescriptor);

    record Response(@MaybeNull String signature) {

        private static final Response EMPTY = new Response(null);

        public static Response signed(String signature) {
            return new Response(signature);
        }

        public static Response empty() {
            return EMPTY;
        }
    }
}
