/*
 * Resolves a store key before lookup. A key that StoreKeys marks as a prefix is resolved to the
 * most recent matching key from the catalog, and any other key comes back unchanged as an exact
 * match.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;

@Singleton
class ImageKeyResolver implements UniversalCacheKeyMatchingService {
    private static final Logger log = LoggerFactory.getLogger(ImageKeyResolver.class);
    private final DefaultCatalogDao catalogDao;

    @Inject
    public ImageKeyResolver(DefaultCatalogDao catalogDao, PrometheusMeterRegistry meterRegistry) {
        this.catalogDao = catalogDao;
    }

    @Override
    public Promise<StoreKeyLookupResult> resolveKey(StoreKey escapedKey) {

        // A prefix key needs a catalog query; when nothing matches, the result is Missing and
        // carries the prefix key itself.
        if (StoreKeys.isPrefix(escapedKey)) {
            return
                catalogDao.findMostRecentKey(escapedKey)
                    .apply(OptionalPromises.fold(
                        () -> {
                            log.debug("Image key not found for prefix {}", escapedKey);
                            return completed(StoreKeyLookupResult.missing(escapedKey));
                        },
                        matchingKey -> {
                            log.debug("Image key found for prefix {}, most recent key match {}", escapedKey, matchingKey);
                            // The result records the original prefix string alongside the resolved
                            // key.
                            return completed(StoreKeyLookupResult.ofPrefix(escapedKey.asString(), matchingKey));
                        }));

        }
        return completed(StoreKeyLookupResult.ofKey(escapedKey));
    }

    /**
     * Wraps an already-known result so that both branches return a Promise.
     */
    private static Promise<StoreKeyLookupResult> completed(StoreKeyLookupResult result) {
        return Promise.value(result);
    }
}
