/*
 * The prefixes of lookup-latest: store key prefixes (ending in "/") under which image manifests
 * are stored. Only prefixes are replicated from the cluster before the lookup.
 */
package com.torronix.enterprise.edgenode;

final class ImagePrefixes {

    private ImagePrefixes() {
    }

    static boolean isInvalid(String prefix) {
        return !prefix.endsWith("/") || !StoreKeys.isValid(prefix);
    }

    static boolean skipsReplication(StoreKey storeKeyOrPrefix) {
        return !StoreKeys.isPrefix(storeKeyOrPrefix);
    }
}
