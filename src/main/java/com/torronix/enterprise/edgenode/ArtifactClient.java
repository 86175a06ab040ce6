/*
 * Moves store entries in both directions: each transfer is addressed either by a StoreKey plus a
 * header hook or by a full URI, and returns the Armeria response.
 */
package com.torronix.enterprise.edgenode;

import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.RequestHeadersBuilder;

import java.net.URI;
import java.util.function.Consumer;

public interface ArtifactClient
{
    HttpResponse download(StoreKey storeKey, Consumer<? super RequestHeadersBuilder> headersSpec);

    HttpResponse download(URI location);

    HttpResponse upload(StoreKey storeKey, StoreEntry storeEntry, Consumer<? super RequestHeadersBuilder> headersSpec);

    HttpResponse upload(URI location, StoreEntry storeEntry);
}
