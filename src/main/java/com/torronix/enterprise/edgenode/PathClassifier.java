/*
 * Picks the peer lookup strategy by request path: an exact key is served by the first peer that
 * has it, while lookup-latest wants the newest matching manifest among the peers' answers.
 */
package com.torronix.enterprise.edgenode;

final class PathClassifier {

    static final String LOOKUP_LATEST_PATH = "/artifact-cache/cache/lookup-latest";

    private PathClassifier() {
    }

    static boolean prefersFastestPeer(String path) {
        return !path.equals(LOOKUP_LATEST_PATH);
    }
}
